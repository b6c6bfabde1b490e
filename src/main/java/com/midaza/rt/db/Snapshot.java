/*
 * Copies every managed field of a persistent object into the delegee state manager at
 * construction. It can later write those copies back into a destination object and reset the state
 * it recorded. The write hooks copy values on the way in: arrays, dates, collections and maps are
 * cloned and blobs duplicated. Fields whose items are user-embedded objects also get one
 * SCOSnapshot per item, and the read hooks restore those items before returning the container.
 * Snapshots chain through a previous Restorable and belong to a TransactionSection, so restore and
 * forget each hand back the next one to process.
 */
package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.jdo.spi.PersistenceCapable;

/**
 * A Snapshot contains copies of all JDO managed fields of one object.
 */
public class Snapshot
        extends AbstractSnapshot
        implements Restorable {

    /**
     * The PersistenceCapable a snapshot will be restored into.
     */
    protected PersistenceCapable destinationObj;

    /**
     * The transaction section associated with a snapshot.
     */
    private TransactionSection myTxnSection;

    /**
     * The restorable with the previous content.
     */
    private Restorable myPreviousRestorable;

    /**
     * The Snapshotted object's state
     **/
    private short myState;


    /**
     * Snapshots the object held by lsm and restores into that same object.
     */
    public Snapshot(LocalStateManager lsm,
                    TransactionSection ts,
                    Restorable previous) {
        this(lsm, lsm.getPersistenceCapable(),
                lsm.getPersistenceCapable(), ts, previous);
    }


    /**
     * Resolves the class metadata for lsm through its persistence manager before delegating.
     */
    public Snapshot(LocalStateManager lsm,
                    PersistenceCapable destinationObj,
                    PersistenceCapable srcObj,
                    TransactionSection ts,
                    Restorable previous) {
        this(lsm, destinationObj, srcObj,
                lsm.getLocalPersistenceManager().
                        getClassMetaData(lsm),
                ts, previous);
    }

    public Snapshot(ExtendedStateManager lsm,
                    PersistenceCapable destinationObj,
                    PersistenceCapable srcObj,
                    ClassMetaData cmd,
                    TransactionSection ts,
                    Restorable previous) {
        // The delegee is sized to the class's field count.
        super(lsm, cmd.getNumberOfFields());

        this.destinationObj = destinationObj;
        // myClassMetaData must be set before store, because store takes the slot numbers from it
        // and the hooks test it for embedded items.
        myClassMetaData = cmd;
        store(srcObj);
        myTxnSection = ts;
        myPreviousRestorable = previous;
        // Recorded once here; a later store call refreshes the fields but not this state.
        myState = lsm.getLocalStateManager().getState();
    }


    /**
     * Clears earlier copies, then copies the fields of pcobj for the class's slot numbers into the
     * delegee through provideFields.
     */
    public void store(PersistenceCapable pcobj) {
        clear();
        ClassManager mgr =
                getLocalPersistenceManager().getClassManager();
        provideFields(pcobj, getDelegee(),
                mgr.getSlotNums(myClassMetaData));
    }


    /**
     * Persistent references are kept as the object itself, not replaced by an id.
     */
    protected Object object2ref(PersistenceCapable pc) {
        return pc;
    }

    /**
     * Basic type arrays are handed back as stored, with no copy on the way out.
     */
    protected Object readBasicTypeArray(Object fieldValue, int fieldNum) {
        return fieldValue;
    }

    /**
     * For user-embedded items the stored value is an EmbeddedItemsHelper; restoring it rewrites
     * each item from its own snapshot and yields the cloned array.
     */
    protected Object readObjectArray(Object fieldValue, int fieldNum) {
        if ((fieldValue != null) &&
                (myClassMetaData.slotIsItemsUserEmbedded(fieldNum))) {
            return ((EmbeddedItemsHelper) fieldValue).restore();
        }
        return fieldValue;
    }

    /**
     * used both by provideFields and replaceFields
     */
    protected Object writeObjectArray(Object refObj, int fieldNum) {
        if (refObj == null) {
            return null;
        }
        // A shallow clone holds the same element references, so embedded elements need their own
        // snapshots to keep their contents.
        Object result = ((Object[]) refObj).clone();
        if (myClassMetaData.slotIsItemsUserEmbedded(fieldNum)) {
            result = new EmbeddedItemsHelper(result, fieldNum);
        }

        return result;
    }

    protected Object readDates(Object fieldValue,
                               boolean top_level) {
        return fieldValue;
    }

    /**
     * used both by provideFields and replaceFields
     */
    protected Object writeDates(Object refObj,
                                boolean top_level) {
        Date[] origValue = (Date[]) refObj;
        // Each element is cloned as well, because Date is mutable; a null entry stays null.
        Date[] newValue = origValue.clone();
        for (int i = 0; i < newValue.length; i++) {
            newValue[i] = (Date) writeDate(newValue[i], true);
        }
        return newValue;
    }

    protected Object readDate(Object fieldValue,
                              boolean top_level) {
        return fieldValue;
    }

    protected Object writeDate(Object refOb,
                               boolean top_level) {
        if (refOb == null) {
            return null;
        }
        // Cloning keeps the stored value apart from later changes to the live Date.
        return makeCloneOfDate((Date) refOb);
    }


    protected Object readCollection(int fieldNum,
                                    Object fieldValue) {
        if ((fieldValue != null) &&
                (myClassMetaData.slotIsItemsUserEmbedded(fieldNum))) {
            return ((EmbeddedItemsHelper) fieldValue).restore();
        }
        return fieldValue;
    }

    protected Object readMap(int fieldNum, Object fieldValue) {
        return fieldValue;
    }

    protected Object writeMap(Object refOb, int fieldNum) {
        Object collViewCopy = null;
        try {
            collViewCopy = clone(refOb);
        } catch (CloneNotSupportedException e) {
            // Can't create a viable snapshot of an un-cloneable map.
            throw getLocalPersistenceManager().bindingSupport().fatalDataStore(
                    "Cannot create in-memory copy for non-cloneable map of type '"
                            + refOb.getClass().getName() + "'.", e).Throw();
        }
        return collViewCopy;
    }

    /**
     * used both by provideFields and replaceFields
     */
    protected Object writeCollection(Object refObj, int fieldNum) {
        Object collViewCopy = null;
        try {
            collViewCopy = clone(refObj);
            // The wrapper is built over the clone, so the item snapshots follow the clone's
            // iteration order and capture each item's contents as they are now.
            if (myClassMetaData.slotIsItemsUserEmbedded(fieldNum)) {
                Collection coll = (Collection) collViewCopy;
                collViewCopy = new EmbeddedItemsHelper(coll, fieldNum);
            }
        } catch (CloneNotSupportedException e) {
            // Can't create a viable snapshot of an un-cloneable collection.
            throw getLocalPersistenceManager()
                    .bindingSupport().fatalDataStore(
                    "Cannot create in-memory copy for non-cloneable collection of type '"
                            + refObj.getClass().getName() + "'.", e).Throw();
        }
        return collViewCopy;
    }

    protected Object writeBlob(Object refObj) {
        return duplicateBlob(refObj, true);
    }

    protected Object readBlob(Object fieldValue) {
        return fieldValue;
    }

    protected Object writeBlobArray(Object[] refObj) {
        return duplicateBlobArray(refObj, true);
    }

    protected Object readBlobArray(Object fieldValue) {
        return fieldValue;
    }

    protected Object writeWrapper(Object refObj,
                                  int t, boolean top_level) {
        // Each listed type id only casts to one wrapper class and returns the same instance,
        // because wrappers are immutable and need no copy. A value of the wrong class for its id
        // throws ClassCastException, and any unlisted id raises an internal error.
        switch (t) {
            case 130:
                return ((Byte) refObj);
            case 131:
                return ((Character) refObj);
            case 132:
                return ((Integer) refObj);
            case 133:
                return ((Short) refObj);
            case 134:
                return ((Long) refObj);
            case 136:
                return ((Float) refObj);
            case 137:
                return ((Double) refObj);
            case 138:
                return ((Boolean) refObj);
        }
        throw getLocalPersistenceManager()
                .bindingSupport().internal(
                "Illegal typeId " + t + " for writeWrapper!", null).Throw();
    }

    public void adopt(TransactionSection newts) {
        // Moving to another section changes what hasPredecessorFor and isObsolete report for this
        // snapshot.
        myTxnSection = newts;
    }

    public TransactionSection getTxnSection() {
        return myTxnSection;
    }

    /**
     * True only when the previous restorable belongs to the very same section instance, compared
     * by identity.
     */
    public boolean hasPredecessorFor(TransactionSection ts) {
        if (myPreviousRestorable == null) {
            return false;
        }
        return (myPreviousRestorable.getTxnSection() == ts);
    }

    /**
     * Writes the snapshotted fields back into the destination object,
     * restores its state and returns the previous restorable.
     */
    public Restorable restore() {
        // Uses the same slot numbers as store, so every field copied in is written back; a null
        // result ends the chain.
        ClassManager classMgr = getLocalPersistenceManager().getClassManager();
        replaceFields(destinationObj,
                getDelegee(), classMgr.getSlotNums(myClassMetaData));
        getLocalStateManager().setState(myState);
        return myPreviousRestorable;
    }

    /**
     * A snapshot is obsolete once its transaction section is no longer ongoing.
     */
    public boolean isObsolete() {
        return myTxnSection.isOngoing() == false;
    }

    /**
     * Drops this snapshot and returns the previous restorable.
     */
    public Restorable forget() {
        // Nothing is written back; this snapshot is simply dropped from the chain.
        return myPreviousRestorable;
    }

    /**
     * Copies the snapshotted fields into the given state manager.
     */
    public void copyTo(ExtendedStateManager target) {
        // The delegee is saved and set back in finally, so this snapshot keeps its own stored
        // values after copying into target, even when replaceFields throws.
        ExtendedStateManager es = getDelegee();
        try {
            replaceFields(target, getLocalPersistenceManager()
                    .getClassManager().getSlotNums(myClassMetaData));
        } finally {
            setDelegee(es);
        }
    }

    public byte replacingFlags(PersistenceCapable pcobj) {
        // For a new object whose transaction restores new bound objects on abort, flags 0 are
        // returned instead of the superclass's flags.
        if (isNew(pcobj)
                && getLocalPersistenceManager()
                .getTransaction()
                .getRestoreNewBoundObjectsOnAbort()) {
            // we can skip the replacement
            return (byte) 0;
        }

        return super.replacingFlags(pcobj);
    }

    /**
     * If an object or collection should be reconstructable after a transaction
     * rollback, we must have a snapshot of it before its fields are replaced.
     */
    protected SCORestorable createSCOSnapshot(PersistenceCapable pcobj,
                                              ClassMetaData cmd) {
        // The item is both source and destination, so its current contents are later restored into
        // the same instance.
        return new SCOSnapshot(getLocalStateManager(), pcobj, pcobj, cmd);
    }

    /**
     * Restores the content of an embedded object from its snapshot.
     */
    protected Object restoreSCOSnapshot(SCORestorable scores) {
        /* We have to inject a new delegee !!! */
        ((SCOSnapshot) scores).setDelegee(getDelegee());
        // The SCOSnapshot restores the content into the item instance and returns it;
        // jdoReplaceFlags then has the item reload its flags from its state manager.
        PersistenceCapable ret = scores.restoreContent();
        ret.jdoReplaceFlags();
        return ret;
    }

    /**
     * Pairs a cloned array or collection of user-embedded items with one SCOSnapshot per item, so
     * restore can reset each item's contents and return the same container.
     */
    private class EmbeddedItemsHelper {

        private SCORestorable[] elements;

        private Object container;

        EmbeddedItemsHelper(Object container, int fieldNum) {
            this.container = container;
            // get some info
            Object[] items = (Object[]) container;
            int len = items.length;
            elements = new SCOSnapshot[len];
            FieldMetaData fmd =
                    myClassMetaData.getFieldMetaData(fieldNum);
            ClassManager cm = getLocalPersistenceManager().
                    getClassManager();
            // The item class metadata comes from the field's declared item type; each element is
            // cast to PersistenceCapable.
            ClassMetaData ifcmd =
                    cm.getItemTypeForField(fmd).asClassMetaData();
            for (int i = 0; i < len; i++) {
                elements[i] = createSCOSnapshot((PersistenceCapable) items[i], ifcmd);
            }
        }

        EmbeddedItemsHelper(Collection container, int fieldNum) {
            this.container = container;
            // The array is sized from size() first, then the snapshots are filled in the
            // collection's iteration order.
            elements = new SCOSnapshot[container.size()];
            Iterator iter = container.iterator();
            FieldMetaData fmd =
                    myClassMetaData.getFieldMetaData(fieldNum);
            ClassManager cm = getLocalPersistenceManager().
                    getClassManager();
            ClassMetaData ifcmd =
                    cm.getItemTypeForField(fmd).asClassMetaData();
            int i = 0;
            while (iter.hasNext()) {
                elements[i++] = createSCOSnapshot((PersistenceCapable) iter.next(), ifcmd);
            }
        }

        /**
         * Items are restored in place, so the returned container is the one captured earlier, with
         * its items' contents reset.
         */
        Object restore() {
            for (int i = 0; i < elements.length; i++) {
                restoreSCOSnapshot(elements[i]);
            }
            return container;
        }
    }

}
