/*
 * Holds a persistent object's field values in an Object array indexed by field number, serving as
 * the state manager the object calls when its fields are provided or replaced. provided*Field
 * calls box primitives and store them, with byte, short and int all stored as Integer;
 * replacing*Field calls unbox them again. Object fields are converted according to the type code
 * in the field metadata: serialized fields become bytes, listed array types are copied, and the
 * other kinds go to abstract read and write hooks that subclasses supply. myClassMetaData must be
 * set before any object field is read or written.
 */
package com.midaza.rt.db;

import com.midaza.jdo.Date;
import com.midaza.jdo.Time;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.bralevo.core.common.CommonTypeCast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

import javax.jdo.spi.PersistenceCapable;

/**
 * This is the superclass for all snapshots.
 *
 * The field values are held in an Object array. Primitive fields are stored
 * as wrappers:
 * <ol type="1" start="1">
 * <li>Integer for a int, short or byte <br>
 * <li>Long for a long <br>
 * <li>Float for a float <br>
 * <li>Double for a double <br>
 * <li>Boolean for a boolean <br>
 * <li>Character for a char <br>
 * <li>null for a null value
 * </ol>
 */
public abstract class AbstractSnapshot extends DelegatingStateManager {

    /**
     * One slot per field number, with the length fixed at construction; an out-of-range field
     * number throws ArrayIndexOutOfBoundsException. The first constructor keeps the caller's array
     * itself, so writes made through either reference are seen by both.
     */
    private final Object[] values;

    /**
     * Read by both object-field paths and by readObject and writeObject; while it is null, those
     * calls throw NullPointerException.
     */
    protected ClassMetaData myClassMetaData; // this is set by subclasses

    protected AbstractSnapshot(ExtendedStateManager parent, Object[] anArray) {
        super(parent);
        this.values = anArray;
    }

    protected AbstractSnapshot(ExtendedStateManager parent, int length) {
        super(parent);
        this.values = new Object[length];
    }

    protected AbstractSnapshot(int length) {
        this.values = new Object[length];
    }

    protected String valuesToString() {
        return this.values.toString();
    }

    protected void clear() {
        // Nulls every slot but keeps the array and its length.
        for (int i = values.length - 1; i >= 0; i--)
            values[i] = null;
    }

    // Provides data read from required for local usage. Validation provided by
    // caller.
    protected final Object _read(int field) {
        return values[field];
    }

    // Provides data written to required for local usage. Validation provided by
    // caller.
    protected final void _write(int field, Object value) {
        values[field] = value;
    }

    protected abstract Object object2ref(PersistenceCapable object);

    protected abstract Object readBasicTypeArray(Object value, int type);

    /**
     * Each case makes a shallow copy: the new array shares its elements, so for example a cloned
     * Date[] holds the same Date objects. A code not listed is cast to Object[], so a primitive
     * array under an unlisted code throws ClassCastException.
     */
    protected final Object cloneArray(Object value, int valueType) {
        Object result;
        switch (valueType) {
        case 263:
            result = ((String[]) value).clone();
            break;
        case 258:
            result = ((byte[]) value).clone();
            break;
        case 259:
            result = ((char[]) value).clone();
            break;
        case 261:
            result = ((short[]) value).clone();
            break;
        case 260:
            result = ((int[]) value).clone();
            break;
        case 262:
            result = ((long[]) value).clone();
            break;
        case 264:
            result = ((float[]) value).clone();
            break;
        case 265:
            result = ((double[]) value).clone();
            break;
        case 277:
            result = ((Locale[]) value).clone();
            break;
        case 280:
            result = ((Time[]) value).clone();
            break;
        case 281:
            result = ((Date[]) value).clone();
            break;
        case 275:
            result = ((BigDecimal[]) value).clone();
            break;
        case 276:
            result = ((BigInteger[]) value).clone();
            break;
        case 266:
            result = ((boolean[]) value).clone();
            break;
        default:
            result = ((Object[]) value).clone();
            break;
        }
        return result;
    }

    protected final java.util.Date makeCloneOfDate(java.util.Date d) {
        return (java.util.Date) d.clone();
    }

    protected abstract Object readObjectArray(Object value, int field);

    protected abstract Object writeObjectArray(Object value, int field);

    protected abstract Object readDates(Object value, boolean readonly);

    protected abstract Object writeDates(Object value, boolean readonly);

    protected abstract Object readCollection(int slot, Object value);

