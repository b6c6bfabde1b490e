package com.midaza.odmg.event;

import com.midaza.odmg.Transaction;

import java.util.EventObject;

/**
 * A step of a transaction; the event types are those of com.midaza.jdo.event.TransactionEvent.
 */
public class TransactionEvent extends EventObject {

    private int eventType;

    public TransactionEvent(Transaction source, int eventType) {
        super(source);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }

    public Transaction getTransaction() {
        return (Transaction) getSource();
    }
}
