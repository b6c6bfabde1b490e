package com.midaza.rt.db;

import com.midaza.product.Product;
import com.midaza.rt.db.tracked.TrackedDate;
import com.midaza.rt.db.tracked.TrackedJavaCollection;
import com.midaza.rt.db.tracked.TrackedJavaMap;
import com.midaza.rt.metadata.ArrayMetaData;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.TypeMetaData;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 *  Contains the copy of persistent data and methods to handle copying
 */
public class Copy extends AbstractSnapshot {

    /** Reference of the copied instance. Only set when the Copy is built
     *  from a LocalStateManager, otherwise null.
     */
    private Referencable ref;
    /** Contains any LocalBlob objects in this Copy. This is used during
     *  disposal time to free the local blob memory.
     */
    private Collection blobs;

    /**
     * This constructor sets neither ref nor blobs, so both stay null; getRef and the _pt_get
     * methods then have no reference to read.
     */
    public Copy(LocalStateManager parent, Object objectCopy[]) {
        super(parent, objectCopy);
    }

    /**
     *  Construct a new in-memory Copy of the persistence capable object
     *  passed by the LocalStateManager.
     */
    public Copy(LocalStateManager lsm) {
        // The protected constructor clears ref, so the reference is assigned only after delegating
        // to it.
        this(lsm,
             lsm.getPersistenceCapable(),
             lsm.getLocalPersistenceManager().getClassMetaData(lsm));

        // Only this constructor sets ref; copies built any other way keep it null.
        ref = new LookupReference(lsm.getRef());
    }


    /**
     *  Construct the copy (protected). Provide fields of
     *  persistent instance to the copy
     */
    protected Copy(LocalStateManager lsm, PersistenceCapable pc,
                   ClassMetaData cmd) {
        super(cmd.getNumberOfFields());
        myClassMetaData = cmd;
        // writeBlob adds each duplicated blob to this list, so it must exist before provideFields
        // writes any field.
        this.blobs = new ArrayList();

        ClassManager cman = lsm.getLocalPersistenceManager().getClassManager();
        // Fields are captured by the slot numbers the class manager maps to this class metadata.
        provideFields(pc, lsm, cman.getSlotNums(myClassMetaData));
        ref = null;
    }


    /**
     * Frees every LocalBlob that writeBlob or writeBlobArray registered. Blobs made by readBlob
     * are not in the list.
     */
    public void dispose() {
        if (blobs == null)
            return;
        for (Iterator i = blobs.iterator(); i.hasNext();) {
            LocalBlob b = (LocalBlob) i.next();
            b.dispose();
        }
    }



    ///////////////////////////////////////////
    // Convert utilities
    ///////////////////////////////////////////


    protected Object object2ref(PersistenceCapable pc) {
        // Non-embedded persistent objects are held by their JDO object id, not by the instance.
        return JDOHelper.getObjectId(pc);
    }


    /**
     *  Read a basic type array (field slot i).
     *  Need to check for null or empty array
     */
    protected final Object readBasicTypeArray(Object arr, int type) {
        // A null array comes back as null or as an empty array of the slot type, depending on the
        // product's nullArraysAsNull setting.
        if (arr == null) {
            if (Product.get().nullArraysAsNull())
                return null;
            else
                return createEmptyArray(type);
        } else {
            return cloneArray(arr, type);
        }

    }


    /** Creates a new SCOCopy instance. SCORestorable objects implement
     *  a means for capturing object state as well as having methods for
     *  restoring this state. This is basically next level of embedded
     *  Copy for sub-objects that used only within the scope of the concrete
     *  Copy.
     */
    protected SCORestorable createSCOSnapshot(PersistenceCapable child,
            ClassMetaData cmd) {
        return new SCOCopy(getLocalStateManager(), child, cmd);
    }

    /**
     * The cast only holds for snapshots made by createSCOSnapshot here. The delegee is handed over
     * before restoreContent runs.
     */
    protected Object restoreSCOSnapshot(SCORestorable scor) {
        SCOCopy snapshot = (SCOCopy) scor;

        // provide delegee here
        snapshot.setDelegee( getDelegee() );
        return scor.restoreContent();
    }

