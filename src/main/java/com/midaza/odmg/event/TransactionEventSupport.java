/*
 * Registers and unregisters listeners for the steps of transactions.
 */
package com.midaza.odmg.event;

public interface TransactionEventSupport {

    public void addTransactionListener(TransactionListener l);

    public void removeTransactionListener(TransactionListener l);
}
