/*
 * Replaces the object-valued fields of a persistence-capable object with tracked copies bound to
 * the delegate state manager. makeTracked first runs provideFields, which calls back into the
 * providedXxxField methods. Only providedObjectField acts: makeTrackedObjectField records each
 * replacement in trackedObjects by field number and counts it. makeTracked then gathers the
 * numbers of the filled slots and runs replaceFields, whose replacingObjectField callback hands
 * back the recorded objects. Embedded objects and embedded collection or map elements are
 * processed recursively, each by a separate instance, because a nested makeTracked call rebuilds
 * the scratch array it uses.
 */
package com.midaza.rt.db;

import com.midaza.rt.db.tracked.TrackedCollection;
import com.midaza.rt.db.tracked.TrackedDate;
import com.midaza.rt.db.tracked.TrackedJavaBitSet;
import com.midaza.rt.db.tracked.TrackedJavaCollection;
import com.midaza.rt.db.tracked.TrackedJavaMap;
import com.midaza.rt.db.tracked.TrackedJavaProperties;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.TypeMetaData;

import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jdo.spi.PersistenceCapable;

public class MakeTrackedStateManager
        extends DelegatingStateManager {

    /**
     * Scratch table for one makeTracked call, indexed by field number. A non-null slot holds the
     * replacement for that field. It is null before and after each call.
     */
    private Object trackedObjects[];
    /**
     * Counts replacements during the provide pass, then is reset and reused as the write index
     * into trackedFieldNumbers.
     */
    private int trackedCounter;

    /**
     * Set at the start of makeTracked; the provide callbacks depend on both this field and pm.
     */
    private ClassManager cm;
    private LocalPersistenceManager pm;


    public final void makeTracked(PersistenceCapable pc,
                                  ExtendedStateManager sm,
                                  int fieldNumbers[]) {

        this.pm = sm.getLocalPersistenceManager();
        this.cm = pm.getClassManager();

        ClassMetaData cmd = cm.getClassMetaData((LocalStateManager) sm, pc);
        if (!cmd.makeTrackedRequired()) {
            return;
        }

        // Slots are indexed by field number, so every number in fieldNumbers must be below
        // fieldNumbers.length.
        this.trackedObjects = new Object[fieldNumbers.length];

        this.trackedCounter = 0;
        provideFields(pc, sm, fieldNumbers);

        // For example, with fields {0,1,2} where field 0 is a Date and field 2 is a HashMap, the
        // counter ends at 2 and trackedFieldNumbers becomes {0,2}.
        int trackedFieldNumbers[] = new int[this.trackedCounter];
        this.trackedCounter = 0;
        for (int i = 0; i < this.trackedObjects.length; i++) {
            if (this.trackedObjects[i] != null)
                trackedFieldNumbers[this.trackedCounter++] = i;
        }

        // Only fields that received a replacement are rewritten; every other field keeps its
        // current value.
        replaceFields(pc, sm, trackedFieldNumbers);
        this.trackedObjects = null;
    }


    /**
     * The return value is dropped; any replacement reaches replaceFields only through
     * trackedObjects.
     */
    public void providedObjectField(PersistenceCapable pc,
                                    int fieldNumber,
                                    Object field) {

        makeTrackedObjectField(pc, fieldNumber, field);
    }


    /**
     * A field counts as replaced only when this method fills its slot in trackedObjects. The value
     * it returns is never used by providedObjectField.
     */
    private Object makeTrackedObjectField(PersistenceCapable pc, int fieldNumber, Object field) {


        if (field == null) {
            return null;
        }

        ClassMetaData cmd = cm.getClassMetaData(pc);
        FieldMetaData fmd = cmd.getFieldMetaData(fieldNumber);
        // Serialized fields are stored as they are, so no tracked wrapper is made.
        if (fmd.getSerialized())
            return null;

        String className = field.getClass().getName();
        // The class name must match exactly, so a subclass of Date is not copied here.
        if (className.equals("java.util.Date")) {
            TrackedDate tDate = new TrackedDate(((Date) field).getTime());
            tDate.jdoReplaceStateManager(getDelegee());
            this.trackedObjects[fieldNumber] = tDate;
            this.trackedCounter++;

        } else if (field instanceof Collection) {
            TrackedJavaCollection tjc = null;

            if (className.equals("java.util.ArrayList")) {
                // Each tracked type is created through the newInstance of its class metadata,
                // looked up by the tracked type's name.
                tjc = (TrackedJavaCollection) cm.getClassMetaData(GlobalMetaData.TRACKED_ARRAY_LIST_NAME).newInstance();

            } else if (className.equals("java.util.HashSet")) {
                tjc = (TrackedJavaCollection) cm.getClassMetaData(GlobalMetaData.TRACKED_HASH_SET_NAME).newInstance();

            } else if (className.equals("java.util.TreeSet")) {
                // The original set is passed to CollectionHelper.checkCollection before any copy
                // is made; the TreeMap branch does the same with checkMap.
                CollectionHelper.checkCollection((Collection) field, this.pm);
                tjc = (TrackedJavaCollection) cm.getClassMetaData(GlobalMetaData.TRACKED_TREE_SET_NAME).newInstance();

            } else if (className.equals("java.util.LinkedList")) {
                tjc = (TrackedJavaCollection) cm.getClassMetaData(GlobalMetaData.TRACKED_LINKED_LIST_NAME).newInstance();

            } else if (className.equals("java.util.Vector")) {
                tjc = (TrackedJavaCollection) cm.getClassMetaData(GlobalMetaData.TRACKED_VECTOR_NAME).newInstance();

            } else if (className.equals("java.util.Stack")) {
                tjc = (TrackedJavaCollection) cm.getClassMetaData(GlobalMetaData.TRACKED_STACK_NAME).newInstance();

            } else if (field instanceof LargeCollection) {

                // A LargeCollection gets the implementation registered for the Collection class
                // metadata.
                tjc = (TrackedJavaCollection) cm.getClassMetaData(Collection.class.getName()).getImplementator().newInstance();


            } else if (field instanceof TrackedCollection
                    && fmd.getStoredEmbedded()) {

                // we already have the tracked - just replace state manager
                ((TrackedCollection) field).jdoReplaceStateManager(getDelegee());
                // The existing object goes into the slot itself, so replaceFields writes back the
                // same instance.
                this.trackedObjects[fieldNumber] = field;
                this.trackedCounter++;

                // all items are now connected with the collection -> we can process embedded items
                if (cmd.slotIsItemsUserEmbedded(fieldNumber))
                    makeTrackedEmbeddedItems((ClassMetaData) fmd.getTypeMetaData(), ((Collection) field).iterator());

            }

            // a new tracked collection was created: fill it with the original items
            if (tjc != null) {
                // toArray copies the element references, so embedded items tracked below are the
                // same objects that now sit in the tracked copy. A collection of any other class
                // leaves tjc null and gets no replacement.
                tjc.tempSet(((Collection) field).toArray());
                tjc.jdoReplaceStateManager(getDelegee());
                this.trackedObjects[fieldNumber] = tjc;
                this.trackedCounter++;

                if (cmd.slotIsItemsUserEmbedded(fieldNumber))
                    makeTrackedEmbeddedItems((ClassMetaData) fmd.getTypeMetaData(), ((Collection) field).iterator());
            }

        } else if (field instanceof Properties) {
            TrackedJavaProperties tjp = null;

            // Only an exact Properties instance is wrapped; a subclass gets no replacement.
            if (className.equals("java.util.Properties")) {
                tjp = (TrackedJavaProperties) cm.getClassMetaData(GlobalMetaData.TRACKED_PROPERTIES_NAME).newInstance();

            }

            if (tjp != null) {
                tjp.putAll((Map) field);
                tjp.jdoReplaceStateManager(getDelegee());
                this.trackedObjects[fieldNumber] = tjp;
                this.trackedCounter++;

                // Keys and then values are made tracked only when their type is embedded and not
                // built in.
                TypeMetaData tmd = this.cm.getKeyTypeForField(fmd);
                if (tmd.getEmbedded()) {
                    if (!tmd.isBuiltIn())
                        makeTrackedEmbeddedItems((ClassMetaData) tmd, ((Map) field).keySet().iterator());
                }

                tmd = this.cm.getValueTypeForField(fmd);
                if (tmd.getEmbedded()) {
                    if (!tmd.isBuiltIn())
                        makeTrackedEmbeddedItems((ClassMetaData) tmd, ((Map) field).values().iterator());
                }

            }
        } else if (field instanceof BitSet) {
            TrackedJavaBitSet tbs = null;

            if (className.equals("java.util.BitSet")) {
                tbs = (TrackedJavaBitSet) cm.getClassMetaData(GlobalMetaData.TRACKED_BITSET_NAME).newInstance();

            }

            if (tbs != null) {
                // size() is the number of bits allocated, so copying indices 0 to size()-1 carries
                // over every set bit.
                for (int i = 0; i < ((BitSet) field).size(); i++) {
                    tbs.set(i, ((BitSet) field).get(i));
                }

                tbs.jdoReplaceStateManager(getDelegee());
                this.trackedObjects[fieldNumber] = tbs;
                this.trackedCounter++;

                TypeMetaData tmd = this.cm.getKeyTypeForField(fmd);
                if (tmd.getEmbedded()) {
                    if (!tmd.isBuiltIn())
                        makeTrackedEmbeddedItems((ClassMetaData) tmd, ((Map) field).keySet().iterator());
                }

                tmd = this.cm.getValueTypeForField(fmd);
                if (tmd.getEmbedded()) {
                    if (!tmd.isBuiltIn())
                        makeTrackedEmbeddedItems((ClassMetaData) tmd, ((Map) field).values().iterator());
                }

            }

        } else if (field instanceof Map) {
            TrackedJavaMap tjm = null;
            // Only these three exact map classes are wrapped; any other Map class leaves tjm null
            // and keeps its original value.
            if (className.equals("java.util.HashMap")) {
                tjm = (TrackedJavaMap) cm.getClassMetaData(GlobalMetaData.TRACKED_HASH_MAP_NAME).newInstance();

            } else if (className.equals("java.util.TreeMap")) {
                CollectionHelper.checkMap((Map) field, this.pm);
                tjm = (TrackedJavaMap) cm.getClassMetaData(GlobalMetaData.TRACKED_TREE_MAP_NAME).newInstance();

            } else if (className.equals("java.util.Hashtable")) {
                tjm = (TrackedJavaMap) cm.getClassMetaData(GlobalMetaData.TRACKED_HASHTABLE_NAME).newInstance();
            }

            if (tjm != null) {
                // putAll copies every entry into the tracked map before it is bound to the state
                // manager.
                tjm.putAll((Map) field);
                tjm.jdoReplaceStateManager(getDelegee());
                this.trackedObjects[fieldNumber] = tjm;
                this.trackedCounter++;

                TypeMetaData tmd = this.cm.getKeyTypeForField(fmd);
                if (tmd.getEmbedded()) {
                    if (!tmd.isBuiltIn())
                        makeTrackedEmbeddedItems((ClassMetaData) tmd, ((Map) field).keySet().iterator());
                }

                tmd = this.cm.getValueTypeForField(fmd);
                if (tmd.getEmbedded()) {
                    if (!tmd.isBuiltIn())
                        makeTrackedEmbeddedItems((ClassMetaData) tmd, ((Map) field).values().iterator());
                }

            }

        } else if (fmd.getStoredEmbedded()) {

            // An embedded persistence-capable value is made tracked in place, using its own slot
            // numbers. The same object stays in the field, so no slot is recorded for it.
            if (fmd.getTypeMetaData() instanceof ClassMetaData) {

                ClassMetaData embeddedCmd = cm.getClassMetaDataForField(fmd);
                int embeddedSlots[] = cm.getSlotNums(embeddedCmd);

                // A fresh instance is needed because makeTracked rebuilds trackedObjects, which
                // would wipe out this instance's pending replacements.
                MakeTrackedStateManager tsm = new MakeTrackedStateManager();
                PersistenceCapable embeddedPc = (PersistenceCapable) field;
                tsm.makeTracked(embeddedPc, this.getDelegee(),
                        embeddedSlots);

                // The nested fields are tracked first, and only then are the embedded object's
                // flags and state manager replaced.
                embeddedPc.jdoReplaceFlags();
                embeddedPc.jdoReplaceStateManager(getDelegee());
                return field;
            }
        } else {
            // blob-backed types get bound to the owning state manager; a blob read from an empty
            // member has no implementation
            if (fmd.getTypeMetaData().getId() == 12 || fmd.getTypeMetaData().getId() == 26) {
                LocalStateManager lsm = (LocalStateManager) this.getDelegee();
                LocalBlob blob = this.bindingSupport().getBlobImp(field);
                if (blob != null)
                    blob.assign(lsm, false);
            }
        }

        // Null return in every path except the embedded-object branch; the result matters only
        // through trackedObjects.
        return null;
    }


    /**
     * One helper instance serves every item, since each makeTracked call resets its scratch state.
     * A null element stops the whole pass with a runtime exception.
     */
    private void makeTrackedEmbeddedItems(ClassMetaData cmd, Iterator iter) {
        MakeTrackedStateManager msm = new MakeTrackedStateManager();
        while (iter.hasNext()) {
            PersistenceCapable embeddedPc = (PersistenceCapable) iter.next();
            if (embeddedPc == null)
                throw bindingSupport().runtime("attempt to write embedded element that is null").Throw();

            // Slot numbers come from the element class metadata, so every item is treated as that
            // class.
            int slotNums[] = cm.getSlotNums(cmd);

            msm.makeTracked(embeddedPc, getDelegee(), slotNums);
            embeddedPc.jdoReplaceStateManager(getDelegee());
            embeddedPc.jdoReplaceFlags();
        }
    }

    /**
     * Primitive and String values need no tracked wrapper, so this callback and the others below
     * it do nothing.
     */
    public void providedBooleanField(PersistenceCapable pc,
                                     int fieldNumber,
                                     boolean field) {
    }

    public void providedCharField(PersistenceCapable pc,
                                  int fieldNumber,
                                  char field) {
    }

    public void providedByteField(PersistenceCapable pc,
                                  int fieldNumber,
                                  byte field) {
    }

    public void providedShortField(PersistenceCapable pc,
                                   int fieldNumber,
                                   short field) {
    }

    public void providedIntField(PersistenceCapable pc,
                                 int fieldNumber,
                                 int field) {
    }

    public void providedLongField(PersistenceCapable pc,
                                  int fieldNumber,
                                  long field) {
    }

    public void providedFloatField(PersistenceCapable pc,
                                   int fieldNumber,
                                   float field) {
    }

    public void providedDoubleField(PersistenceCapable pc,
                                    int fieldNumber,
                                    double field) {
    }

    public void providedStringField(PersistenceCapable pc,
                                    int fieldNumber,
                                    String field) {
    }


    /**
     * Called only for the numbers in trackedFieldNumbers, so the slot read here always holds a
     * replacement.
     */
    public Object replacingObjectField(PersistenceCapable pc,
                                       int fieldNumber) {
        return this.trackedObjects[fieldNumber];
    }


}
