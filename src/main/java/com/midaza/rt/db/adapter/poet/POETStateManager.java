package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.Referencable;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * State manager that additionally keeps the POET block id of its object.
 */
final class POETStateManager extends LocalStateManager {
    /**
     * Block id, kept here in addition to the low value, high value and class id passed to the base
     * class.
     */
    private int blkid;

    static {
        // Registers the class with JDOImplHelper when it loads, so its instances are accepted as
        // state managers.
        JDOImplHelper.registerAuthorizedStateManagerClass(POETStateManager.class);
    }

    // Initialize with the given hollow
    POETStateManager(LocalPersistenceManager pm, PersistenceCapable hollow, int blkid, int lVal, short hVal, int classId) {
        super(pm, hollow, lVal, hVal, classId);
        this.blkid = blkid;
    }

    // Initialize with the given hollow and the object id taken from ref
    POETStateManager(LocalPersistenceManager pm, PersistenceCapable hollow, Referencable ref) {
        // The id parts are copied out of ref, and ref itself is not kept.
        super(pm, hollow, ref._pt_getLVal(), ref._pt_getHVal(), ref._pt_getClassId());
        blkid = ref._pt_getBlkId();
    }

    public int _pt_getBlkId() {
        return blkid;
    }

    public void _pt_setBlkId(int newBlkid) {
        blkid = newBlkid;
    }

    public String toString() {
        return LookupObjectId.toString(this);
    }   
}
