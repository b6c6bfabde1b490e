/*
 * Fills the fields of one persistent class from a native accessor handle. open prepares that
 * accessor once, registering each field in the slot order given by the class manager, and the
 * replacing and read methods then each pull one value through an ObjectReaderMethods call on the
 * handle. Stored embedded user objects get their own POETEmbeddedObjectReader, which is prepared
 * alongside the parent and consumed in turn by _readEmbeddedObject until the next open resets the
 * walk. Collection fields are dispatched through a static table of CollectionReader instances
 * indexed by base type id; these box or parse the arrays read from the handle into a
 * POETBaseCollection. Native failures caught as LibraryRuntimeException are converted into the
 * binding's exceptions through ExceptionConverter.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.AbstractBlob;
import com.midaza.jdo.Blob;
import com.midaza.jdo.Date;
import com.midaza.jdo.Time;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.ObjectReaderMethods;
import com.midaza.rt.db.LocalBlob;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.ObjectReader;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.SerializedPersistentExceptionHandler;
import com.midaza.rt.db.SerializedPersistentInputStream;
import com.midaza.rt.db.tracked.TrackedDate;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.TypeMetaData;
import com.midaza.tools.schema.BaseTypeId;
import com.bralevo.core.common.CommonTypeCast;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

/**
 * prepareMember, prepareEmbeddedMember and endPrepare all pass this.hdl to the natives, and setHdl
 * is the only writer of that field. The handle must therefore be set, either in the subclass's
 * beginPrepare or before the first open, for preparation to address a real accessor.
 */
public abstract class AbstractObjectReader extends ObjectReader {

    protected static final String spaceName = "ODMG30";

    /**
     * An array of CollectionReader instances indexed by base type id.
     */
    private static final CollectionReader[] collectionReader =
            new CollectionReader[52];

    /**
     * Native handle for the ObjectReader.
     */
    private long hdl;
    /**
     * readReference fills and returns this same instance on every call. A caller must finish with
     * one reference before the next readReference on this reader reuses the object.
     */
    private NativeReference reusableRef = new NativeReference();
    /**
     * Set once the native accessor and all its members have been prepared.
     */
    private volatile boolean accessorPrepared;

    // extended base types as returned by POET
    private static final int ID_BIG_INTEGER = 47;
    /**
     * These ids are used directly as indexes into collectionReader, which has 52 entries, so each
     * must stay below 52.
     */
    private static final int ID_BIG_DECIMAL = 48;
    private static final int ID_LOCALE = 49;
    private static final int ID_DECIMAL = 50;

    /**
     * List of POETEmbeddedObjectReader instaces for embedded field slots in
     * the schema.
     */
    private List embeddedSlotObjectReaders = new ArrayList();

    /**
     * Iterator used by _readEmbeddedObject() to iterate through the list of
     * embeddedSlotObjectReaders.
     */
    private Iterator embeddedSlotORIterator;

    /**
     * Initialize an object reader for use. The native accessor is prepared
     * only once.
     */
    public void open(LocalStateManager sm, boolean isContinueFully) {
        // initializeMemberAccessors hands getDelegee() to every embedded reader it creates.
        // Setting the delegate after preparation would give those readers the previous state
        // manager, or null.
        setDelegee(sm); // Must set the state manager first.
        // The native accessor is prepared once per reader. The second check inside the lock on the
        // transaction's sync object keeps two callers from both preparing it, and the flag is set
        // only after preparation has finished. hdl stays 0 until setHdl is called.
        if (!accessorPrepared) {
            synchronized (getTxn().getSyncObject()) {
                if (!accessorPrepared) {
                    // If a subclass has already supplied a handle through setHdl,
                    // initializeAccessor is skipped. The flag is still set, so later opens never
                    // try to prepare again.
                    if (hdl == 0) {
                        initializeAccessor();
                    }
                    accessorPrepared = true;
                }
            }
        }
        // Done on every open so that the first _readEmbeddedObject for this object starts at the
        // first embedded slot rather than continuing the previous object's walk.
        resetSlotIterator();
    }

    /**
     * Undo the the work done in open.
     */
    public void close() {
        // this sets the delegate to null
        setDelegee(null);
    }

    /**
     * Reset the internal iterator over embeddedSlotObjectReaders so that the
     * next call to _readEmbeddedObject() starts with the first reader.
     */
    protected final void resetSlotIterator() {
        // A null iterator tells _readEmbeddedObject to create a fresh one from
        // embeddedSlotObjectReaders on its next call.
        embeddedSlotORIterator = null;
    }

    /**
     * The metadata passed here becomes myClassMetaData in the superclass, which getClassMetaData
     * returns and which drives both preparation and the slot-dependent reads.
     */
    protected AbstractObjectReader(ClassMetaData cmd) {
        super(cmd);
    }

    /**
     * The order matters: beginPrepare first, then one prepare call per field, then endPrepare.
     * Embedded readers run this same method on themselves, so nested embedded members are fully
     * prepared before their handle is registered with the parent.
     */
    protected void initializeAccessor() {
        int fieldCount = getClassMetaData().getNumberOfFields();
        beginPrepare(getClassMetaData().getName(), fieldCount);
        initializeMemberAccessors();
        endPrepare();
    }

