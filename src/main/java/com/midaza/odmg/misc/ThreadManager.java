/*
 * Holds, for one thread, the transactions and object managers registered with it, kept in hash
 * sets so a repeated add changes nothing. Two instances are equal and hash alike exactly when they
 * wrap the same Thread object, so a fresh instance built for a thread can find an existing one in
 * a hashed collection. Callers ask for the single current transaction or object manager: with none
 * they get null, and with two or more an exception.
 */
package com.midaza.odmg.misc;

import com.midaza.odmg.NoUniqueObjectManagerException;
import com.midaza.odmg.NoUniqueTransactionException;
import com.midaza.odmg.ObjectManager;
import com.midaza.odmg.Transaction;

import java.util.HashSet;
import java.util.Iterator;

public final class ThreadManager {
    /**
     * equals compares this field by reference and hashCode uses its hash, so the manager's
     * identity rests on it alone.
     */
    private final java.lang.Thread thread;

    private final HashSet txns = new HashSet();
    private final HashSet objMgrs = new HashSet();

    public ThreadManager(java.lang.Thread thread) {
        this.thread = thread;
    }

    public synchronized void addObjectManager(ObjectManager objectManager) {
        objMgrs.add(objectManager);
    }

    public synchronized void addTransaction(Transaction txn) {
        // A null transaction is dropped here, so it never counts toward the uniqueness check in
        // getTransaction.
        if (txn == null)
            return;
        txns.add(txn);
    }

    public boolean equals(Object other) {
        if (other == this)
            return true;

        if (other == null || !(other instanceof ThreadManager))
            return false;

        ThreadManager that = (ThreadManager) other;
        return this.thread == that.thread;
    }

    public synchronized ObjectManager getObjectManager() {
        int size = objMgrs.size();
        if (size == 0)
            return null;
        // For example, after two different object managers were added, size is 2 and this throws
        // rather than picking one.
        if (size > 1)
            throw new NoUniqueObjectManagerException();

        return (ObjectManager) objMgrs.iterator().next();
    }

    public synchronized Transaction getTransaction() throws NoUniqueTransactionException {
        int size = txns.size();
        if (size == 0)
            return null;
        if (size > 1)
            throw new NoUniqueTransactionException();

        return (Transaction) txns.iterator().next();
    }

    public Iterator getTransactions() {
        return txns.iterator();
    }

    public boolean hasObjectManagers() {
        return objMgrs.size() > 0;
    }

    public int hashCode() {
        return thread.hashCode();
    }

    public synchronized void removeObjectManager(ObjectManager objectManager) {
        objMgrs.remove(objectManager);
    }

    public synchronized void removeTransaction(Transaction txn) {
        txns.remove(txn);
    }

    public int size() {
        return txns.size();
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("manager of ");
        b.append(thread);
        return b.toString();
    }
}