    private Object createEmptyArray(int type) {
        LocalPersistenceManager lpm = getLocalPersistenceManager();
        Object empty = ArrayMetaData.createArrayOfBasicType(type);
        // A type with no basic array form fails here instead of returning null.
        if (empty == null) {
            throw lpm.bindingSupport().runtime("ActiveCache: Unrecognized array slot type: " + type).Throw();
        }
        return empty;
    }

    /**
     *  For this kind of cache, object arrays must be managed carefully, as they
     *  are being copied. They may be JDO objects (where we store a ref) or arrays
     *  of BigDecimal,BigInteger,Clob,Blob (where we store a deep copy of those
     *  values).
     *  This method will set up the array copying process.
     */
    protected Object readObjectArray(Object arr, int slot) {
        // A null array follows the same nullArraysAsNull rule as basic arrays. The empty array is
        // built from the item class in the field metadata.
        if (arr == null) // null array, create new one
        {
            if (Product.get().nullArraysAsNull())
                return null;

            ArrayMetaData amd = (ArrayMetaData)myClassMetaData.getFieldMetaData(slot).getTypeMetaData();
            ClassMetaData cmd = (ClassMetaData)amd.getItemType();
            LocalPersistenceManager lpm = getLocalPersistenceManager();
            return lpm.newArray(cmd, 0);
        }
        else {
            // arr is the CollectionHelper that writeObjectArray built. The result takes back its
            // component class, so a stored Foo[3] is read as a Foo[3].
            CollectionHelper ch = (CollectionHelper) arr;
            Object[] tmpArr3 = ch.references;
            Object[] tmpArr4 = (Object[])Array.newInstance(ch.userclass, tmpArr3.length);
            LocalPersistenceManager lpm = getLocalPersistenceManager();
            for (int i = 0; i < tmpArr4.length; i++) {
                // Object ids are resolved through the persistence manager, embedded snapshots are
                // restored, and anything else goes through readBuiltInType.
                if (tmpArr3[i] != null && tmpArr3[i] instanceof Referencable) {
                    tmpArr4[i] = (tmpArr3[i] == null) ? null :
                                 lpm.getObject((Referencable) tmpArr3[i]);
                } else if (tmpArr3[i] != null && tmpArr3[i] instanceof SCORestorable) {
                    tmpArr4[i] = restoreSCOSnapshot((SCORestorable) tmpArr3[i]);
                } else {
                    tmpArr4[i] = readBuiltInType(tmpArr3[i]);
                }
            }
            return tmpArr4;
        }
    }


    /**
     * Records the component type and one stored element per array index, so readObjectArray can
     * rebuild an array of the same class and length.
     */
    protected Object writeObjectArray(Object arr, int slot) {
        Object[] arr2 = (Object[]) arr;
        CollectionHelper ch = new CollectionHelper();
        ch.userclass = arr2.getClass().getComponentType();
        Object[] tmpArr = new Object[arr2.length];
        ch.references = tmpArr;

        ///////////////////////////////////////////////////
        // Figure out if elements are embedded or not
        ///////////////////////////////////////////////////
        if( myClassMetaData.slotIsItemsUserEmbedded(slot) ){
            // Création d'une SCOCopy
            ClassMetaData cmd =
                                myClassMetaData.getFieldMetaData(slot).getTypeMetaData().getInnerType().asClassMetaData();
            // With user-embedded items, persistent elements become SCO snapshots. Other elements,
            // null included, are stored unchanged.
            for (int i = 0; i < tmpArr.length; i++) {
                if( arr2[i] instanceof PersistenceCapable )
                    tmpArr[i] = createSCOSnapshot((PersistenceCapable)arr2[i], cmd);
                else
                    tmpArr[i] = arr2[i];
            }
        }
        else {
            // Without embedding, persistent elements are stored as object ids. Dates and blobs are
            // copied by writeBuiltInType.
            for (int i = 0; i < tmpArr.length; i++) {
                // Could also be a BigInteger or other object representable
                // in the database such as a Date or BLOB
                if( arr2[i] instanceof PersistenceCapable)
                    tmpArr[i] = (arr2[i] == null) ? null : object2ref((PersistenceCapable) arr2[i]);
                else
                    tmpArr[i] = writeBuiltInType(arr2[i]);
            }
        }

        return ch;
    }





