package com.midaza.rt.concurrency;

/**
 * The revocation interface is used when a lock held by a transaction is
 * requested by a concurrent operation of another transaction.
 */
public interface Revocation {
    /**
     * {@code public boolean tryUnlock(Object o, ConcurrentOperation op) throws}
     * {@code CCSException}<br>
     * Gives the lock holder the opportunity to release its lock on
     * <tt>o</tt> in favor of operation <tt>op</tt>.
     *
     * @param o  object to be revoked
     * @param op operation requested by revoking transaction
     * @return <tt>true</tt> if the lock on the resource may be released;
     *         <tt>false</tt> else
     * @throws com.midaza.rt.concurrency.CCSException on failure
     */
    public boolean tryUnlock(Object o, ConcurrentOperation op)
            throws CCSException;
}
