package com.midaza.jdo.event;

import java.util.EventListener;

/**
 * Told when an object has been locked or unlocked.
 */
public interface ConcurrencyListener
    extends EventListener
{
    public void locked(OperationEvent e);

    public void unlocked(OperationEvent e);
}
