/*
 * Base for second-class objects: constructing one with a state manager sets jdoFlags to 1, so the
 * inherited preRead and preWrite hooks report reads and writes to that manager. jdoNewInstance
 * always fails with a runtime error from the persistence manager's binding support.
 */
package com.midaza.rt.db;

import java.io.Serializable;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class SecondClassObject extends PersistentObject implements Serializable {
    public SecondClassObject(StateManager stateManager) {
        super(stateManager);
        this.makeTracked();
    }

    public void makeTracked() {
        this.jdoFlags = 1;
    }

    public PersistenceCapable jdoNewInstance(StateManager stateManager) {
        return this.jdoNewInstance(stateManager, (Object) null);
    }

    public PersistenceCapable jdoNewInstance(StateManager stateManager, Object objectId) {
        LocalPersistenceManager persistenceManager = (LocalPersistenceManager) stateManager.getPersistenceManager((PersistenceCapable) null);
        throw persistenceManager.bindingSupport().runtime("cannot create new instance of this class.").Throw();
    }
}
