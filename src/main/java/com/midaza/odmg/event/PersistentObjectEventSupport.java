/*
 * Registers and unregisters listeners for life-cycle events of persistent objects.
 */
package com.midaza.odmg.event;

public interface PersistentObjectEventSupport {

    public void addPersistentObjectListener(PersistentObjectListener l);

    public void removePersistentObjectListener(PersistentObjectListener l);
}
