/*
 * Extends PersistenceCapable with direct access to the state manager and JDO flags, and copies one
 * field from another tracked object.
 */
package com.midaza.rt.db;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public interface TrackedObject extends PersistenceCapable {
    public StateManager getStateManager();

    public void setStateManager(StateManager stateManager);

    public byte getJdoFlags();

    public void setJdoFlags(byte flags);

    public void jdoCopyField(TrackedObject pc, int fieldNumber);

}