    /**
     * Reads an array of dates, cloning each element.
     * @param o The array of dates, may be null
     */
    protected Object readDates(Object o, boolean isArray) {
        // Unlike writeDates, a null input can come back as an empty array when nullArraysAsNull is
        // off.
        if( o == null ){
            if( Product.get().nullArraysAsNull() )
                return null;
            else
                return createEmptyArray( 267 );
        }

        // The array is cloned and each element replaced through readDate, so the result shares
        // neither the array nor its dates with the input.
        Date date[] = ((Date[]) o).clone();
        for (int i = 0; i < date.length; i++)
            date[i] = (Date) readDate( date[i], true );
        return date;
    }

    /**
     * Writes an array of dates, cloning each element.
     * @param o The array of dates, may be null
     */
    protected Object writeDates(Object o, boolean isArray) {
        // A null array stays null whatever the nullArraysAsNull setting.
        if( o == null ){
            return null;
        }

        Date date[] = ((Date[]) o).clone();
        for (int i = 0; i < date.length; i++)
            date[i] = (Date) writeDate( date[i], true );
        return date;
    }

    protected Object readDate(Object d, boolean arrayElement) {
        if( d == null ){
            return null;
        }
        // The copy is handed out to the instance, so a tracked clone is rebound to the current
        // delegee.
        Date cp = makeCloneOfDate( (Date) d );
        // is date still a tracked date ?
        if( cp instanceof TrackedDate )
            ((TrackedDate)cp).jdoReplaceStateManager( getDelegee() );
        return cp;
    }


    protected Object writeDate(Object d, boolean arrayElement) {
        if( d == null )
            return null;
        return makeCloneOfDate( (Date) d );
    }



    /**
     * Keys and values go into two parallel arrays at the same index. readMap relies on that
     * pairing, and the order follows the map's entry iteration.
     */
    protected Object writeMap(Object v, int slot ) {
        /*
        To implement a map, we must look up the slot in the metadata to know how to
        handle each key and value.
        */
        FieldMetaData fmd = myClassMetaData.getFieldMetaData(slot);
        MapHelper h = new MapHelper();
        // java like user class
        h.userclass = v.getClass();
        ClassManager cman = getLocalPersistenceManager().getClassManager();
        TypeMetaData keyTMD = cman.getKeyTypeForField(fmd);
        TypeMetaData valueTMD = cman.getValueTypeForField(fmd);
        try {
            Map tj = (Map) v;
            // allocate a ref array to hold all the refs for elements
            Object[] tmp = new Object[tj.size()];
            Object[] values = new Object[tj.size()];
            Iterator itr = tj.entrySet().iterator();

            int cntr = 0;
            boolean keyIsEmbedded = keyTMD.getEmbedded();
            boolean valueIsEmbedded = valueTMD.getEmbedded();
            while (itr.hasNext()) {
                Map.Entry e = (Map.Entry) itr.next();
                Object key = e.getKey();
                Object val = e.getValue();

                // write the key
                if( key instanceof Date ) {
                    // Dates are tested first, so a Date key is always cloned, never wrapped.
                    tmp[cntr] = writeDate( (Date) key, true );
                } else if (key instanceof PersistenceCapable) {
                    // it is seen as a persistent-capable
                    if (keyIsEmbedded) {
                        // is it embedded
                        tmp[cntr] = createSCOSnapshot((PersistenceCapable) key,
                                                      (ClassMetaData) keyTMD);
                    } else {
                        tmp[cntr] = (key == null) ? null : object2ref((PersistenceCapable) key);
                    }
                } else if( (keyTMD.getId() & 0x80) != 0 ){
                    // Ids with the 0x80 bit set go to writeWrapper, which accepts only 130 to 138.
                    // A null key gets the zero value only when the field's null-key setting is not
                    // 0.
                    tmp[cntr] = writeWrapper(key, keyTMD.getId(), fmd.getNullKey() == 0);
                } else {
                    // save the object as it is
                    tmp[cntr] = writeBuiltInType( key );
                }


                if( val instanceof Date) {
                    // date
                    values[cntr] = writeDate((Date) val, true);
                } else if( val instanceof PersistenceCapable) {
                    if( valueIsEmbedded ) {
                        // create an SCOCopy
                        values[cntr] = createSCOSnapshot((PersistenceCapable) val,
                                                         (ClassMetaData) valueTMD);
                    } else {
                        values[cntr] = (val == null) ? null : object2ref((PersistenceCapable) val);
                    }
                }  else if( (valueTMD.getId() & 0x80) != 0 ){
                    // Same rule as keys, driven by the field's null-element setting.
                    values[cntr] = writeWrapper(val, valueTMD.getId(), fmd.getNullElement() == 0);
                }  else {
                    values[cntr] = writeBuiltInType( val );
                }

                cntr++;
            }

            h.keyRefs    =  tmp;
            h.valueRefs  =  values;

        } catch (ClassCastException ce) {
            throw getLocalPersistenceManager().bindingSupport().runtime("ActiveCache failure for Map: " + ce.getMessage(), ce).Throw();
        }
        return h;
    }

