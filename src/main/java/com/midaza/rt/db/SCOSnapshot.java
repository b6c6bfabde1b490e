/*
 * Snapshot of a second-class object that restoreContent turns back into a live object filled with
 * the saved field values by the class slot numbers.
 */
package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;

// Class for handling snapshot objects
public final class SCOSnapshot extends Snapshot implements SCORestorable {
    public SCOSnapshot(LocalStateManager manager, PersistenceCapable capable, PersistenceCapable destination, ClassMetaData data) {
        super(manager, capable, destination, data, null, null);
    }

    public PersistenceCapable restoreContent() {
        PersistenceCapable destination = null;
        ClassManager classManager = this.getLocalPersistenceManager().getClassManager();
        // A destination given at construction is reused and rebound to the delegee state manager;
        // otherwise a new instance is created from the class metadata.
        if (this.destinationObj != null) {
            destination = this.destinationObj;
            destination.jdoReplaceStateManager(this.getDelegee());
        } else {
            destination = classManager.instantiateObject(this.myClassMetaData, this.getDelegee());
        }

        this.replaceFields(destination, this.getDelegee(), classManager.getSlotNums(this.myClassMetaData));
        return destination;
    }

    public String toString() {
        return this.valuesToString();
    }
}
