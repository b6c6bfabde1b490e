/*
 * Wraps the reading calls of POETObjectReader so that each one runs under the shared lock of the
 * database's POETReconnect adapter and is retried after a lost connection. Every override follows
 * one pattern: take the shared lock, run the inherited call, release the lock in a finally block,
 * and on a RuntimeException let tryReconnect either rethrow it or call handleDisconnect and loop
 * again. The lock is released before tryReconnect runs, so handleDisconnect is never entered while
 * this call still holds the shared lock. The loop ends only on success or on an exception that
 * tryReconnect does not swallow. Blobs made by this reader are ReconnectingBlob instances.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.jdo.Date;
import com.midaza.jdo.Time;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.adapter.poet.POETBlob;
import com.midaza.rt.db.adapter.poet.POETCollectionOfEmbedded;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETObjectReader;
import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;

public final class ReconnectingObjectReader extends POETObjectReader {

    /**
     * Set once in the constructor and shared by every wrapped call; each call takes this context's
     * shared lock and hands disconnect errors to it.
     */
    POETReconnect reconnectContext;

    public ReconnectingObjectReader(POETDatabase dbh, ClassMetaData cmd) {
        super(cmd);
        // The cast throws ClassCastException if the database's reconnect adapter is not a
        // POETReconnect, so this reader only works on databases set up with that adapter.
        reconnectContext = (POETReconnect) dbh.getReconnectAdapter();
    }

    protected void openInternal(LocalStateManager sm, boolean validate) {
        // The loop runs until the inherited call completes; each pass that fails with a disconnect
        // error goes round again with a fresh shared lock.
        do {
            try {
                // The lock is taken outside the inner try, so if sharedLockBegin itself throws,
                // sharedLockEnd is not called for a lock that was never taken.
                reconnectContext.sharedLockBegin();
                try {
                    super.openInternal(sm, validate);
                } finally {
                    // The finally block runs before the outer catch, so the lock is already
                    // released when tryReconnect and handleDisconnect run.
                    reconnectContext.sharedLockEnd();
                }
                // Void calls need this break; without it a successful call would loop and run
                // again.
                break;
            } catch (RuntimeException rx) {
                // Returns normally only after handleDisconnect for a disconnect error, which sends
                // control back round the loop; any other RuntimeException is rethrown here and
                // ends the loop.
                tryReconnect(rx);
            }
        } while (true);
    }

    /**
     * Same lock-and-retry pattern as openInternal; a retry repeats the whole inherited call from
     * its start with the same prepareString and expectedCount.
     */
    protected void beginPrepare(String prepareString, int expectedCount) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    super.beginPrepare(prepareString, expectedCount);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
                break;
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    protected void endPrepare() {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    super.endPrepare();
                } finally {
                    reconnectContext.sharedLockEnd();
                }
                break;
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    /**
     * A retry passes the same member, constant, offset and signature string again, since the
     * arguments are kept by the loop's enclosing frame.
     */
    protected void prepareMember(String member, int constant, int offset, String signatureByteArrayString) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    super.prepareMember(member, constant, offset, signatureByteArrayString);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
                break;
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    protected void prepareEmbeddedMember(String member, long typecode) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    super.prepareEmbeddedMember(member, typecode);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
                break;
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    /**
     * Closing also goes through the retry loop, so a disconnect during close leads to
     * handleDisconnect and a second close attempt rather than an exception to the caller.
     */
    public void close() {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    super.close();
                } finally {
                    reconnectContext.sharedLockEnd();
                }
                break;
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    public void dispose() {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    super.dispose();
                } finally {
                    reconnectContext.sharedLockEnd();
                }
                break;
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    /**
     * Methods that return a value leave the loop through the return inside the inner try; the
     * finally still releases the lock before the value reaches the caller.
     */
    public Referencable readReference() {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readReference();
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    /**
     * Unlike the other overrides this does not call the inherited method; it resolves the
     * reference through the persistence manager's getObject, under the same shared lock and retry
     * loop.
     */
    protected Object __readObject(LocalPersistenceManager pm, Referencable ref) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return pm.getObject(ref);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }


    /**
     * The replacing field callbacks all use this pattern, so each single field read from the
     * database may be retried on its own without restarting the object being filled.
     */
    public byte replacingByteField(PersistenceCapable pc, int index) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.replacingByteField(pc, index);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    public char replacingCharField(PersistenceCapable pc, int index) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.replacingCharField(pc, index);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    public int replacingIntField(PersistenceCapable pc, int index) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.replacingIntField(pc, index);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    public short replacingShortField(PersistenceCapable pc, int index) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.replacingShortField(pc, index);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    public boolean replacingBooleanField(PersistenceCapable pc, int index) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.replacingBooleanField(pc, index);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    /**
     * Example: a disconnect while reading a long field releases the lock, handleDisconnect
     * returns, and the loop calls the inherited replacingLongField again with the same pc and
     * index; its value is then returned.
     */
    public long replacingLongField(PersistenceCapable pc, int index) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.replacingLongField(pc, index);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    public String replacingStringField(PersistenceCapable pc, int index) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.replacingStringField(pc, index);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    public float replacingFloatField(PersistenceCapable pc, int index) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.replacingFloatField(pc, index);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    public double replacingDoubleField(PersistenceCapable pc, int index) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.replacingDoubleField(pc, index);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    /**
     * Array and single-value reads below are wrapped one by one, so a disconnect is handled at the
     * level of one field number, not of the whole object.
     */
    public Object readDate(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readDate(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    public byte[] readBytes(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readBytes(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    public char[] readChars(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readChars(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    /**
     * Example: if super.readInts fails once with a disconnect error and then succeeds, the caller
     * gets the array from the second attempt and never sees the first exception.
     */
    public int[] readInts(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readInts(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    public short[] readShorts(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readShorts(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    public boolean[] readBooleans(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readBooleans(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }


    public long[] readLongs(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readLongs(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }


    public String[] readStrings(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readStrings(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }


    public float[] readFloats(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readFloats(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }


    public double[] readDoubles(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readDoubles(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }


    public Object readDates(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readDates(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    /**
     * The embedded collection is looked up by coedName under the shared lock and retried on a
     * disconnect error like the field reads.
     */
    protected POETCollectionOfEmbedded getCollectionOfEmbedded(String coedName) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.getCollectionOfEmbedded(coedName);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    /**
     * Hands out a ReconnectingBlob in place of the base blob type; this factory call itself is not
     * wrapped in the shared lock or the retry loop.
     */
    protected POETBlob createBlob(LocalStateManager sm, long id, int length) {
        return new ReconnectingBlob(sm, id, true, length);
    }

    /**
     * The retval argument is passed through unchanged on every attempt; what it selects is decided
     * by the inherited method.
     */
    public Object readBlobOrStorage(int fieldNum, int retval) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readBlobOrStorage(fieldNum, retval);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    public Object[] readBlobs(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readBlobs(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    /**
     * A void call, so it needs the break after a successful attempt to leave the loop.
     */
    public void afterReadEmbeddedObject(long oid) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    super.afterReadEmbeddedObject(oid);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
                break;
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }


    /**
     * Time and date-only reads keep the same pattern; each returns whatever the inherited method
     * returns on the first attempt that does not throw.
     */
    protected Time readTime(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readTime(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }


    protected Time[] readTimes(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readTimes(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }


    protected Date readDateOnly(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readDateOnly(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }


    protected Date[] readDatesOnly(int fieldNum) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super.readDatesOnly(fieldNum);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    /**
     * Decides whether a failed call may be retried: disconnect errors, as judged by
     * bindingSupport, go to handleDisconnect and the method returns so the caller loops; every
     * other RuntimeException is rethrown unchanged. If handleDisconnect throws, that exception
     * leaves the calling loop instead.
     */
    private void tryReconnect(RuntimeException rx) {
        if (bindingSupport().isDisconnected(rx)) {
            reconnectContext.handleDisconnect(rx);
        } else {
            throw rx;
        }
    }
}