    /**
     * The class needs an accessible no-argument constructor. Reflection failures become runtime
     * exceptions of the binding.
     */
    private Object newInstanceForClass(Class cls) {
        try {
            Object o = cls.newInstance();
            return o;
        } catch (InstantiationException ie) {
            throw getLocalPersistenceManager().bindingSupport().runtime("ActiveCache failure: " + ie.getMessage(), ie).Throw();
        } catch (IllegalAccessException ie) {
            throw getLocalPersistenceManager().bindingSupport().runtime("ActiveCache failure: " + ie.getMessage(), ie).Throw();
        }
    }

    protected Object readMap(int i, Object oin) {
        ClassMetaData cmd = myClassMetaData;
        // A null map yields a new empty instance only for slots stored embedded; otherwise the
        // field reads as null.
        if( oin == null ){
            // by default return an empty Map
            if( cmd.slotIsStoredEmbedded( i ) ) {
                ClassMetaData embCls = (ClassMetaData)
                                       cmd.getFieldMetaData(i).getTypeMetaData();
                oin = embCls.newInstance();
                return oin;
            }

            return null;
        }
        LocalPersistenceManager lpm = getLocalPersistenceManager();
        MapHelper mh = (MapHelper) oin;
        // The stored class must be a TrackedJavaMap. Any other class fails with
        // ClassCastException.
        TrackedJavaMap map = (TrackedJavaMap) newInstanceForClass( mh.userclass );
        Object[] keys   = new Object[mh.keyRefs.length];
        // Both arrays are sized from keyRefs; writeMap always fills valueRefs to the same length.
        Object[] valueS = new Object[mh.keyRefs.length];
        // retrieve the keys and values
        int n = 0;
        for(; n < mh.keyRefs.length; n++ ){
            if( mh.keyRefs[n] instanceof Referencable ){
                keys[n] = (mh.keyRefs[n] == null) ? null : lpm.getObject((Referencable) mh.keyRefs[n]);
            } else if (mh.keyRefs[n] instanceof SCORestorable) {
                keys[n] = restoreSCOSnapshot( (SCORestorable) mh.keyRefs[n] );
            } else {
                keys[n] = readBuiltInType( mh.keyRefs[n] );
            }

            if( mh.valueRefs[n] instanceof Referencable ){
                valueS[n] = (mh.valueRefs[n] == null) ? null : lpm.getObject((Referencable) mh.valueRefs[n]);
            } else if (mh.valueRefs[n] instanceof SCORestorable) {
                valueS[n] = restoreSCOSnapshot( (SCORestorable) mh.valueRefs[n] );
            } else {
                valueS[n] = readBuiltInType( mh.valueRefs[n] );
            }
        }

        // The entries are loaded before the state manager is attached.
        map.tempSet(keys, valueS);
        map.jdoReplaceStateManager( getDelegee() );
        return map;
    }


