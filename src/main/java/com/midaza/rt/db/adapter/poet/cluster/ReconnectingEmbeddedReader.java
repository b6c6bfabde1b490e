/*
 * Adds reconnect handling to a POETEmbeddedObjectReader. Every overridden preparation call, field
 * read, array read, and close or dispose runs under the shared side of the POETReconnect lock, and
 * is retried when it fails with a disconnect. The preparation calls are beginPrepare,
 * prepareMember, prepareEmbeddedMember and endPrepare. The reader keeps no state of its own beyond
 * the reconnect context. Each retry repeats only the single call that failed, with its original
 * arguments, and tryReconnect decides whether the loop goes on.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.jdo.Date;
import com.midaza.jdo.Time;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETEmbeddedObjectReader;
import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;

/**
 * This class provides reconnection support for POETEmbeddedObjectReader
 */
public final class ReconnectingEmbeddedReader extends POETEmbeddedObjectReader {
    /**
     * Set once in the constructor from the db argument. All locking and disconnect handling in
     * this reader goes through it.
     */
    POETReconnect reconnectContext;

    /**
     * db is used only to find the reconnect adapter; the superclass is built from cmd alone. The
     * cast throws a ClassCastException if the adapter is not a POETReconnect.
     */
    public ReconnectingEmbeddedReader(POETDatabase db, ClassMetaData cmd) {
        super(cmd);
        this.reconnectContext = (POETReconnect) (db.getReconnectAdapter());
    }

    /**
     * The return comes after the inner try/finally, so a successful call leaves the loop only once
     * the shared lock has been released. An exception from the call or from sharedLockEnd goes to
     * tryReconnect instead.
     */
    @Override
    protected void beginPrepare(String className, int structId) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    super.beginPrepare(className, structId);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
                return;
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * After a disconnect only endPrepare is repeated. This wrapper does not replay the earlier
     * beginPrepare and prepareMember calls.
     */
    @Override
    protected void endPrepare() {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    super.endPrepare();
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
                return;
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Retried with the same class name, struct id, index and member name.
     */
    @Override
    protected void prepareMember(String className, int structId, int index, String memberName) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    super.prepareMember(className, structId, index, memberName);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
                return;
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Each retry passes the same className and structOid again.
     */
    @Override
    protected void prepareEmbeddedMember(String className, long structOid) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    super.prepareEmbeddedMember(className, structOid);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
                return;
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * A disconnect while closing is handled like any other call: the lock is released,
     * handleDisconnect runs, and close is tried again.
     */
    @Override
    public void close() {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    super.close();
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
                return;
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * A failure that is not a disconnect is rethrown, and the loop stops without another attempt.
     */
    @Override
    public void dispose() {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    super.dispose();
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
                return;
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * The reference is returned only from a completed attempt. Failed attempts produce no result.
     */
    @Override
    public Referencable readReference() {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readReference();
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Each replacing method returns the superclass result from inside the inner try, and the
     * finally then releases the lock. A retry reads the same fieldNumber of the same pc again.
     */
    @Override
    public byte replacingByteField(PersistenceCapable pc, int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.replacingByteField(pc, fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * A disconnect causes the char field to be read again. The value returned always comes from a
     * completed attempt.
     */
    @Override
    public char replacingCharField(PersistenceCapable pc, int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.replacingCharField(pc, fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Same loop for int fields. Nothing from a failed attempt is returned or cached here.
     */
    @Override
    public int replacingIntField(PersistenceCapable pc, int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.replacingIntField(pc, fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * For short fields, the finally releases the lock before any reconnect attempt starts.
     */
    @Override
    public short replacingShortField(PersistenceCapable pc, int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.replacingShortField(pc, fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * No default value is returned on failure: the method either returns the superclass result or
     * throws.
     */
    @Override
    public boolean replacingBooleanField(PersistenceCapable pc, int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.replacingBooleanField(pc, fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Long fields are retried with the same pc and fieldNumber until a call succeeds or a failure
     * is not a disconnect.
     */
    @Override
    public long replacingLongField(PersistenceCapable pc, int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.replacingLongField(pc, fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * The String comes straight from the superclass, including a null if it returns one; this
     * wrapper does not change it.
     */
    @Override
    public String replacingStringField(PersistenceCapable pc, int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.replacingStringField(pc, fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Float fields use the same lock-and-retry loop.
     */
    @Override
    public float replacingFloatField(PersistenceCapable pc, int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.replacingFloatField(pc, fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Double fields use the same loop, which has no limit on attempts.
     */
    @Override
    public double replacingDoubleField(PersistenceCapable pc, int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.replacingDoubleField(pc, fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Returns Object, as the superclass does; this wrapper adds no conversion.
     */
    @Override
    public Object readDate(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readDate(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Returns whatever array the superclass builds. A retry builds the result again through a new
     * superclass call.
     */
    @Override
    public byte[] readBytes(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readBytes(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * The whole char array read is repeated after a disconnect.
     */
    @Override
    public char[] readChars(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readChars(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Same pattern as readBytes, for int arrays.
     */
    @Override
    public int[] readInts(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readInts(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Short arrays are read the same way, each retry with the same fieldNumber.
     */
    @Override
    public short[] readShorts(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readShorts(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Boolean arrays follow the same loop; a non-disconnect failure reaches the caller unchanged.
     */
    @Override
    public boolean[] readBooleans(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readBooleans(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Long arrays are read under the shared lock and retried as a whole.
     */
    @Override
    public long[] readLongs(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readLongs(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * The String array is passed through from the superclass as is.
     */
    @Override
    public String[] readStrings(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readStrings(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Float arrays use the same retry loop.
     */
    @Override
    public float[] readFloats(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readFloats(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Double arrays use the same retry loop.
     */
    @Override
    public double[] readDoubles(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readDoubles(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * The plural date read is typed Object here, as readDate is.
     */
    @Override
    public Object readDates(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readDates(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Generic array read, retried with the same fieldNumber.
     */
    @Override
    public Object readArray(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readArray(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Reads a blob field under the shared lock and returns the object the superclass gives.
     */
    @Override
    public Object readBlob(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readBlob(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Blob arrays get the same lock and retry as a single blob.
     */
    @Override
    public Object[] readBlobs(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readBlobs(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * A void method, so success leaves the loop through the return after the lock release. The
     * same oid is passed on each attempt.
     */
    @Override
    public void afterReadEmbeddedObject(long oid) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    super.afterReadEmbeddedObject(oid);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
                return;
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Serialized fields are retried as a whole after a disconnect.
     */
    @Override
    public Object readSerialized(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readSerialized(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * This and the three reads after it use the project's own Time and Date types, and the same
     * retry loop.
     */
    @Override
    protected Time readTime(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readTime(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Time arrays are retried with the same fieldNumber.
     */
    @Override
    protected Time[] readTimes(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readTimes(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * The date-only read returns the superclass's Date unchanged.
     */
    @Override
    protected Date readDateOnly(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readDateOnly(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * Date-only arrays use the same loop as every other read here.
     */
    @Override
    protected Date[] readDatesOnly(int fieldNumber) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readDatesOnly(fieldNumber);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * bindingSupport() classifies the exception. A failure that is not a disconnect is rethrown
     * unchanged; otherwise handleDisconnect runs and control goes back to the caller's loop for
     * another attempt.
     */
    private void tryReconnect(RuntimeException re) {
        if (!bindingSupport().isDisconnected(re)) {
            throw re;
        }
        this.reconnectContext.handleDisconnect(re);
    }
}
