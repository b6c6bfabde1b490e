package com.midaza.rt.db;

import java.util.Iterator;
import java.util.Properties;

import javax.jdo.Transaction;

/**
 * This interface provides extensions to the JDO Spec's Transaction
 * interface.
 *
 * @see javax.jdo.Transaction
 */
public interface TransactionAdapter extends Transaction {
    /**
     * Gets the nesting level of this transaction.
     */
    public int getLevel();

    /**
     * Returns the unique identifier of this transaction.
     */
    public long getXid();

    /**
     * Begins a transaction.
     *
     * @param txnname the name to give to this transaction
     * @param options the options object that contains information about
     * how to start up this transaction.
     * @return string for debugging
     */
    public String begin(String txnname, Properties options);


    /**
     * Force writing out the current transaction state.
     */
    public void flush();


    /**
     * Prepares the transaction.
     *
     * @return prepare code
     */
    public int prepare();

    /**
     * Checkpoints the transaction.
     */
    public void checkpoint();

    /**
     * Returns the last exception that occurred during a transaction.
     */
    public Exception getLastException();

    /**
     * Lock an object.
     *
     * @param obj the object to lock.
     * @param lockNature the nature of the lock.
     */
    public void lock(Object obj,
                     int lockNature);

    /**
     * Lock a number of objects.
     *
     * @param objs an iterator of objects to lock.
     * @param lockNature the nature of the lock.
     */
    public void lockAll(Iterator objs,
                        int lockNature);

    /**
     * Returns the number of objects modified/inserted within
     * this transaction.
     */
    public int modifiedObjects();

    /**
     * Returns the number of objects deleted
     * within this transaction.
     */
    public int deletedObjects();

    /**
     * Returns an iterator of the objects modified within
     * this transaction.
     */
    public Iterator getModifiedObjects();

    /**
     * Returns an iterator of the objects deleted within
     * this transaction.
     */
    public Iterator getDeletedObjects();

    /**
     * Returns an iterator of the objects made persistent within
     * this transaction.
     */
    public Iterator getInsertedObjects();

    /**
     * Bind an object to a string name.
     *
     * @param obj the object to bind to the name.
     * @param bindName the name to bind to the object.
     * @see #lookup
     */
    public void bind(Object obj,
                     String bindName);

    /**
     * Lookup a named object.
     *
     * @param bindName find the named object.
     *
     * @return the object that is bound or null if the object is not
     *         bound.
     * @see #bind
     */
    public Object lookup(String bindName);

    /**
     * Delete a named object.
     *
     * @param bindName delete the named object.
     * @see #lookup
     */
    public void unbind(String bindName);

    /**
     * Returns all of the bound names.
     *
     * @return an iterator over all bound names.
     *
     * @see #lookup
     * @see #bind
     */
    public Iterator getObjectNames();
}