    protected abstract Object readMap(int slot, Object value);

    protected abstract Object readDate(Object value, boolean readonly);

    protected abstract Object writeDate(Object value, boolean readonly);

    protected abstract Object writeWrapper(Object value, int type, boolean usePrimDef);

    /**
     * A null blob stays null; any other value is copied by the binding support for the current
     * local state manager.
     */
    protected Object duplicateBlob(Object value, boolean readonly) {
        if (value == null) {
            return null;
        }
        return this.getLocalPersistenceManager().bindingSupport().makeBlobCopy(value, readonly, getLocalStateManager());
    }

    /**
     * The array itself is copied first; each non-null element is then replaced by its own
     * duplicateBlob copy, and null elements stay null.
     */
    protected final Object[] duplicateBlobArray(Object[] value, boolean readonly) {
        if (value == null) {
            return null;
        }
        Object[] result = CommonTypeCast.CloneObjectArray(value);
        getLocalStateManager();
        for (int i = 0; i < result.length; i++) {
            result[i] = value[i] == null ? null : duplicateBlob(value[i], readonly);
        }
        return result;
    }

    public boolean replacingBooleanField(PersistenceCapable pc, int field) {
        // Each replacing method unboxes the stored wrapper; a null slot throws
        // NullPointerException, and a wrapper of another type throws ClassCastException.
        return ((Boolean) _read(field)).booleanValue();
    }

    public char replacingCharField(PersistenceCapable pc, int field) {
        return ((Character) _read(field)).charValue();
    }

    public byte replacingByteField(PersistenceCapable pc, int field) {
        // Bytes are stored as Integer and narrowed on the way back; for example, a stored 300
        // comes back as (byte) 44.
        return (byte) ((Integer) _read(field)).intValue();
    }

    public short replacingShortField(PersistenceCapable pc, int field) {
        return (short) ((Integer) _read(field)).intValue();
    }

    public int replacingIntField(PersistenceCapable pc, int field) {
        return ((Integer) _read(field)).intValue();
    }

    public long replacingLongField(PersistenceCapable pc, int field) {
        return ((Long) _read(field)).longValue();
    }

    public float replacingFloatField(PersistenceCapable pc, int field) {
        return ((Float) _read(field)).floatValue();
    }

    public double replacingDoubleField(PersistenceCapable pc, int field) {
        return ((Double) _read(field)).doubleValue();
    }

    public String replacingStringField(PersistenceCapable pc, int field) {
        return (String) _read(field);
    }

    public Object replacingObjectField(PersistenceCapable pc, int field) {
        Object value = _read(field);

        FieldMetaData fmd = myClassMetaData.getFieldMetaData(field);
        int typeCode = fmd.getTypeMetaData().getId();
        if (value == null && 0 == (typeCode | 0x100) && fmd.getStoredEmbedded() == false) {
            return null;
        }
        // A serialized field's slot holds a byte array and is deserialized whatever its type code
        // is.
        if (fmd.getSerialized()) {
            return deserialize(field, value);
        } else {
            switch (typeCode) {
            case 1:
                return readObject(field, value);
            case 11:
                return readDate(value, true);
            case 12:
                return readBlob(value);
            case 17:
                return readCollection(field, value);
            case 22:
                return readMap(field, value);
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
            case 275:
            case 276:
            case 277:
            case 280:
            case 281:
                // Of these codes, only those with bit 0x100 set (258 and up) pass through
                // readBasicTypeArray; 19 to 25 and 130 to 138 are returned exactly as stored.
                if (0 != (typeCode & 0x100)) {
                    value = readBasicTypeArray(value, typeCode);
                }
                return value;
            case 257:
                return readObjectArray(value, field);
            case 268:
                return readBlobArray(value);
            case 267:
                return readDates(value, true);

            // Every code without a case ends here with a runtime exception from the binding
            // support.
            default:
                throw this.getLocalPersistenceManager().bindingSupport()
                        .runtime("unrecognized slot type: " + typeCode).Throw();
            }
        }
    }

    protected abstract SCORestorable createSCOSnapshot(PersistenceCapable embeddedPojo, ClassMetaData slotMetaData);

    protected abstract Object restoreSCOSnapshot(SCORestorable snapshot);

