/*
 * Registers and unregisters the operation listeners and the concurrency listeners of an event
 * source.
 */
package com.midaza.odmg.event;

public interface OperationEventSupport {

    public void addOperationListener(OperationListener l);

    public void removeOperationListener(OperationListener l);

    public void addConcurrencyListener(ConcurrencyListener l);

    public void removeConcurrencyListener(ConcurrencyListener l);
}
