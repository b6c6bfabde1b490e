/*
 * Contract for transaction locking: setting and clearing lock masks on a state manager or class
 * id, plus commit, abort, checkpoint and verify.
 */
package com.midaza.rt.db;

public interface LockService
{
    public void abort();

    public void commit();

    public void checkpoint();

    public void verify();

    public void setLock(LocalStateManager sm, short mask);

    public void unsetLock(LocalStateManager sm, short mask);

    public void setClassLock(short classId, short mask);

    public boolean supportsImplicitReadLocks();
}