    /**
     *  Handles objects that are not persistence capable:
     *  dates are cloned, blobs are duplicated, anything else
     *  is returned as it is.
     */
    protected Object writeBuiltInType(Object o) {
        // The same type tests as readBuiltInType, so values stored here come back through that
        // method.
        if( o instanceof Date ){
            return writeDate((Date) o,true);
        } else if( getLocalPersistenceManager().bindingSupport().isBlob(o) ) {
            return writeBlob(o);
        }
        return o;
    }

    // counterpart of writeBuiltInType for reading
    private Object readBuiltInType(Object o) {
        if( o instanceof Date ){
            return readDate(o,true);
        } else if( getLocalPersistenceManager().bindingSupport().isBlob(o) ) {
            return readBlob(o);
        }
        return o;
    }

    /**
     *  Write a collection for field i.
     *  Handles only Tracked objects and predefined collection instances (HashSet etc)
     */
    protected Object writeCollection(Object arg, int slot) {
        FieldMetaData fmd = myClassMetaData.getFieldMetaData(slot);
        // Is embedded ?
        if( !myClassMetaData.slotIsStoredEmbedded( slot ) ) {
            // field holding non embedded collection
            return writeObject( arg, slot );
        }
        TypeMetaData itemTypeM = getLocalPersistenceManager().
                                        getClassManager().getItemTypeForField(fmd);


        // get the collection helper for this field
        CollectionHelper collh = new CollectionHelper();

        // A tracked collection keeps its own class. Only with user-embedded items are its elements
        // copied one by one; otherwise it supplies its own wrapped form.
        if(arg instanceof com.midaza.rt.db.tracked.TrackedCollection) {

            // Store the class of the collection
            collh.userclass = arg.getClass();
            if( myClassMetaData.slotIsItemsUserEmbedded(slot) ){
                int cntr = 0;

                Collection coll = (Collection) arg;

                Object tmpArr[] = new Object[coll.size()];
                Iterator itr = coll.iterator();
                while(itr.hasNext()){
                    Object elem = itr.next();
                    if( elem instanceof PersistenceCapable){
                        PersistenceCapable pce = (PersistenceCapable) elem;
                        tmpArr[cntr++] = createSCOSnapshot(pce,
                                                           (ClassMetaData) itemTypeM);
                    } else if( (itemTypeM.getId()&0x80) != 0 ) {
                        tmpArr[cntr++] = writeWrapper(elem, itemTypeM.getId(), fmd.getNullElement() == 0);
                    } else {
                        tmpArr[cntr++] = writeBuiltInType( elem );
                    }
                }
                collh.references = tmpArr;
            } else {
                collh.wrapper = ((com.midaza.rt.db.tracked.TrackedCollection)arg).wrapCollection();
            }
        } else {
            // a non tracked collection.
            // Save the class of this collection
            collh.userclass = arg.getClass(); // keep the class of the collection

            // Anything that is not a Collection fails here; the class is already recorded above.
            if( !(arg instanceof Collection) ){
                throw getLocalPersistenceManager().bindingSupport().runtime("ActiveCache failure. Expected Collection type but found " +
                        arg.getClass().getName()).Throw();
            }
            Collection coll = (Collection) arg;

            // allocate a ref array to hold all the elements
            Object tmp[] = new Object[coll.size()];
            int cntr = 0;


            Iterator itr = coll.iterator();
            while(itr.hasNext()){
                Object elem = itr.next();

                if( elem instanceof Date ){
                    tmp[cntr++] = writeDate((Date) elem, true);
                } else if( elem instanceof PersistenceCapable){
                    PersistenceCapable pce = (PersistenceCapable) elem;
                    // A persistent element becomes a snapshot when items are user-embedded and an
                    // object id otherwise.
                    if(myClassMetaData.slotIsItemsUserEmbedded(slot)){
                        tmp[cntr++] = (elem == null) ? null : createSCOSnapshot(pce,
                                      (ClassMetaData) itemTypeM);
                    }  else {
                        tmp[cntr++] = (elem == null) ? null : object2ref(pce);
                    }

                } else if( (itemTypeM.getId()&0x80) != 0 ) {
                    tmp[cntr++] = writeWrapper(elem, itemTypeM.getId(), fmd.getNullElement() == 0);
                } else {
                    tmp[cntr++] = writeBuiltInType(elem);
                }
            }
            collh.references = tmp;

        }
        return collh;
    }

