/*
 * Runs every overridden POETBlob operation while holding the shared side of the POETReconnect
 * lock, and retries it after a lost connection. Each override follows one pattern: it calls
 * sharedLockBegin, calls the superclass, and calls sharedLockEnd in a finally block. On a
 * RuntimeException it hands the failure to tryReconnect, which rethrows anything bindingSupport
 * does not classify as a disconnect; otherwise handleDisconnect runs and the loop tries again.
 * Both constructors look up the reconnect context through the persistence manager's database.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.adapter.poet.POETBlob;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.bralevo.spi.BlobAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ReconnectingBlob extends POETBlob {
    /**
     * Fetched once per instance from the database's reconnect adapter, and used both for locking
     * and for disconnect handling.
     */
    private POETReconnect reconnectContext;

    /**
     * The cast needs db.getDatabase() to be a POETDatabase whose reconnect adapter is a
     * POETReconnect. Otherwise construction fails with a ClassCastException, after the superclass
     * constructor has already run.
     */
    ReconnectingBlob(LocalPersistenceManager db, short pageSize) {
        super(db, pageSize);
        this.reconnectContext = (POETReconnect) (((POETDatabase) db.getDatabase()).getReconnectAdapter());
    }

    /**
     * Does the same lookup as the other constructor, reached through the state manager's
     * persistence manager.
     */
    protected ReconnectingBlob(LocalStateManager sm, long blobOid, boolean readOly, int msgId) {
        super(sm, blobOid, readOly, msgId);
        this.reconnectContext =
                (POETReconnect) (((POETDatabase) sm.getLocalPersistenceManager().getDatabase()).getReconnectAdapter());
    }

    private BindingSupport bindingSupport() {
        return getPersistenceManager().bindingSupport();
    }

    /**
     * Delegates with no locking or retry, so a disconnect during duplication goes straight to the
     * caller.
     */
    public BlobAdapter duplicate(LocalStateManager db, boolean readOnly) {
        return super.duplicate(db, readOnly);
    }

    /**
     * The loop ends only by returning or by tryReconnect rethrowing. The finally releases the
     * shared lock before the catch runs, so handleDisconnect is never called while this thread
     * still holds its own shared lock. If sharedLockBegin itself throws, sharedLockEnd is skipped
     * and the exception still goes through tryReconnect.
     */
    @Override
    public int getSize() {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.getSize();
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException re) {
                tryReconnect(re);
            }
        }
    }

    /**
     * On success, the return inside the inner try is the only way out of the loop. Without it, a
     * void call would repeat forever.
     */
    @Override
    public void setSize(int size) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    super.setSize(size);
                    return;
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException re) {
                tryReconnect(re);
            }
        }
    }

    @Override
    public void setReadAhead(short readAheadBlockCount) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    super.setReadAhead(readAheadBlockCount);
                    return;
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException re) {
                tryReconnect(re);
            }
        }
    }

    @Override
    public short getReadAhead() {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.getReadAhead();
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException re) {
                tryReconnect(re);
            }
        }
    }

    @Override
    public void flush() {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    super.flush();
                    return;
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException re) {
                tryReconnect(re);
            }
        }
    }

    /**
     * A retry repeats the read with the same offset and output buffer. Nothing the failed attempt
     * wrote into output is cleared here.
     */
    @Override
    public int read(int offset, byte[] output) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.read(offset, output);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException re) {
                tryReconnect(re);
            }
        }
    }

    /**
     * Only a RuntimeException triggers a retry. The same arguments are passed again, so a write
     * cut short by a disconnect is repeated from the same start offset.
     */
    @Override
    protected int writeInternal(int offset, byte[] input) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.writeInternal(offset, input);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException re) {
                tryReconnect(re);
            }
        }
    }

    @Override
    public void dispose() {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    super.dispose();
                    return;
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException re) {
                tryReconnect(re);
            }
        }
    }

    /**
     * The declared IOException is not caught, so stream failures reach the caller at once without
     * reconnecting. Only runtime failures loop.
     */
    @Override
    public int write(OutputStream output) throws IOException {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.write(output);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException re) {
                tryReconnect(re);
            }
        }
    }

    @Override
    public int read(InputStream input, int maxRead) throws IOException {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.read(input, maxRead);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException re) {
                tryReconnect(re);
            }
        }
    }

    /**
     * There is no retry limit. As long as each failure counts as a disconnect and handleDisconnect
     * returns normally, the calling loop tries again. A disconnect can end the loop only if
     * handleDisconnect throws.
     */
    private void tryReconnect(RuntimeException re) {
        if (!bindingSupport().isDisconnected(re)) {
            throw re;
        }
        this.reconnectContext.handleDisconnect(re);
    }
}
