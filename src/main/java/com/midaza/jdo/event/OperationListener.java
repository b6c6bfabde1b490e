/*
 * Receives single insert, update and delete events, plus compound events that group several
 * operations.
 */
package com.midaza.jdo.event;

import java.util.EventListener;

public interface OperationListener
    extends EventListener
{
    public void inserted(OperationEvent e);

    public void updated(OperationEvent e);

    public void deleted(OperationEvent e);

    public void occurred(CompoundOperationEvent e);
}
