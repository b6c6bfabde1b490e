package com.midaza.rt.db;

import com.bralevo.spi.BlobAdapter;
import com.bralevo.spi.BoundToTransaction;

/**
 * This is the base class used for a Blob (byte array type).
 */
public abstract class LocalBlob implements BlobAdapter, BoundToTransaction {

    /**
     * Flag value for a standard blob.
     */
    public static final short STANDARD = 0;

    /**
     * Flag value for an incremental blob.
     */
    public static final short INCREMENTAL = 1;

    // the state manager owning this blob
    private LocalStateManager sm;

    // Value used by the Backend to determine when to flush.
    private int flag;

    // Blob registered flag
    private boolean registered = false;

    /**
     * Leaves the owner null: checkr/checkw then do nothing, but getPersistenceManager() throws a
     * NullPointerException.
     */
    LocalBlob() {
    }

    protected LocalBlob(LocalStateManager stateManager,
            boolean autoRegister, int flag) {
        this.flag = flag;
        assign(stateManager, autoRegister);
    }

    /**
     * Each implementation has an int flag set by the implementor to be
     * interpreted by the backend.
     */
    public int getFlag() {
        return flag;
    }

    /**
     * Deleting is not supported by default. Override by extending.
     */
    public void delete() {
        throw getPersistenceManager()
                .bindingSupport().internal("Delete not supported for " +
                getClass().getName(), null).Throw();
    }

    // Attach this to a statemanager and register with transaction manager.
    protected void assign(LocalStateManager newsm, boolean doRegister) {
        // A null owner detaches the blob without unregistering it.
        this.sm = newsm;

        if (newsm == null)
            return;
        // Registers at most once per instance; the registered flag is never cleared, even by
        // dispose(LocalTransaction).
        if (doRegister && !registered) {
            getPersistenceManager().getTransaction().register(this);
            registered = true;
        }
    }

    /**
     * By Default, this does nothing.
     */
    public void check() {
    }

    /**
     * Perform a check upon reading to a valid transaction before undergoing
     * the read/write callback.
     */
    protected final void checkr() {
        if (sm != null)
            getPersistenceManager().read(sm);
    }

    /**
     * Perform a <code>checkr()</code> upon minimal assertions of reading that
     * state and then making a call to the
     * <code>LocalPersistenceManager.writeFieldInTransaction(StateManager sm)</code>
     * upon transaction enlisting the <code>StateManager</code> that owns the
     * Blob.
     */
    protected final void checkw() {
        // The read check runs before the owner is enlisted for writing.
        checkr();
        if (sm != null)
            getPersistenceManager().writeFieldInTransaction(sm);
    }

    /**
     * @see BlobAdapter#getSize()
     */
    public int getSize() {
        checkr();
        // The base class holds no data; subclasses supply real sizes and contents.
        return 0;
    }

    /**
     * @see BlobAdapter#setSize(int)
     */
    public void setSize(int newsize) {
        checkw();
    }

    /**
     * The resultant size of the LocalBlob doesn't change until the backend
     * updates it, so this only calls checkw().
     */
    public void flush() {
        checkw();
    }

    /**
     * @see BlobAdapter#read(int, byte[])
     */
    public int read(int offset, byte[] buff) {
        checkr();
        return 0;
    }

    /**
     * @see BlobAdapter#write(int, byte[])
     */
    public int write(int offset, byte[] buff) {
        checkw();
        return 0;
    }

    /**
     * Does nothing.
     */
    public void transactionTerminated() {
    }

    /**
     * Does nothing.
     */
    public void transactionPreTerminate() {
    }

    /**
     * Does nothing.
     */
    public void transactionPrePrepare() {
    }

    /**
     * Perform any cleanup required before this object finalizes.  Currently
     * this method does not do anything.
     */
    public void dispose() {
    }

    /**
     * Unregisters this blob from the given transaction.
     */
    protected void dispose(LocalTransaction trans) {
        trans.unregister(this);
    }

    // Returns the persistence manager of the owning state manager.
    protected LocalPersistenceManager getPersistenceManager() {
        // Requires an owning state manager; unlike checkr/checkw, this does not check for null.
        return sm.getLocalPersistenceManager();
    }
}
