/*
 * Walks the reference-typed fields of a persistent object and hands each referenced object to the
 * subclass's visitObject(Object, boolean). start records the class metadata and requests the
 * reference slots. providedObjectField then handles each slot value, so start must run first.
 * Serialized fields are traversed through a discarding object stream, and collections, maps and
 * arrays are opened up element by element. Single references are visited directly. Listed type ids
 * are ignored, and an unknown id raises a runtime error.
 */
package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

public abstract class VisitorStateManager extends DummyStateManager {

    public VisitorStateManager(LocalPersistenceManager pm) {
        super(pm);
    }
    
    private ClassMetaData myClassMetaData;
    
    protected final ClassMetaData getCurrentClassMetaData() {
        return myClassMetaData;
    }
    
    /**
     * With no reference slots nothing is requested, and the method returns before recording cmd.
     */
    public void start(LocalStateManager lsm, PersistenceCapable pc,
            ClassMetaData cmd) {
        // if no ref types, then don't bother retrieving pc
        int[] slots = cmd.getRefSlotNums();
        if(slots.length <= 0)
            return;
        
        myClassMetaData = cmd;
        // make sure fields are fetched
        provideFields(pc, lsm, slots);
    }
    
    @Override
    public final void providedObjectField(PersistenceCapable pc,
            int slotNum, Object slotval) {
        // A null reference has nothing to visit, so its type is never checked.
        if(slotval == null) // skip if null
            return;
            
        FieldMetaData fmd = myClassMetaData.getFieldMetaData(slotNum);
        // The serialized check comes before the type switch, so a serialized field is always
        // traversed through the stream whatever its type id.
        if(fmd.getSerialized()) {
            visitSerialized(fmd, slotval);
            return;
        }
        int slotType = fmd.getTypeMetaData().getId();            
        // Ids in this first group need no traversal. 17 is treated as a Collection and 257 as an
        // array, each using the slot's user-embedded flag. 22 is treated as a Map with separate
        // key and value embedding, and 1 as a single reference.
        switch (slotType) {
            case 11:
            case 12:
            case 19:
            case 20:
            case 21:
            case 24:
            case 25:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 136:
            case 137:
            case 138:
            case 258:
            case 259:
            case 260:
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
            case 266:
            case 267:
            case 268:
            case 275:
            case 276:
            case 277:
            case 280:
            case 281:
                // noop
                break;
            case 17:
                visitCollection(fmd, (Collection)slotval, myClassMetaData.slotIsItemsUserEmbedded(slotNum));
                break;
            case 257:
                visitObjects(fmd, slotval, myClassMetaData.slotIsItemsUserEmbedded(slotNum));
                break;
            case 22:
                visitMap(fmd, (Map)slotval, fmd.getKeysEmbedded(), fmd.getValuesEmbedded());
                break;
            case 1:
                visitObject(fmd, slotval);
                break;
            default:
                throw getLocalPersistenceManager().bindingSupport().runtime("unrecognized slot type " + slotType + " for field #" + slotNum + ", '" + fmd.getName() + "', in class " + pc.getClass().getName()).Throw();
        }
    }
    
    protected void visitSerialized(FieldMetaData fmd, Object slotVal) {
        visitSerialized(slotVal);
    }

    protected void visitSerialized(Object slotVal) {
        try {
            // Writing the value makes the stream call back visitObject for each PersistenceCapable
            // it meets. Any IOException becomes a runtime error.
            ObjectOutputStream oos = new VisitorStream(this);
            oos.writeObject(slotVal);
            oos.close();
            
        } catch (IOException e) {
            throw getLocalPersistenceManager().bindingSupport().runtime("Internal error: unable to traverse serialized object; " + e.getMessage()).Throw();
        }
    }

    protected void visitObjects(FieldMetaData fmd, Object slotVal, boolean usermode) {
        visitObjects(slotVal, fmd.getStoredEmbedded(), usermode);
    }
    
    /**
     * Expects an Object array and visits every element, nulls included, with the given user mode.
     */
    protected void visitObjects(Object slotVal, boolean databaseMode, boolean usermode) {
        if(slotVal != null) { // otherwise, nothing to visit.
            Object[] objs = (Object[])slotVal;
            for(int i = 0; i < objs.length; i++) {
                visitObject(objs[i], usermode);
            }
        }
    }

    protected void visitMap(FieldMetaData fmd, Map map, boolean keysEmbedded, boolean valuesEmbedded) {
        if(map != null) { // otherwise, nothing to visit.
            // Keys and values are visited as two separate collections, each with its own embedded
            // flag.
            visitCollection(fmd, map.keySet(), keysEmbedded);
            visitCollection(fmd, map.values(), valuesEmbedded);
        }
    }

    protected void visitCollection(FieldMetaData fmd, Collection col, boolean usermode) {
        visitCollection(col, fmd.getStoredEmbedded(), usermode);
    }
    
    protected void visitCollection(Collection col, boolean databaseMode, boolean usermode) {
        // In database mode only PersistenceCapable elements are visited, one by one, and other
        // elements are skipped. Otherwise the collection itself goes to visitObject as one object.
        if(databaseMode) {
            for (Object object : col) {
                if (object instanceof PersistenceCapable) {
                    PersistenceCapable pc = (PersistenceCapable)object;
                    visitObject(pc, usermode);
                }
            }
        } else {
            // when not database mode,
            // visit the collection itself as a whole.
            visitObject(col, usermode);
        }
    }
    
    public void visitObject(FieldMetaData fmd, Object obj) {
        // The field's stored-embedded flag becomes the user-mode argument. A null fmd gives false.
        visitObject(obj, fmd == null ? false : fmd.getStoredEmbedded());
    }
        
    /**
     * A persistent object is only read. A non-persistent one is made persistent through its state
     * manager if one exists, or directly otherwise. If toMakePersistent is false, a non-persistent
     * object is left untouched.
     */
    protected void assertNonHollowAndPersistant(PersistenceCapable pc, boolean toMakePersistent) {
        LocalPersistenceManager pm = getLocalPersistenceManager();
        LocalStateManager lsm = pm.getLocalStateManager(pc);
        if (lsm != null && lsm.isPersistent(pc)) {
            // read only
            pm.read(lsm);
        } else if(toMakePersistent && lsm != null) {
            // make persistent lsm
            pm.makePersistent(lsm, false);
        } else if(toMakePersistent){
            // make persistent pc
            pm.makePersistent(pc);
        }
    }

    public abstract void visitObject(Object obj, boolean usermode);
}