    /**
     * Position i in this loop prepares field slots[i], not field i. Embedded readers are appended
     * in that same order, so the k-th _readEmbeddedObject call gets the k-th stored embedded slot
     * in slot order.
     */
    private void initializeMemberAccessors() {
        int fieldCount = getClassMetaData().getNumberOfFields();

        POETClassManager cm = (POETClassManager)
                getLocalPersistenceManager().getClassManager();
        FieldMetaData fmd;
        TypeMetaData tmd;
        int slots[] = cm.getSlotNums(getClassMetaData());
        for (int i = 0; i < fieldCount; ++i) {
            // slots must hold at least fieldCount entries, or this throws
            // ArrayIndexOutOfBoundsException.
            fmd = getClassMetaData().getFieldMetaData(slots[i]);
            // Stored embedded user objects get their own embedded reader.
            if (fmd.getStoredEmbedded()
                    && !fmd.getTypeMetaData().isCollection()
                    && !fmd.getTypeMetaData().isBuiltIn()
                    && !fmd.getSerialized()) {
                // The embedded reader is created for the field's user class and fully prepared
                // before its handle is passed to prepareEmbeddedMember. It is added to the list in
                // slot order for _readEmbeddedObject.
                ClassMetaData userEO = cm.getClassMetaDataForField(fmd);
                POETEmbeddedObjectReader epir =
                        cm.makeEmbeddedReader(userEO);
                // The delegate is set before initializeAccessor because that call may create
                // deeper embedded readers, and these copy the delegate from this reader.
                epir.setDelegee(getDelegee());
                epir.initializeAccessor();
                embeddedSlotObjectReaders.add(epir);
                prepareEmbeddedMember(fmd.getName(), epir.getHdl());

                // Embedded slots skip the type id mapping below; their values are read only
                // through the embedded reader.
                continue;
            }

            tmd = fmd.getTypeMetaData();

            // Bit 0x80 of the type id marks a wrapper type, and it is tested against the original
            // id before any of the overrides below are applied.
            int id = tmd.getId();
            boolean wrapper = (id & 0x80) != 0;

            String className;
            // Serialized fields are prepared as id 18 whatever their declared type, matching
            // readSerialized, which fetches them through readBlob.
            if (fmd.getSerialized()) {
                id = 18;
            }
            // Only a wrapper field with a non-zero null value loses the 0x80 bit. For example,
            // 0x88 becomes 0x08, and it is then read through the superclass path that read*Wrapper
            // takes when getNullValue() is non-zero.
            if (wrapper && fmd.getNullValue() != 0) {
                id &= ~0x80;
            }
            // This test comes last, so an incremental field is prepared as 26 even when it is also
            // serialized or a wrapper.
            if (fmd.getIncremental()) {
                id = 26;
            }
            // For id 22, the member class is the map entry class that readMap also looks up; for
            // every other id, it is the field's item type.
            if (id == 22) {
                className = getLocalPersistenceManager().getClassManager()
                        .getMapEntryClassMetaData(fmd).getName();
            } else {
                className = fmd.getItemType().getName();
            }
            prepareMember(fmd.getName(), id, fmd.getSpecialFlags(), className);
        }
    }

    /**
     * Must be implemented by subclasses.
     */
    protected abstract void beginPrepare(String className, int fieldCount);

    /**
     * Prepare a member accessor. BigDecimal, BigInteger and Locale members
     * are stored as strings.
     * @param name The name of the field being prepared.
     */
    protected void prepareMember(String name, int tid, int flags,
            String className) {
        // BigDecimal, BigInteger and Locale members are registered under java.lang.String. Their
        // collection readers below get strings back and parse them, for example "12.50" into new
        // BigDecimal("12.50").
        if (BigDecimal.class.getName().equals(className)
                || BigInteger.class.getName().equals(className)
                || Locale.class.getName().equals(className)) {
            className = String.class.getName();
        }
        ObjectReaderMethods._prepareMember(name, tid, flags, className, this.hdl);
    }

    /**
     * Wraps a native failure with the owning class and field name. For a field address on class
     * Order, the message prefix is "In (<embedded>)Order.address ".
     */
    protected void prepareEmbeddedMember(String name, long accessor) {
        try {
            ObjectReaderMethods._prepareEmbeddedMember(name, this.hdl, accessor);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert("In (<embedded>)"
                    + this.myClassMetaData.getName() + "."
                    + name + " ", e,
                    bindingSupport()).Throw();
        }
    }

