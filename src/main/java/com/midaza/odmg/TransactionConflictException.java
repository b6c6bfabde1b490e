package com.midaza.odmg;

/**
 * Thrown when an object is already used by the transaction of another object manager.
 */
public class TransactionConflictException extends POETRuntimeException {

    public TransactionConflictException(String msg) {
        super(msg);
    }
}