    /**
     * An embedded slot holds an SCO snapshot that is restored; a Referencable is resolved to its
     * object through the persistence manager; any other value is returned as stored. null stays
     * null.
     */
    protected Object readObject(int field, Object value) {
        if (value == null)
            return null;
        if (myClassMetaData.slotIsStoredEmbedded(field)) {
            return restoreSCOSnapshot((SCORestorable) value);
        } else if (value instanceof Referencable) {
            return this.getLocalPersistenceManager().getObject((Referencable) value);
        } else {
            return value;
        }
    }

    public void providedBooleanField(PersistenceCapable pc, int field, boolean newValue) {
        // Primitives are boxed to match the casts in the replacing methods; byte and short widen
        // into Integer.
        _write(field, new Boolean(newValue));
    }

    public void providedCharField(PersistenceCapable pc, int field, char newValue) {
        _write(field, new Character(newValue));
    }

    public void providedByteField(PersistenceCapable pc, int field, byte newValue) {
        _write(field, new Integer(newValue));
    }

    public void providedShortField(PersistenceCapable pc, int field, short newValue) {
        _write(field, new Integer(newValue));
    }

    public void providedIntField(PersistenceCapable pc, int field, int newValue) {
        _write(field, new Integer(newValue));
    }

    public void providedLongField(PersistenceCapable pc, int field, long newValue) {
        _write(field, new Long(newValue));
    }

    public void providedFloatField(PersistenceCapable pc, int field, float newValue) {
        _write(field, new Float(newValue));
    }

    public void providedDoubleField(PersistenceCapable pc, int field, double newValue) {
        _write(field, new Double(newValue));
    }

    public void providedStringField(PersistenceCapable pc, int field, String newValue) {
        _write(field, newValue);
    }

    public final void providedObjectField(PersistenceCapable pc, int field, Object newValue) {
        FieldMetaData fmd = myClassMetaData.getFieldMetaData(field);
        int typeCode = fmd.getTypeMetaData().getId();
        // A null value is stored as null only when the code lacks bit 0x80. Null values for codes
        // 130 to 138, which have that bit set, skip both this branch and the immutable branch and
        // reach writeWrapper.
        if (newValue == null && 0 == (typeCode & 0x80))
        {
            _write(field, null);
        } else if (fmd.getSerialized()) {
            _write(field, serialize(newValue, field));
        } else if (!fmd.getTypeMetaData().isMutable() && (0 == (typeCode & 0x80))) {
            // Immutable object value
            _write(field, newValue);
        } else {
            switch (typeCode) {
            case 1:
                _write(field, writeObject(newValue, field));
                break;
            case 11:
                _write(field, writeDate(newValue, true));
                break;
            case 12:
                _write(field, writeBlob(newValue));
                break;
            case 17:
                _write(field, writeCollection(newValue, field));
                break;
            case 22:
                _write(field, writeMap(newValue, field));
                break;
            case 258:
            case 259:
            case 260:
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
            case 266:
            case 275:
            case 276:
            case 277:
            case 280:
            case 281:
                // The listed array codes are kept as shallow copies made by cloneArray, so later
                // changes to the caller's array do not reach the snapshot.
                _write(field, cloneArray(newValue, typeCode));
                break;
            case 257:
                _write(field, writeObjectArray(newValue, field));
                break;
            case 267:
                _write(field, writeDates(newValue, true));
                break;
            case 268:
                _write(field, writeBlobArray((Object[]) newValue));
                break;
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 136:
            case 137:
            case 138:
                // The usePrimDef flag is true only when the field metadata's null value is 0.
                _write(field, writeWrapper(newValue, typeCode, fmd.getNullValue() == 0));
                break;

            default:
                throw this.getLocalPersistenceManager().bindingSupport()
                        .runtime("unrecognized slot type: " + typeCode).Throw();
            }
        }
    }

    /**
     * Embedded slots get an SCO snapshot built from the slot's class metadata. Otherwise a
     * PersistenceCapable is turned into a reference by object2ref, and any value still without a
     * result is copied through its public clone(). An object that cannot be cloned ends in a
     * fatalDataStore exception.
     */
    public Object writeObject(Object pc, int field) {
        if (pc == null) {
            return null;
        }
        Object result = null;
        // Embedded objects are kept as an in-memory snapshot of the given
        // slot-type.
        if (myClassMetaData.slotIsStoredEmbedded(field)) {
            ClassMetaData embeddedCmd = this.getLocalPersistenceManager().getClassManager()
                    .getClassMetaDataForSlot(myClassMetaData, field);
            result = createSCOSnapshot((PersistenceCapable) pc, embeddedCmd);
        } else {
            if (pc instanceof PersistenceCapable) {
                result = object2ref((PersistenceCapable) pc);
            }

            // This is reached both by values that are not PersistenceCapable and by
            // PersistenceCapable objects for which object2ref returned null; both are cloned.
            if (result == null) {
                try {
                    result = clone(pc);
                } catch (CloneNotSupportedException e) {
                    throw this.getLocalPersistenceManager().bindingSupport()
                            .fatalDataStore(
                                    "Cannot create in-memory copy for non-cloneable object of type '"
                                            + pc.getClass().getName() + "'.", e).Throw();
                }
            }
        }
        return result;
    }

