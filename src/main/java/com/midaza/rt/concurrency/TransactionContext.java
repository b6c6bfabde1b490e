package com.midaza.rt.concurrency;

import java.util.Enumeration;

/**
 * A transaction context is the session representation that is known by the
 * concurrency control service during one transaction processing.
 * 
 *
 * @see com.midaza.rt.concurrency.ConcurrentOperation
 * @see com.midaza.rt.concurrency.Scheduler
 */
public abstract class TransactionContext implements Revocation
{

    /**
     * Stays null until setRevocation is called, and that decides how tryUnlock answers.
     */
    private Revocation revocation;

    /**
     * Priority starts at 0. lockTimeOut and lockRetry start at -1; this class only stores these
     * values and never reads their meaning.
     */
    private short priority = 0;

    private int lockTimeOut = -1;

    private int lockRetry = -1;

    /**
     * Returns the revocation for this context.
     */
    public Revocation getRevocation()
    {
        return revocation;
    }

    /**
     * Creates a transaction context. The parent of the transaction context is 
     * set to <tt>null</tt> and the transaction is not flagged as running. 
     * Precondition: if revocation is used, this constructor has to be called 
     * after revocation has been acquired.
     */
    public TransactionContext() 
    {
    }

    /**
     * Sets the revocation context for this transaction.
     * @param rea Revocation context for this transaction.
     */
    public void setRevocation(Object rea)
    {
        // The argument is cast, so an object that is not a Revocation throws ClassCastException;
        // null is accepted and sends tryUnlock back to the isActive check.
        revocation = (Revocation)rea;
    }

    /** 
     * Returns if the transaction context is active.
     * @return      <tt>true</tt> iff this transaction context is flagged 
     *                  as active.
     */
    public abstract boolean isActive();

    /** 
     * Deactivates this transaction context. A transaction context may be 
     * deactivated by the <i>commit</i> or <i>abort</i> of a transaction.
     */
    public abstract void setInactive();

    /** 
     * Returns the local (!) name of this transaction context. 
     * The name of a transaction context <i>tc</i> that is a sub-transaction is
     * calculated by concatenating the parent transaction contexts name and the
     * given name in the form <i>parent.self</i>. Therefore, a transaction 
     * context may have the same name as another transaction context as long as 
     * it differs in their parent transaction name. This makes clearly 
     * distinction between transaction submitted a top level transaction and
     * - what may confuse - transaction contexts of sub-transactions of the
     * previously submitted transaction.
     */
    public abstract String getName();

    /** 
     * Returns the parent of a transaction context.
     * @return    <tt>null</tt> if the current transaction context is the top
     *                            level transaction.
     */
    public abstract TransactionContext getParent();

    /** 
     * Adds a sub-transaction context to the current transaction context, 
     * and connects both transaction contexts in a hierarchical parent-child 
     * relationship.
     * @param sub the transaction context that is considered a sub-transaction
     *                     of the current transaction context.
     */
    public abstract void addSubtransaction(TransactionContext sub);

    /** 
     * Returns the child transaction contexts.
     * @return the list of child transaction contexts.
     */
    public abstract Enumeration getChilds();

    /** 
     * Removes the transaction context from the current transaction context's
     * list of known sub-transactions. Moreover, the parent of the specified
     * transaction context is set to <tt>null</tt>.
     * Preconditions are: (1) the specified transaction context is active and
     * (2) the specified transaction context is a sub-transaction of the current
     * transaction context.
     * @param sub   the transaction context that has to be removed from the
     * current transaction context's list of known sub-transactions.
     * @see #isActive
     * @see #addSubtransaction
     */
    public abstract TransactionContext removeSubtransaction(TransactionContext sub);

    /**
     * Return true if two transactions conflict, i.e. they are not the same and
     * none is the parent of the other.
     */
    public boolean conflicts(TransactionContext tc)
    {
        // Uses equals, which is identity unless a subclass overrides it. A null tc throws
        // NullPointerException. A context never conflicts with its own ancestors or descendants.
        return !equals(tc) && !isParentOf(tc) && !tc.isParentOf(this);
    }

    /** 
     * Return true if this transaction is a parent of (open nested) transaction context tc.
     */
    public boolean isParentOf(TransactionContext tc)
    {
        TransactionContext parent = tc.getParent();
        // Walks up tc's parent chain recursively; a top-level tc gives false, and so does tc
        // itself, because a context is not its own parent.
        return null != parent ? equals(parent) ? true : isParentOf(parent) : false;
    }

    /**
     * Returns the name of this transaction context qualified by the names of
     * its parents.
     */
    public String getQualifiedName()
    {
        // A null qualified name on the parent side is skipped: with names a, b, c the result is
        // "a.b.c", and with a null top-level name it is "b.c".
        return getParent() == null ? getName() : getParent().getQualifiedName() == null ? getName() :
            getParent().getQualifiedName() + '.' + getName();
    }
    
    /**
     * Returns the string representation of the current transaction context
     * instance.
     * @return      the string representation of a transaction context.
     */
    public String toString() 
    { 
        return "transaction context "+ getQualifiedName();
    }

    /**
     * Returns the transaction context priority
     */
    public short getPriority(){
        return priority;
    }

    /**
     * Returns the transaction timeout in ms for lock requests
     */
    public int getLockTimeOut(){
        return lockTimeOut;
    }

    /**
     * Returns the transaction retries for lock requests
     */
    public int getLockRetry(){
        return lockRetry;
    }

    /**
     * Sets the transaction priority
     * @param prio
     */
    public void setPriority(short prio){
        priority = prio;
    }

    /**
     * Sets the transaction timeout in ms for lockrequests
     * @param timeOut
     */
    public void setLockTimeOut(int timeOut){
        lockTimeOut = timeOut;
    }

    /**
     * Set the transaction retry for lock requests
     * @param retry
     */
    public void setLockRetry(int retry){
        lockRetry = retry;
    }

    /**
     * @see com.midaza.rt.concurrency.Revocation#tryUnlock(java.lang.Object, ConcurrentOperation)
     */
    public boolean tryUnlock(Object reason, ConcurrentOperation ccCode) throws CCSException {
        // With no revocation set, unlocking succeeds only once the context is inactive; otherwise
        // the whole decision is handed to the revocation, also for an active context.
        return revocation == null ? !isActive() : revocation.tryUnlock(reason, ccCode);
    }


}
