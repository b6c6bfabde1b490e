package com.midaza.rt.concurrency.scheduler.strict2pl;

import com.midaza.rt.concurrency.TransactionContext;
import com.midaza.rt.concurrency.scheduler.GenericTransactionContext;

/**
 * A Strict2PLTransactionContext represents a transaction, possibly nested,
 * for strict 2PL locking.
 */

public class Strict2PLTransactionContext extends GenericTransactionContext {

    static private int highestID;

    /** The number of threads that are waiting on this transaction. */
    private int nWaiters;

    /**
     * Set by markVerified(). A verified transaction that is still active is
     * not set inactive by mustAbortLessPriority().
     */
    private boolean hasBeenVerified;

    public Strict2PLTransactionContext(TransactionContext parent) {
        super(parent);
    }

    /**
     * Transactions that belong to the same nested transaction tree never
     * conflict.
     */
    public boolean conflicts(TransactionContext other) {
        // other must be non-null, because equals is called on it in the first step.
        TransactionContext posibleChild1 = other, possibleAncestor1 = this, posibleChild2 = other,
                possibleAncestor2 = this;

        // Walk up the parent chains of both transactions in step, stopping
        // at the root of each chain. If the two current transactions are
        // ever equal, both have the same root.
        while (null != posibleChild2 || null != possibleAncestor2) {
            // Also returns false when one transaction is an ancestor of the other. A chain that
            // reaches its root stays there, so its root is compared with each later step of the
            // longer chain.
            if (posibleChild1.equals(possibleAncestor1)) {
                return false;
            }
            if (null != posibleChild2) {
                posibleChild2 = posibleChild1.getParent();
                if (null != posibleChild2) {
                    posibleChild1 = posibleChild2;
                }
            }
            if (null != possibleAncestor2) {
                possibleAncestor2 = possibleAncestor1.getParent();
                if (null != possibleAncestor2) {
                    possibleAncestor1 = possibleAncestor2;
                }
            }
        }

        // Use the normal behavior when other and this do not map to the same
        // root Txn.
        return super.conflicts(other);
    }

    public void addWaiter(Object aWaiter) {
        nWaiters++;
    }

    /** 
     * Mark as inactive AND send out a notifyAll(). 
     */
    public synchronized void setInactive() {
        super.setInactive();
        // Only threads waiting on this object's monitor are woken, and only when some waiter was
        // counted.
        if (nWaiters > 0)
            notifyAll();
    }

    /**
     * This sets this object as inactive unless it has been verified and is
     * still active.
     */
    public synchronized void mustAbortLessPriority() {
        // A verified transaction that is still active is left running.
        if (hasBeenVerified && isActive())
            return;
        setInactive();
    }

    public synchronized void markVerified() {
        hasBeenVerified = true;
    }

    /** 
     * Returns string representation for a Strict2PLTransactionContext consisting 
     * of its name and whether it is active, followed by the name of its parent
     * if it has one, eg.:
     * <br>strict2pl txn 3 active (child of 2)
     */
    public String toString() {
        String s = "strict2pl txn " + getName() + (isActive() ? " active" : " NOT active");
        if (getParent() != null) {
            s += " (child of " + getParent().getName() + ")";
        }
        return s;
    }

}