    protected abstract Object writeMap(Object map, int field);

    protected abstract Object writeCollection(Object coll, int field);

    protected abstract Object writeBlob(Object value);

    protected abstract Object readBlob(Object value);

    protected abstract Object writeBlobArray(Object[] array);

    protected abstract Object readBlobArray(Object array);

    private final Object deserialize(int field, Object value) {

        Object newValue;

        try {
            byte[] buf = (byte[]) value;
            // A null or empty buffer reads back as a null field value.
            if (buf == null || buf.length <= 0) {
                newValue = null;
            } else {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(buf);
                ObjectInputStream objIn = new SerializedPersistentInputStream(byteIn, this.getLocalPersistenceManager());
                newValue = objIn.readObject();
                objIn.close();
            }
        } catch (OptionalDataException e) {
            throw bindingSupport().runtime("Error attempting to read serialized field: optional data exception.")
                    .Throw();
        } catch (InvalidClassException e) {
            throw bindingSupport()
                    .runtime("Error attempting to read serialized field: serialized class type has changed or is invalid.")
                    .Throw();
        } catch (ClassNotFoundException e) {
            throw bindingSupport().runtime("Error attempting to read serialized field: serialized class type not found.")
                    .Throw();
        } catch (java.io.IOException e) {
            throw bindingSupport().runtime("Error attempting to read serialized field: IO error").Throw();
        }

        return newValue;
    }

    private final Object serialize(Object value, int field) {

        // A null value serializes to null, and a value that is not Serializable is rejected, with
        // its class name in the message, before any stream is opened.
        if (value == null) {
            return null;
        } else if (!(value instanceof Serializable)) {
            throw bindingSupport().runtime(
                    "data-member (type " + value.getClass().getName() + ") is not serializable").Throw();
        }

        byte[] buf;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(1024);
            BufferedOutputStream bufOut = new BufferedOutputStream(byteOut, 4096);
            LocalPersistenceManager pm = getLocalPersistenceManager();
            SerializedPersistentOutputStream objOut = new SerializedPersistentOutputStream(bufOut,
                    pm, false, pm.currentTransaction().isActive());
            objOut.writeObject(value);
            // Closing before toByteArray flushes the 4096-byte buffer into byteOut; without it,
            // small values would come back as a short or empty array.
            objOut.close();
            buf = byteOut.toByteArray();
        } catch (java.io.IOException e) {
            throw bindingSupport().runtime("IO error: unable to create or write to output stream").Throw();
        }
        return buf;
    }

    protected Object clone(Object object) throws CloneNotSupportedException {
        try {
            // getMethod finds only public methods. Object.clone is protected, so a class without a
            // public clone override gets NoSuchMethodException, which is turned into
            // CloneNotSupportedException for writeObject to report.
            Method method = object.getClass().getMethod("clone", (Class[]) null);
            Object cloneObject = method.invoke(object, (Object[]) null);
            return cloneObject;
        } catch (InvocationTargetException e) {
            // An exception thrown inside clone() itself is reported as a fatal datastore error
            // that carries the cause's message.
            Throwable childCause = e.getTargetException();
            throw this.getLocalPersistenceManager()
                    .bindingSupport()
                    .fatalDataStore(object.getClass().getName() + ".clone() failed: " + childCause.getMessage(), null)
                    .Throw();

        } catch (NoSuchMethodException e) {
            // can occur in clone() method lookup
            throw new CloneNotSupportedException("Class " + object.getClass().getName()
                    + " does not have a public clone() method.");
        } catch (IllegalAccessException e) {
            // can occur when invoking the clone() method
            throw new CloneNotSupportedException("Class " + object.getClass().getName()
                    + " does not have a public clone() method.");
        }

    }

}
