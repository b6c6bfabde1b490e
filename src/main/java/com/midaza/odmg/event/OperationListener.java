/*
 * Told when an object is inserted, updated or deleted, each time with an OperationEvent.
 */
package com.midaza.odmg.event;

import java.util.EventListener;

public interface OperationListener extends EventListener {

    public void inserted(OperationEvent e);

    public void updated(OperationEvent e);

    public void deleted(OperationEvent e);
}