    /**
     * If this throws, the exception leaves open before accessorPrepared is set, so the flag stays
     * false.
     */
    protected void endPrepare() {
        try {
            ObjectReaderMethods._endPrepare(this.hdl);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e,
                    bindingSupport()).Throw();
        }
    }

    /**
     * The native writes into reusableRef's reference, and the shared instance is returned as the
     * result.
     */
    public Referencable readReference() {
        try
        {
            ObjectReaderMethods._readReference(reusableRef.getReference(),
                    this.hdl);
            return reusableRef;
        }
        catch (LibraryRuntimeException e)
        {
            throw ExceptionConverter.convert(e,
            		bindingSupport()).Throw();
        }
    }

    /**
     * Item types that are not user-embedded, or any serialized field, go through the typed
     * getCollection table. Its null-element flag is true exactly when the field's getNullElement()
     * is 0. User-embedded items come back as a collection of embedded objects named by the item
     * type from the class manager.
     */
    private Collection getCollectionForSlot(int slot, String itemTypeName) {
        POETClassManager cm = (POETClassManager)
                getLocalPersistenceManager().getClassManager();
        FieldMetaData fmd = getClassMetaData().getFieldMetaData(slot);
        TypeMetaData itmd = cm.getItemTypeForField(fmd);
        if (!getClassMetaData().slotIsItemsUserEmbedded(slot)
                || fmd.getSerialized()) {
            return getCollection(itemTypeName, fmd.getNullElement() == 0);
        } else {
            return getCollectionOfEmbedded(itmd.getName());
        }
    }

    //-------------------------------------------------------------------------
    // Implementing methods from ObjectReader
    //-------------------------------------------------------------------------
    public Object readArray(int arrayFieldNumber) {
        // A null item type name sends non-embedded arrays to collectionReader[0], the generic
        // object collection. The collection then builds the array itself.
        return getCollectionForSlot(arrayFieldNumber, null)
                .createArray(null);
    }

    /**
     * The replacing methods ignore both the object and the field number. Each takes the next value
     * from the native handle, so the caller's order of calls must match the prepared member order.
     */
    public byte replacingByteField(PersistenceCapable po, int fieldNumber){
        try {
            return ObjectReaderMethods._readByte(this.hdl);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public char replacingCharField(PersistenceCapable po, int fieldNumber){
        try {
            return ObjectReaderMethods._readChar(this.hdl);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public int replacingIntField(PersistenceCapable po, int fieldNumber){
        try {
            return ObjectReaderMethods._readInt(this.hdl);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    /**
     * The cast narrows the native result to 16 bits.
     */
    public short replacingShortField(PersistenceCapable po, int fieldNum){
        try {
            return (short) ObjectReaderMethods._readShort(this.hdl);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public boolean replacingBooleanField(PersistenceCapable po,
            int fieldNumber){
        try {
            return ObjectReaderMethods._readBoolean(this.hdl);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public long replacingLongField(PersistenceCapable po, int fieldNumber){
        try {
            return ObjectReaderMethods._readLong(this.hdl);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public String replacingStringField(PersistenceCapable po, int fieldNumber) {
        try {
            // Serialized fields were prepared as id 18, so their value comes from the blob path; a
            // deserialized object that is not a String fails the cast.
            if (myClassMetaData.getFieldMetaData(fieldNumber).getSerialized()) {
                return (String) readSerialized(fieldNumber);
            }
            return ObjectReaderMethods._readString(this.hdl);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public float replacingFloatField(PersistenceCapable po, int fieldNum) {
        try {
            return ObjectReaderMethods._readFloat(this.hdl);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public double replacingDoubleField(PersistenceCapable po,
            int fieldNum){
        try {
            return ObjectReaderMethods._readDouble(this.hdl);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    /**
     * The native fills six ints, which the converter turns into a TrackedDate. A null date is
     * returned without a state manager; otherwise the current delegate is attached through
     * jdoReplaceStateManager.
     */
    public Object readDate(int fieldNumber) {
        try {
            int[] dateVector = new int[6];
            ObjectReaderMethods._readDate(this.hdl, dateVector);
            TrackedDate date = TypeConverter.poetDateToDate(dateVector);
            if (date != null) {
                date.jdoReplaceStateManager(getDelegee());
            }
            return date;
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    protected Object readTimeSpan(int fieldNumber) {
        try {
            // The seven-int value is still read from the handle before the notImplemented
            // exception is thrown.
            int[] timeVector = new int[7];
            ObjectReaderMethods._readTimeSpan(this.hdl, timeVector);
            // TimeSpan values are read but not supported
            throw bindingSupport().notImplemented("TimeSpan").Throw();
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    protected Object readTimeSpans(int fieldNumber) {
        try {
            // The packed values are fetched and passed through unmarshalI before the same
            // exception is thrown.
            unmarshalI(ObjectReaderMethods._readTimeSpans(this.hdl));
            // TimeSpan values are read but not supported
            throw bindingSupport().notImplemented("TimeSpan").Throw();
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public byte[] readBytes(int fieldNumber){
        try {
            return unmarshalB(ObjectReaderMethods._readBytes(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    /**
     * For a single wrapper field, element 0 holds the value and element 1 a non-zero null flag, as
     * readByteWrapper interprets it. The wrapper collection readers pass the whole array to
     * Collection.makeArrayOfWrappers.
     */
    private byte[] readNullBytes() {
        try {
            return unmarshalB(ObjectReaderMethods._readByteWrappers(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public char[] readChars(int fieldNumber){
        try {
            return unmarshalC(ObjectReaderMethods._readChars(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    /**
     * Same value/null-flag layout as readNullBytes, here for chars.
     */
    private char[] readNullChars() {
        try {
            return unmarshalC(ObjectReaderMethods._readCharWrappers(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public int[] readInts(int fieldNumber){
        try {
            return unmarshalI(ObjectReaderMethods._readInts(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    private int[] readNullInts() {
        try {
            return unmarshalI(ObjectReaderMethods._readIntWrappers(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public short[] readShorts(int fieldNumber){
        try {
            return unmarshalS(ObjectReaderMethods._readShorts(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    private short[] readNullShorts() {
        try {
            return unmarshalS(ObjectReaderMethods._readShortWrappers(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public boolean[] readBooleans(int fieldNumber){
        try {
            return unmarshalZ(ObjectReaderMethods._readBooleans(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    private boolean[] readNullBooleans() {
        try {
            return unmarshalZ(ObjectReaderMethods._readBooleanWrappers(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public long[] readLongs(int fieldNumber){
        try {
            return unmarshalL(ObjectReaderMethods._readLongs(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    private long[] readNullLongs() {
        try {
            return unmarshalL(ObjectReaderMethods._readLongWrappers(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public String[] readStrings(int fieldNumber){
        try {
            return unmarshalString(ObjectReaderMethods._readStrings(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public float[] readFloats(int fieldNumber){
        try {
            return unmarshalF(ObjectReaderMethods._readFloats(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    private float[] readNullFloats() {
        try {
            return unmarshalF(ObjectReaderMethods._readFloatWrappers(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public double[] readDoubles(int fieldNumber){
        try {
            return unmarshalD(ObjectReaderMethods._readDoubles(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    private double[] readNullDoubles() {
        try {
            return unmarshalD(ObjectReaderMethods._readDoubleWrappers(this.hdl));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    /**
     * The packed date ints are handed to the converter as one array. collectionReader[20] casts
     * the returned object to Object[].
     */
    public Object readDates(int fieldNumber) {
        try {
            boolean isUseDates = true;
            int[] dateArray = null;

            if (isUseDates) {
                dateArray = unmarshalI(ObjectReaderMethods._readDates(this.hdl));
            } else {
                dateArray = unmarshalI(ObjectReaderMethods._readDateTimeNs(this.hdl));
            }

            return TypeConverter.poetDateArrayToDateArray(dateArray);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    /**
     * Stored embedded collections are built from the field's own type id, item type name and
     * implementator class. Any other collection field is read as a referenced object through
     * readObject.
     */
    protected Object readCollection(int fieldNumber) {
        if (getClassMetaData().slotIsStoredEmbedded(fieldNumber)) {
            FieldMetaData fmd =
                    getClassMetaData().getFieldMetaData(fieldNumber);
            return readEmbeddedCollection(
                fmd.getTypeMetaData().getId(),
                fmd.getItemType().getName(),
                fmd.getCollectionClassMetaData().getImplementator(),
                fieldNumber);
        } else {
            return readObject(fieldNumber);
        }
    }

    /**
     * Only stored embedded maps are supported, and their entries are read as a collection of
     * embedded map entry objects.
     */
    protected Object readMap(int fieldNumber) {
        if (getClassMetaData().slotIsStoredEmbedded(fieldNumber)) {
            FieldMetaData fmd =
                getClassMetaData().getFieldMetaData(fieldNumber);
            return readEmbeddedMap(
                getLocalPersistenceManager().getClassManager()
                    .getMapEntryClassMetaData(fmd).getName(),
                fmd.getMapClassMetaData().getImplementator(),
                fieldNumber);
        } else {
            throw bindingSupport().unsupported("non-embedded map").Throw();
        }
    }

    /**
     * The collection is bound to the current state manager; typeId and implementator decide what
     * createCollection builds.
     */
    private java.util.Collection readEmbeddedCollection(int typeId,
            String className, ClassMetaData implementator,
            int fieldNumber) {

        Collection col = getCollectionForSlot(fieldNumber, className);
        return col.createCollection(getStateManager(), typeId, implementator);
    }

    private Map readEmbeddedMap(String mapEntryClassName,
            ClassMetaData implementator, int fieldNumber) {
        return getCollectionOfEmbedded(mapEntryClassName)
                .createMap(getStateManager(), implementator);
    }

    /**
     * The native returns a handle to the non-persistent embedded collection, which the class
     * manager wraps for the given class and the current local state manager.
     */
    protected POETCollectionOfEmbedded getCollectionOfEmbedded(
            String className) {
        try {
            POETClassManager cm = (POETClassManager)
                    getLocalPersistenceManager().getClassManager();
            LocalStateManager sm = getLocalStateManager();
            return cm.makeCollectionOfEmbedded(
                    ObjectReaderMethods._getCollectionOfEmbeddedNonPers(this.getHdl()),
                    className, sm);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    /**
     * Subclasses may override this to supply their own blob type; blobType is passed through
     * unchanged.
     */
    protected POETBlob createBlob(LocalStateManager sm, long hdl, int blobType) {
        return new POETBlob(sm, hdl, true, blobType);
    }

    /**
     * Storage fields use blob type 1 and plain blobs use type 0; otherwise both are read
     * identically.
     */
    public Object readStorage(int fieldNumber) {
        return readBlobOrStorage(fieldNumber, 1);
    }

    public Object readBlob(int fieldNumber) {
        return readBlobOrStorage(fieldNumber, 0);
    }

    /**
     * Reads the native blob handle and wraps it in a POETBlob.
     * Returns null if the handle is 0.
     */
    public Object readBlobOrStorage(int fieldNumber, int blobType) {
        long blobHandle;
        try {
            blobHandle = ObjectReaderMethods._readBlob(this.hdl);
            // A zero native handle means no blob is stored, so null is returned and no POETBlob is
            // created.
            if (blobHandle == 0)
                return null;
            LocalStateManager sm = getStateManager();
            POETBlob poetBlob = createBlob(sm, blobHandle, blobType);
            return poetBlob;
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    public Object[] readBlobs(int fieldNumber) {
        throw bindingSupport().unsupported("readBlobs").Throw();
    }

    public void afterReadEmbeddedObject(long eoAccesorHdl) {
        try {
            ObjectReaderMethods._afterReadEmbeddedObject(eoAccesorHdl, this.hdl);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    /**
     * Deserializes a field stored as a blob. An empty blob gives null. A changed or missing class
     * is handed to the object itself if it implements SerializedPersistentExceptionHandler, and
     * the handler's result becomes the field value. Other I/O failures become binding runtime
     * errors, while runtime exceptions pass through unchanged.
     */
    public Object readSerialized(int fieldNumber) {
        Object ret = null;
        LocalBlob blob = (LocalBlob) readBlob(fieldNumber);
        // The handler is taken from the object before deserializing, so the catch blocks can offer
        // it the failure.
        PersistenceCapable serializedHandler = getStateManager()
                .getPersistenceCapable();

        try {
            AbstractBlob jdoBlob = Blob._pt_make(blob);
            // With size 0 no stream is opened, and ret keeps its null value.
            if (jdoBlob.getSize() > 0) {
                SerializedPersistentInputStream ois =
                        new SerializedPersistentInputStream(
                                jdoBlob.getInputStream(),
                                getLocalPersistenceManager());
                try {
                    ret = ois.readObject();
                } finally {
                    ois.close();
                }
            }
        } catch (java.io.OptionalDataException e) {
            throw bindingSupport().runtime("Error attempting to read" +
                    " serialized field: optional data exception.")
                    .Throw();
        } catch (java.io.InvalidClassException e) {
            if (serializedHandler instanceof SerializedPersistentExceptionHandler) {
                return ((SerializedPersistentExceptionHandler)serializedHandler).
                        handleInvalidClassException(
                        	fieldNumber, 
                        	e);
            }

            throw bindingSupport().runtime("Error attempting to read" +
                    " serialized field: serialized class type has changed" +
                    " or is invalid.")
                    .Throw();
        } catch (ClassNotFoundException e) {
            if (serializedHandler instanceof SerializedPersistentExceptionHandler) {                
                return ((SerializedPersistentExceptionHandler)serializedHandler).
                	handleClassNotFoundException(
                		fieldNumber, 
                        e);
            }
            throw bindingSupport().runtime("Error attempting to read" +
                    " serialized field: serialized class type not found.")
                    .Throw();
        } catch (java.io.IOException e) {
            throw bindingSupport().runtime("Error attempting to read" +
                " serialized field: IO error")
                    .Throw();
        } catch (RuntimeException e) {
            throw e;
        } finally {
            // This runs on every exit, including a handler's return or a thrown error, and its
            // result is discarded. With a null class name on a non-embedded slot,
            // getCollectionForSlot routes to getCollection(null, ...) and so to the generic reader
            // at index 0. An exception here replaces any exception already in flight.
            readEmbeddedCollection(
                17,
                null, // No collection of embedded
                getLocalPersistenceManager().getClassManager().
                    getClassMetaData(GlobalMetaData.TRACKED_ARRAY_LIST_NAME),
                fieldNumber
                );
        }

        return ret;
    }

    /**
     * fieldNo is ignored; each call takes the next embedded reader in slot order. Once every
     * embedded reader has been used since the last reset, next() throws NoSuchElementException.
     */
    protected Object _readEmbeddedObject(int fieldNo) {
        if (embeddedSlotORIterator == null) {
            embeddedSlotORIterator = embeddedSlotObjectReaders.iterator();
        }

        POETEmbeddedObjectReader epir = 
        		(POETEmbeddedObjectReader) embeddedSlotORIterator.next();
        // The embedded reader borrows this reader's delegate only for the duration of the read.
        epir.setDelegee(getDelegee());

        PersistenceCapable eo = null;
        try {
            eo = epir.instantiateEmbeddedObject();
            // Resetting the nested iterator lets the embedded object's own embedded slots start
            // from their first reader.
            epir.resetSlotIterator();
            epir.readSlots(getLocalStateManager(), eo);
        } finally {
            // Runs even if instantiation or reading fails, so the nested reader never keeps a
            // stale delegate and the native is always told that the embedded read has ended.
            epir.setDelegee(null);
            afterReadEmbeddedObject(epir.getHdl());
        }

        return eo;
    }

    /**
     * Maps an item class name to a table index. Null gives 0 (generic objects), and
     * "java.math.BigInteger" gives 47. Every other name goes to BaseTypeId with the null-element
     * flag. The catch mainly covers reader 0, whose _getCollection native call is not wrapped in
     * its own try block.
     */
    private Collection getCollection(String className, boolean isNullElement) {
        int id;

        if (className == null) {
            id = 0;
        } else if (BigInteger.class.getName().equals(className)) {
            id = ID_BIG_INTEGER;
        } else if (BigDecimal.class.getName().equals(className)) {
            id = ID_BIG_DECIMAL;
        } else if (Locale.class.getName().equals(className)) {
            id = ID_LOCALE;
        } else {
            id = BaseTypeId.getBaseTypeId(className, isNullElement, false);
        }

        try {
            // sorted is always passed as false from here.
            return collectionReader[id].readCollection(
                    this, isNullElement,  false);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    //--------------------------------------------------------------------------
    // Package visibility methods for members
    //--------------------------------------------------------------------------
    final ClassMetaData getClassMetaData() {
        return myClassMetaData;
    }

    final long getHdl() {
        return hdl;
    }

    /**
     * The only writer of hdl; open skips initializeAccessor once this has set a non-zero value.
     */
    protected final void setHdl(long h) {
        this.hdl = h;
    }

    /**
     * Returns null after close, because close clears the delegate.
     */
    private LocalStateManager getStateManager() {
        return (LocalStateManager)getDelegee();
    }

    //-------------------------------------------------------------------------
    // Unwrapper members
    //
    // Time types are read into int vectors:
    // time -> int[3]
    // date -> int[6]
    // date only -> int[3]
    //-------------------------------------------------------------------------
    public POETTransaction getTxn() {
    	// The sync object used by open comes from this transaction, so readers on the same
    	// transaction serialize their preparation.
    	return (POETTransaction)getTransaction();
    }

    protected Time readTime(int fieldNo) {
        try {
            // The native fills three ints for a time value, as the section comment describes.
            int[] timeArray = new int[3];
            ObjectReaderMethods._readTime(this.hdl, timeArray);
            return TypeConverter.poetPtTimeToTime(timeArray);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    protected Time[] readTimes(int fieldNo) {
        try {
            // The packed time ints pass through the identity unmarshalI before conversion.
            return TypeConverter
                    .poetTimeArrayToTimeArray(unmarshalI(ObjectReaderMethods._readTimes(this.hdl)));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    protected Date readDateOnly(int fieldNo) {
        try {
            // A date-only value uses three ints, unlike the six of readDate.
            int[] dateArray = new int[3];
            ObjectReaderMethods._readDateOnly(this.hdl, dateArray);
            return TypeConverter.poetPtDateToDate(dateArray);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    protected Date[] readDatesOnly(int fieldNo) {
        try {
            return TypeConverter.poetPtDateArrayToDateArray(
                unmarshalI(ObjectReaderMethods._readDatesOnly(this.hdl)));
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, bindingSupport()).Throw();
        }
    }

    //-------------------------------------------------------------------------
    // Unmarshalling helpers
    //-------------------------------------------------------------------------
    /*
     * The casts &cetera are not necessary from the Java standpoint, but serve
     * as commented documentation for what is going on.
     */

    public static int[] unmarshalI(int[] i) { return (int[]) i; }
    private byte[] unmarshalB(byte[] b) {return (byte[]) b;}
    private short[] unmarshalS(short[] s) {return (short[]) s;}
    public static long[] unmarshalL(long[] l) { return (long[]) l; }
    private boolean[] unmarshalZ(boolean[] z){ return (boolean[]) z; }
    private char[] unmarshalC(char[] c) {return (char[]) c;}
    private float[] unmarshalF(float[] f) {return (float[]) f;}
    private double[] unmarshalD(double[] d) {return (double[]) d;}
    public static String[] unmarshalString(String[] s) { return (String[]) s; }

    /**
     * Natives that hand back a packed array as bytes (TransactionMethods._getAll,
     * ExtentMethods._setIndex) send its values big-endian, one after the other.
     */
    public static int[] unmarshalI(byte[] b) {
        // ByteBuffer reads big-endian by default. The length is rounded down, so 10 bytes give 2
        // ints and the last 2 bytes are ignored. For example, bytes 00 00 00 01 00 00 01 00 give
        // [1, 256].
        int[] i = new int[b.length / 4];
        java.nio.ByteBuffer.wrap(b).asIntBuffer().get(i);
        return i;
    }

    public static long[] unmarshalL(byte[] b) {
        // Same layout with 8-byte values: 16 bytes give two longs, and any remainder under 8 bytes
        // is dropped.
        long[] l = new long[b.length / 8];
        java.nio.ByteBuffer.wrap(b).asLongBuffer().get(l);
        return l;
    }

    //-------------------------------------------------------------------------
    // Override some of the wrapper field readers to look for null values,
    // when applicable
    //-------------------------------------------------------------------------
    protected Byte readByteWrapper(int fieldNum, FieldMetaData fmd) {
        // With a non-zero null value, null is encoded in the value itself and the superclass
        // handles it. Otherwise a value/flag pair is read: {5, 0} gives Byte 5, and {x, 1} gives
        // null.
        if (fmd.getNullValue() != 0)
            return super.readByteWrapper(fieldNum, fmd);

        byte[] b = readNullBytes();
        if (b[1] != 0)
            return null;
        else
            return CommonTypeCast.ToJavaLangByte(b[0]);
    }

    protected Character readCharWrapper(int fieldNum, FieldMetaData fmd) {
        // Same pair rule: c[1] non-zero means null, otherwise c[0] is boxed.
        if (fmd.getNullValue() != 0)
            return super.readCharWrapper(fieldNum, fmd);

        char[] c = readNullChars();
        if (c[1] != 0)
            return null;
        else
            return new Character(c[0]);
    }

    protected Integer readIntWrapper(int fieldNum, FieldMetaData fmd) {
        // i[1] non-zero means null; for example, {42, 0} gives Integer 42.
        if (fmd.getNullValue() != 0)
            return super.readIntWrapper(fieldNum, fmd);

        int[] i = readNullInts();
        if (i[1] != 0)
            return null;
        else
            return new Integer(i[0]);
    }

    protected Short readShortWrapper(int fieldNum, FieldMetaData fmd) {
        // Same value/flag rule for shorts.
        if (fmd.getNullValue() != 0)
            return super.readShortWrapper(fieldNum, fmd);

        short[] s = readNullShorts();
        if (s[1] != 0)
            return null;
        else
            return new Short(s[0]);
    }

    protected Long readLongWrapper(int fieldNum, FieldMetaData fmd) {
        // Same value/flag rule for longs.
        if (fmd.getNullValue() != 0)
            return super.readLongWrapper(fieldNum, fmd);

        long[] l = readNullLongs();
        if (l[1] != 0)
            return null;
        else
            return new Long(l[0]);
    }

    protected Float readFloatWrapper(int fieldNum, FieldMetaData fmd) {
        // The flag in f[1] is compared as a float, so any non-zero value, including NaN, yields
        // null.
        if (fmd.getNullValue() != 0)
            return super.readFloatWrapper(fieldNum, fmd);

        float[] f = readNullFloats();
        if (f[1] != 0)
            return null;
        else
            return new Float(f[0]);
    }

    protected Double readDoubleWrapper(int fieldNum, FieldMetaData fmd) {
        // Same value/flag rule for doubles.
        if (fmd.getNullValue() != 0)
            return super.readDoubleWrapper(fieldNum, fmd);

        double[] d = readNullDoubles();
        if (d[1] != 0)
            return null;
        else
            return new Double(d[0]);
    }

    protected Boolean readBooleanWrapper(int fieldNum, FieldMetaData fmd) {
        // Here the flag is a boolean: i[1] true means null, otherwise i[0] is boxed.
        if (fmd.getNullValue() != 0)
            return super.readBooleanWrapper(fieldNum, fmd);

        boolean[] i = readNullBooleans();
        if (i[1])
            return null;
        else
            return new Boolean(i[0]);
    }

    /**
     * A CollectionReader knowns how to read a native primitive collection.
     */
    interface CollectionReader {

        /**
         * Read a collection from the given reader.
         * @return A non null Collection containing the read elements.
         */
        public Collection readCollection(AbstractObjectReader cr,
                boolean nullElements, boolean sorted);
    }

    static {
        //---------------------------------------------------------------------
        // Fill the collectionReader array.
        //---------------------------------------------------------------------
        // Object collections are read by the generic handler.
        collectionReader[0] = new CollectionReader() {
            // Ignores both flags. The class manager wraps the native collection handle read
            // directly from cr.hdl; a LibraryRuntimeException from that call is converted by
            // getCollection.
            public Collection readCollection(AbstractObjectReader cr,
                    boolean nullElements, boolean sorted) {
                LocalPersistenceManager pm = cr.getLocalPersistenceManager();
                return ((POETClassManager)pm.getClassManager())
                        .makeCollection(pm,
                                ObjectReaderMethods._getCollection(cr.hdl),
                                0);
            }
        };

        // The only reader that switches on nullElements: with null elements it builds wrappers
        // from value/flag data, otherwise it boxes each boolean. The field number -1 is passed
        // because the read methods ignore it.
        collectionReader[28] = new CollectionReader() {
            public Collection readCollection(AbstractObjectReader cr,
                    boolean nullElements, boolean sorted) {
                Object[] data;
                if (nullElements) {
                    data = Collection
                            .makeArrayOfWrappers(cr.readNullBooleans(), sorted);
                } else {
                    boolean tmp[] = cr.readBooleans(-1);
                    data = new Object[tmp.length];
                    for (int i = 0; i < tmp.length; ++i) {
                        data[i] = new Boolean(tmp[i]);
                    }
                }
                return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
            }
        };

        // This reader and the other plain readers below ignore nullElements and sorted, and box
        // each element in order.
        collectionReader[6] = new CollectionReader() {
            public Collection readCollection(AbstractObjectReader cr,
                    boolean nullElements, boolean sorted) {
                char[] tmp = cr.readChars(-1);
                Object[] data = new Object[tmp.length];
                for (int i = 0; i < tmp.length; ++i) {
                    data[i] = new Character(tmp[i]);
                }
                return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
            }
        };

        // Bytes are boxed through CommonTypeCast rather than a constructor.
        collectionReader[1] = new CollectionReader() {
            public Collection readCollection(AbstractObjectReader cr,
                    boolean nullElements, boolean sorted) {
                byte[] tmp = cr.readBytes(-1);
                Object[] data = new Object[tmp.length];
                for (int i = 0; i < tmp.length; ++i) {
                    data[i] = CommonTypeCast.ToJavaLangByte(tmp[i]);
                }
                return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
            }
        };

        collectionReader[2] = new CollectionReader() {
            public Collection readCollection(AbstractObjectReader cr,
                    boolean nullElements, boolean sorted) {
                short[] tmp = cr.readShorts(-1);
                Object[] data = new Object[tmp.length];
                for (int i = 0; i < tmp.length; ++i) {
                    data[i] = new Short(tmp[i]);
                }
                return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
            }
        };

        collectionReader[8] = new CollectionReader() {
            public Collection readCollection(AbstractObjectReader cr,
                    boolean nullElements, boolean sorted) {
                int[] tmp = cr.readInts(-1);
                Object[] data = new Object[tmp.length];
                for (int i = 0; i < tmp.length; ++i) {
                    data[i] = new Integer(tmp[i]);
                }
                return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
            }
        };
        // Index 3 shares the int reader, so both ids produce Integer elements.
        collectionReader[3] = collectionReader[8];

        collectionReader[27] = new CollectionReader() {
            public Collection readCollection(AbstractObjectReader cr,
                    boolean nullElements, boolean sorted) {
                long[] tmp = cr.readLongs(-1);
                Object[] data = new Object[tmp.length];
                for (int i = 0; i < tmp.length; ++i) {
                    data[i] = new Long(tmp[i]);
                }
                return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
            }
        };
        // Index 43 shares the long reader, so both ids produce Long elements.
        collectionReader[43] = collectionReader[27];

        collectionReader[5] = new CollectionReader() {
            public Collection readCollection(AbstractObjectReader cr,
                    boolean nullElements, boolean sorted) {
                float[] tmp = cr.readFloats(-1);
                Object[] data = new Object[tmp.length];
                for (int i = 0; i < tmp.length; ++i) {
                    data[i] = new Float(tmp[i]);
                }
                return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
            }
        };

        collectionReader[4] = new CollectionReader() {
            public Collection readCollection(AbstractObjectReader cr,
                    boolean nullElements, boolean sorted) {
                double[] tmp = cr.readDoubles(-1);
                Object[] data = new Object[tmp.length];
                for (int i = 0; i < tmp.length; ++i) {
                    data[i] = new Double(tmp[i]);
                }
                return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
            }
        };

        // The String array becomes the collection's data without per-element conversion.
        collectionReader[12] = new CollectionReader() {
            public Collection readCollection(AbstractObjectReader cr,
                    boolean nullElements, boolean sorted) {
                String[] data = cr.readStrings(-1);
                return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
            }
        };

        collectionReader[20] = new CollectionReader() {
            public Collection readCollection(AbstractObjectReader cr,
                    boolean nullElements, boolean sorted) {
                // The cast assumes readDates returns an Object[]; a different array type would
                // throw ClassCastException.
                Object[] data = (Object[]) cr.readDates(-1);
                return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
            }
        };

        // Strings such as "12345" are parsed with new BigInteger. A non-numeric string throws
        // NumberFormatException, which the LibraryRuntimeException catch in getCollection does not
        // handle.
        collectionReader[ID_BIG_INTEGER] = new CollectionReader() {
            public Collection readCollection(AbstractObjectReader cr,
                    boolean nullElements, boolean sorted) {
                String[] str = cr.readStrings(-1);
                BigInteger[] data = new BigInteger[str.length];
                for (int i = 0; i < str.length; ++i) {
                    data[i] = new BigInteger(str[i]);
                }
                return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
            }
        };

        // Same string parsing for BigDecimal, for example "3.14" gives new BigDecimal("3.14").
        collectionReader[ID_BIG_DECIMAL] = new CollectionReader() {
            public Collection readCollection(AbstractObjectReader cr,
                    boolean nullElements, boolean sorted) {
                String[] str = cr.readStrings(-1);
                BigDecimal[] data = new BigDecimal[str.length];
                for (int i = 0; i < str.length; ++i) {
                    data[i] = new BigDecimal(str[i]);
                }
                return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
            }
        };

        // Each stored string is turned into a Locale through parseLocaleString.
        collectionReader[ID_LOCALE] = new CollectionReader() {
            public Collection readCollection(AbstractObjectReader cr,
                    boolean nullElements, boolean sorted) {
                String[] str = cr.readStrings(-1);
                Locale[] data = new Locale[str.length];
                for (int i = 0; i < str.length; ++i) {
                    data[i] = parseLocaleString(str[i]);
                }
                return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
            }
        };

        // collections of wrapper fields
        collectionReader[32]
          = new CollectionReader() {
              // Wrapper readers pass the whole value/flag array to makeArrayOfWrappers with the
              // sorted flag. Chars, floats and doubles use the two-argument form, while bytes,
              // shorts, ints and longs pass an extra true.
              public Collection readCollection(AbstractObjectReader cr,
                      boolean nullElements, boolean sorted) {
                  Object[] data = Collection.makeArrayOfWrappers(
                          cr.readNullChars(), sorted);
                  return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
              }
        };

        collectionReader[29]
          = new CollectionReader() {
              public Collection readCollection(AbstractObjectReader cr,
                      boolean nullElements, boolean sorted) {
                  Object[] data = Collection.makeArrayOfWrappers(
                          cr.readNullBytes(), sorted, true);
                  return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
              }
        };

        collectionReader[31]
          = new CollectionReader() {
              public Collection readCollection(AbstractObjectReader cr,
                      boolean nullElements, boolean sorted) {
                  Object[] data = Collection.makeArrayOfWrappers(
                          cr.readNullShorts(), sorted, true);
                  return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
              }
        };

        collectionReader[33]
          = new CollectionReader() {
              public Collection readCollection(AbstractObjectReader cr,
                      boolean nullElements, boolean sorted) {
                  Object[] data = Collection.makeArrayOfWrappers(
                          cr.readNullInts(), sorted, true);
                  return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
              }
        };
        // Index 35 shares the wrapper int reader with 33.
        collectionReader[35] = collectionReader[33];

        collectionReader[39]
          = new CollectionReader() {
              public Collection readCollection(AbstractObjectReader cr,
                      boolean nullElements, boolean sorted) {
                  Object[] data = Collection.makeArrayOfWrappers(
                          cr.readNullLongs(), sorted, true);
                  return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
              }
        };

        // Reads wrapper longs exactly like index 39, through a separate instance.
        collectionReader[45]
          = new CollectionReader() {
              public Collection readCollection(AbstractObjectReader cr,
                      boolean nullElements, boolean sorted) {
                  Object[] data = Collection.makeArrayOfWrappers(
                          cr.readNullLongs(), sorted, true);
                  return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
              }
        };

        // Wrapper floats use the two-argument makeArrayOfWrappers form.
        collectionReader[37]
          = new CollectionReader() {
              public Collection readCollection(AbstractObjectReader cr,
                      boolean nullElements, boolean sorted) {
                  Object[] data = Collection.makeArrayOfWrappers(
                          cr.readNullFloats(), sorted);
                  return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
              }
        };

        // Wrapper doubles also use the two-argument form.
        collectionReader[38]
          = new CollectionReader() {
              public Collection readCollection(AbstractObjectReader cr,
                      boolean nullElements, boolean sorted) {
                  Object[] data = Collection.makeArrayOfWrappers(
                          cr.readNullDoubles(), sorted);
                  return new POETBaseCollection(cr.getLocalPersistenceManager(),
                        data);
              }
        };
    }
}
