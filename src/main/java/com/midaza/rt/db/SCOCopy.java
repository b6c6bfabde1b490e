/*
 * Copy of a second-class object that can be rebuilt: restoreContent instantiates a fresh object
 * from the class metadata, bound to the delegee state manager, then writes the saved field values
 * into it by the class slot numbers.
 */
package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;

// Used for copy objects
public final class SCOCopy extends Copy implements SCORestorable {
    public SCOCopy(LocalStateManager manager, PersistenceCapable capable, ClassMetaData data) {
        super(manager, capable, data);
    }

    public PersistenceCapable restoreContent() {
        PersistenceCapable capable = null;
        ClassManager classManager = this.getLocalPersistenceManager().getClassManager();
        capable = classManager.instantiateObject(this.myClassMetaData, this.getDelegee());
        this.replaceFields(capable, this.getDelegee(), classManager.getSlotNums(this.myClassMetaData));
        return capable;
    }

    public String toString() {
        return this.valuesToString();
    }
}