    /**
     *  Reconstitute a collection. We must handle an array of
     *  blob/clob and one of our objects as the possible inputs.
     */
    protected Object readCollection(int i, Object oin) {
        Object o = oin;
        FieldMetaData fmd = myClassMetaData.getFieldMetaData(i);
        ClassManager cman = getLocalPersistenceManager().getClassManager();
        // Is embedded ?
        if( !myClassMetaData.slotIsStoredEmbedded( i ) ) {
            // field holding non embedded collection
            return readObject(i, oin);
        }


        // A null embedded collection is read back as a new empty instance of the field's class,
        // never as null.
        if (o == null ) {
            // by default return an empty tracked collection
            ClassMetaData cmd = (ClassMetaData) fmd.getTypeMetaData();
            Object on = cmd.newInstance();
            return on;
        }

        CollectionHelper coll = (CollectionHelper) o;
        LocalPersistenceManager lpm = getLocalPersistenceManager();

        // A wrapper, when set, takes precedence over references. writeCollection fills only one of
        // the two.
        if(coll.wrapper != null){
            com.midaza.rt.db.tracked.TrackedCollection tc =
                    com.midaza.rt.db.tracked.TrackedCollection.unwrapCollection(
                                coll.userclass,
                               coll.wrapper,
                               lpm );

            tc.jdoReplaceStateManager( getDelegee() );
            return tc;
        }

        // elements may be references, SCO snapshots, dates or blobs
        Object[] tmpArr2 = new Object[coll.references.length];
        for (int j = 0; j < tmpArr2.length; j++) {
            if( coll.references[j] instanceof Referencable ){
                tmpArr2[j] = coll.references[j] == null ?  null : lpm.getObject((Referencable) coll.references[j]);
            } else if(coll.references[j] instanceof SCORestorable){
                tmpArr2[j] = restoreSCOSnapshot((SCORestorable) coll.references[j]);
            } else {
                tmpArr2[j] = readBuiltInType( coll.references[j] );
            }
        }

        // we check if it s a tracked java collection or not
        Object newCollection = newInstanceForClass(coll.userclass);
        // A TrackedJavaCollection takes the elements through tempSet. Other tracked collections
        // get them through add, with the state manager attached only after every element is in.
        if( newCollection instanceof TrackedJavaCollection ){
            // add value to the tracked collection as a new original values
            TrackedJavaCollection tjc = (TrackedJavaCollection) newCollection;
            tjc.tempSet( tmpArr2 );
            tjc.jdoReplaceStateManager( getDelegee() );
            return tjc;
        } else if( newCollection instanceof com.midaza.rt.db.tracked.TrackedCollection ){
            // add value to the tracked collection with a changed notification
            com.midaza.rt.db.tracked.TrackedCollection tc = (com.midaza.rt.db.tracked.TrackedCollection) newCollection;
            // add value to new collection
            for( int u = 0; u< tmpArr2.length; u++ )
                tc.add( tmpArr2[u] );
            tc.jdoReplaceStateManager( getDelegee() );
            return tc;
        } else {
            // a non tracked collection keeps its plain class
            Collection plain = (Collection) newCollection;
            for( int u = 0; u< tmpArr2.length; u++ )
                plain.add( tmpArr2[u] );
            return plain;
        }
    }

