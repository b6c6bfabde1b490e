package com.midaza.odmg.event;

import java.util.EventListener;

/**
 * Told when the persistent objects of a transaction are activated, read, written or deleted.
 */
public interface PersistentObjectListener extends EventListener {

    public void activated(PersistentObjectEvent e);

    public void deactivated(PersistentObjectEvent e);

    public void preRead(PersistentObjectEvent e);

    public void postRead(PersistentObjectEvent e);

    public void preWrite(PersistentObjectEvent e);

    public void postWrite(PersistentObjectEvent e);

    public void preDelete(PersistentObjectEvent e);

    public void postDelete(PersistentObjectEvent e);
}
