package com.midaza.odmg;

/**
 * Thrown when the calling thread is bound to more than one transaction of a database.
 */
public class NoUniqueTransactionException extends POETRuntimeException {

    public NoUniqueTransactionException() {
        super("more than one transaction is bound to this thread");
    }
}