    /**
     * Write a Blob to the copy. To write a Blob, we must copy its contents into
     * a new LocalBlob instance which will hold this copy of the Blob.
     */
    protected Object writeBlob(Object param) {
        // The duplicate is registered so dispose() can free its memory. A null result is not
        // registered.
        Object ret = duplicateBlob( param, false );

        // Keep the new LocalBlob so that dispose() can free its memory.
        if( ret != null ){
            LocalBlob blob = getLocalPersistenceManager().bindingSupport().getBlobImp(ret);
            blobs.add( blob );
        }

        return ret;
    }


    protected Object readBlob(Object o) {
        // Read duplicates are not added to blobs, so dispose() never frees them.
        return duplicateBlob( o, true );
    }

    protected Object writeBlobArray(Object param[]) {
        Object[] ret =  duplicateBlobArray( param, false );
        // Nothing is registered when duplication returns null.
        if( ret != null ){
            for (int i = 0; i < ret.length; i++) {
                LocalBlob blob = getLocalPersistenceManager().bindingSupport().getBlobImp(ret[i]);
                blobs.add( blob );
            }
        }

        return ret;
    }

    protected Object readBlobArray(Object param) {
        return duplicateBlobArray( (Object[]) param, true /* is a read op */);
    }



    /**
     * A null val becomes a zero value of the wrapper type only when primitive is false; otherwise
     * null is returned. For example, type 132 with null and false gives Integer 0. A non-null
     * value of another class throws ClassCastException.
     */
    protected Object writeWrapper(Object val, int type, boolean primitive) {
        int dtype = type;
        switch (dtype) {
        case 130:
            if (val == null && !primitive) {
                return new Byte((byte) 0);  // crée un byte de zéro
            } else {
                return (Byte) val; // autrement n'altère pas
            }
        case 133:
            if (val == null && !primitive) {
                return new Short((short) 0);
            } else {
               return (Short) val;
            }

        case 132:
           if (val == null && !primitive) {
                return new Integer(0);
            } else {
               return (Integer) val;
            }
        case 134:
            if (val == null && !primitive) {
                return new Long(0);
            } else {
               return (Long) val;
            }

        case 136:
            if (val == null && !primitive) {
                return new Float(0);
            } else {
               return (Float) val;
            }
        case 137:
            if (val == null && !primitive) {
                return new Double(0);
            } else {
                return (Double) val;
            }

        case 138:
            if (val == null && !primitive) {
                return new Boolean(false);
            } else {
               return (Boolean) val;
            }
        case 131:
            if (val == null && !primitive) {
                return new Character((char)0);
            } else {
               return (Character) val;
            }

        // Type ids other than 130 to 138 are an internal error.
        default:
            throw getLocalPersistenceManager().bindingSupport().internal("Illegal typeId " + type + " for writeWrapper!", null).Throw();
        }
    }

    public final Referencable getRef() {
        return ref;
    }

    /**
     * Copy this snapshot's fields into the LocalStateManager.
     */
    public synchronized void copyInto(LocalStateManager lsm) {
        // Values go into the state manager's instance, using the slot numbers mapped to this
        // copy's class metadata.
        PersistenceCapable pc = lsm.getPersistenceCapable();

        ClassManager cman = lsm.getLocalPersistenceManager().getClassManager();

        replaceFields(pc, lsm, cman.getSlotNums(myClassMetaData));
    }


    // values of the reference held by this copy

    public int _pt_getLVal() {
        // Needs ref, which only the LocalStateManager constructor sets.
        return ref._pt_getLVal();
    }

    public int _pt_getHVal() {
        return ref._pt_getHVal();
    }


    // Helper classes...
    static final class MapHelper {
        /**
         * keyRefs and valueRefs always have the same length, and index n of each holds one entry.
         */
        Object[] keyRefs;
        Object[]   valueRefs;
        Class userclass;
    }

    static final class CollectionHelper {
        /**
         * Either references or wrapper is filled, and readCollection checks wrapper first.
         */
        Object[] references;
        Class userclass;
        Object wrapper;
    }
}
