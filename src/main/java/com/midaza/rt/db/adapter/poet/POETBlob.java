/*
 * Handles a binary large object backed by a native blob handle from BlobMethods and tied to the
 * transaction active when it is created. Every native call holds the transaction's sync object,
 * passes the transaction and blob handles, and turns LibraryRuntimeException into the error
 * ExceptionConverter builds. Size, read, write and flush call the LocalBlob version first, under
 * the same lock. Dispose, which also runs when the transaction ends, releases the handle and sets
 * it to 0. check() reports a 0 handle as no active transaction.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.BlobMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.LocalBlob;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.bralevo.spi.BlobAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jdo.spi.StateManager;

public class POETBlob extends LocalBlob {
    /**
     * Supplies the native transaction handle and the lock that all native calls share; both
     * constructors set it.
     */
    POETTransaction txn;
    /**
     * Native handle; 0 after a successful dispose.
     */
    long blobHdl;

    /**
     * Copies the native handle with _duplicate and wraps the copy in a new blob owned by sm; sm
     * must be a LocalStateManager or the cast fails.
     */
    public BlobAdapter duplicate(StateManager sm, boolean managed) {
        synchronized(txn.getSyncObject()) {
            try {
                return new POETBlob((LocalStateManager)sm, BlobMethods._duplicate(txn.getHdl(), blobHdl), managed, getFlag());
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getPersistenceManager()).Throw();
            }
        }
    }

    /**
     * Uses the manager's current transaction and no owning state manager.
     */
    public POETBlob(LocalPersistenceManager pm, short flags) {
        this(pm, null, (POETTransaction)pm.getTransaction(), flags);
    }

    private POETBlob(LocalPersistenceManager pm, LocalStateManager owningSM, POETTransaction txn, short flags) {
        super(owningSM, true, flags);
        // Uses pm for the error because txn may be null here, and getPersistenceManager() resolves
        // through the txn field, which is not yet assigned.
        if ((txn == null) || (!txn.isActive())) throw pm.bindingSupport().noActiveTransaction().Throw();
        this.txn = txn;
        synchronized(txn.getSyncObject()) {
            try {
                 blobHdl = BlobMethods._construct(txn.hdl, txn.db.hdl, flags);
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw();
            }
        }
    }


    /**
     * Wraps an existing native handle. The transaction is taken from the owning state manager's
     * persistence manager, and ownership is attached with assign after the LocalBlob constructor
     * ran with no owner.
     */
    protected POETBlob(LocalStateManager owningSM, long blobHdl, boolean managed, int flags) {
        super(null, managed, flags);
        txn = (POETTransaction)owningSM.getLocalPersistenceManager().getTransaction();
        assign(owningSM, managed);
        this.blobHdl = blobHdl;
    }

    public void check() {
        if (blobHdl == 0) throw getPersistenceManager().bindingSupport().noActiveTransaction().Throw();
    }

    public int getSize() {
        synchronized(txn.getSyncObject()) {
            // The LocalBlob result is discarded; only the native size is returned.
            super.getSize();
            try {
                return BlobMethods._getSize(txn.hdl, blobHdl);
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getPersistenceManager()).Throw();
            }
        }

    }

    public void delete() {
        synchronized(txn.getSyncObject()) {
            try {
                 BlobMethods._deleteStorage(txn.hdl, blobHdl);
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getPersistenceManager()).Throw();
            }
        }
    }

    public long getObjectId() {
        synchronized(txn.getSyncObject()) {
            try {
                return BlobMethods._getObjectId(txn.hdl, blobHdl);
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getPersistenceManager()).Throw();
            }
        }
    }

    public void setSize(int newSize) {
        synchronized(txn.getSyncObject()) {
            super.setSize(newSize);
            try {
                BlobMethods._setSize(txn.hdl, blobHdl, newSize);
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getPersistenceManager()).Throw();
            }
        }
    }

    /**
     * Only the lower bound is tested, since a short cannot exceed 32767: -1 is rejected and 32767
     * passes.
     */
    private static int READ_AHEAD_MIN_VALUE = 0;
    private static int READ_AHEAD_MAX_VALUE = 32767;

    public void setReadAhead(short readAhead) {
        check();

        // validate value
        if (readAhead < READ_AHEAD_MIN_VALUE) {
            throw getPersistenceManager().bindingSupport().canRetryRuntime("The value " + readAhead +
                    " is not allowed.Allowed values for readAhead are between "+ READ_AHEAD_MIN_VALUE +" and "+ READ_AHEAD_MAX_VALUE +".").Throw();
        }

        // call POET method to do the work
        synchronized(txn.getSyncObject()) {
            try {
                BlobMethods._setReadAhead(txn.hdl, blobHdl, readAhead);
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getPersistenceManager()).Throw();
            }
        }
    }

    public short getReadAhead() {
        check();

        // call POET method to do the work
        synchronized(txn.getSyncObject()) {
            try {
                int ret = BlobMethods._getReadAhead(txn.hdl, blobHdl);
                // Narrows the native int result to short.
                return (short)ret;
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getPersistenceManager()).Throw();
            }
        }
    }

    public void flush() {
        synchronized(txn.getSyncObject()) {
            super.flush();
            try {
                BlobMethods._flush(txn.hdl, blobHdl);
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getPersistenceManager()).Throw();
            }
        }
    }

    public int read(int offset, byte[] data) {
        synchronized(txn.getSyncObject()) {
            super.read(offset, data);
            try {
                return BlobMethods._read(txn.hdl, blobHdl, offset, data);
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getPersistenceManager()).Throw();
            }
        }

    }

    public int write(int offset, byte[] data) {
        synchronized(txn.getSyncObject()) {
            super.write(offset, data);
            try {
                return writeInternal(offset, data);
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getPersistenceManager()).Throw();
            }
        }
    }

    /**
     * Protected hook for the native write; write calls it with the lock held and converts its
     * exceptions.
     */
    protected int writeInternal(int offset, byte[] data) {
        return BlobMethods._write(txn.hdl, blobHdl, offset, data);
    }

    /**
     * Ending the transaction releases the native handle through dispose.
     */
    public void transactionTerminated() {
        dispose();
    }

    public void dispose() {
        synchronized(txn.getSyncObject()) {
            if (blobHdl != 0) {
				// A failing _dispose is swallowed and blobHdl keeps its nonzero value, so a later
				// dispose calls it again.
				try {
					BlobMethods._dispose(txn.hdl, blobHdl);
                    blobHdl = 0;
				} catch (LibraryRuntimeException e) {
					// ignored
				}
			}
        }
        // Runs outside the lock and even when the handle was already 0.
        super.dispose(txn);
    }

    public long getBlobHdl() {
        return blobHdl;
    }

    /**
     * Both stream forms always throw IOException.
     */
    public int write(OutputStream os) throws IOException {
        throw new IOException("streaming not implemented");
    }

    public int read(InputStream is, int size) throws IOException {
        throw new IOException("streaming not implemented");
    }

    protected LocalPersistenceManager getPersistenceManager() {
        return txn.getLocalPersistenceManager();
    }

}
