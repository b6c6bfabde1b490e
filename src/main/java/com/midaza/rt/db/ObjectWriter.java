/*
 * Transfers a persistent instance's field values into storage, mirroring ObjectReader. update and
 * insert open the writer in the matching mode, pass every slot number of the class to
 * provideFields, and close the writer even on failure. The object-field callback then dispatches
 * on the field's type id to a typed write. Null wrappers become zero or false, and Locale,
 * BigDecimal and BigInteger values become strings. Blobs are bound to the owning state manager,
 * and a referenced object is made persistent, or only provisionally persistent during a flush,
 * before its reference is written.
 */
package com.midaza.rt.db;

import com.midaza.jdo.Time;
import com.midaza.rt.db.tracked.TrackedDate;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.util.resource.Resource;
import com.bralevo.core.common.CommonTypeCast;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

import javax.jdo.spi.PersistenceCapable;

/**
 * Like the reader, a writer is bound to one class's metadata, and its update and insert calls are
 * serialized through synchronization.
 */
public abstract class ObjectWriter extends DelegatingStateManager implements Resource {

  protected ClassMetaData myClassMetaData;

  protected ObjectWriter(ClassMetaData classMetaData) {
    myClassMetaData = classMetaData;
  }

  protected ObjectWriter() {
  }

  public synchronized void update(LocalStateManager sm) {
    try {
      // Opens in update mode; close runs in the finally block even when openForUpdate or a slot
      // write throws.
      openForUpdate(sm);
      writeSlots(sm);
    } finally {
      close();
    }
  }

  /**
   * Inserts the slots of the instance managed by <code>sm</code>.
   * @param sm state manager to get slots from
   */
  public final synchronized void insert(LocalStateManager sm) {
    // Unlike update, insert is final, so a subclass shapes inserts only through openForInsert,
    // writeSlots and close.
    try {
      openForInsert(sm);
      writeSlots(sm);
    } finally {
      close();
    }
  }

  /**
   * Writes all slots of the class from the instance managed by <code>sm</code>.
   */
  public void writeSlots(LocalStateManager sm) {
    // The slot numbers come from the class manager for this class's metadata, the same source
    // ObjectReader.readSlots uses, so a written slot set reads back slot for slot.
    provideFields(sm, getLocalPersistenceManager().getClassManager().getSlotNums(myClassMetaData));
  }

  public abstract void openForInsert(LocalStateManager sm);

  public abstract void openForUpdate(LocalStateManager sm);

  public abstract void close();

  public void dispose(){
    // hook to allow releasing resources held during field writing
  }

  public final void writeObject(Object o, int fieldNumber) {
    // Embedded slots are written in place by the subclass; any other slot is stored as a reference
    // produced by _writeObject.
    if (myClassMetaData.slotIsStoredEmbedded(fieldNumber)) {
      _writeEmbeddedObject(o);
    } else {
      _writeObject(o);
    }
  }

  @Override
  public final void providedObjectField(PersistenceCapable p_Object,
                                        int fieldNumber, Object o) {
    FieldMetaData fieldMetaData = myClassMetaData.getFieldMetaData(fieldNumber);
    // A serialized field skips the type switch entirely, whatever its declared type.
    if (fieldMetaData.getSerialized()) {
      writeSerialized(o, fieldNumber);
      return;
    }
    // Unlike the reader, this takes the type id from the field's type metadata; o must match the
    // type the id selects, or that case's cast throws ClassCastException.
    int typeId = fieldMetaData.getTypeMetaData().getId();
    switch (typeId) {
      case 130:
        // The Byte, Double and Boolean values are passed uncast and converted inside their
        // writers; the other wrappers are cast here.
        writeByteWrapper(o, fieldNumber, fieldMetaData);
        break;
      case 131:
        writeCharWrapper((Character)o, fieldNumber, fieldMetaData);
        break;
      case 132:
        writeIntWrapper((Integer)o, fieldNumber, fieldMetaData);
        break;
      case 136:
        writeFloatWrapper((Float)o, fieldNumber, fieldMetaData);
        break;
      case 137:
        writeDoubleWrapper(o, fieldNumber, fieldMetaData);
        break;
      case 138:
        writeBooleanWrapper(o, fieldNumber, fieldMetaData);
        break;
      case 133:
        writeShortWrapper((Short)o, fieldNumber, fieldMetaData);
        break;
      case 134:
        writeLongWrapper((Long)o, fieldNumber, fieldMetaData);
        break;
      case 19:
        writeBigDecimal((BigDecimal)o, fieldNumber);
        break;
      case 20:
        writeBigInteger((BigInteger)o, fieldNumber);
        break;
      case 11:
        writeDate((Date)o, fieldNumber);
        break;
      case 24:
        writeTime((Time)o, fieldNumber);
        break;
      case 25:
        writeDateOnly((com.midaza.jdo.Date)o, fieldNumber);
        break;
      // Type id 1 goes through writeObject, the same embedded-or-reference choice the reader
      // makes.
      case 1:
        writeObject(o, fieldNumber);
        break;
      case 21:
        writeLocale((Locale)o, fieldNumber);
        break;
      case 12:
        _writeBlob(o, fieldNumber);
        break;
      case 26:
        _writeStorage(o, fieldNumber);
        break;
      case 257: {
        writeArray(o, fieldNumber);
        break;
      }
      case 17: {
        writeCollection(o, fieldNumber);
        break;
      }
      case 22: {
        writeMap(o, fieldNumber);
        break;
      }

      // Primitive arrays
      case 259:
        writeChars((char[])o, fieldNumber);
        break;
      case 258:
        writeBytes((byte[])o, fieldNumber);
        break;
      case 260:
        writeInts((int[])o, fieldNumber);
        break;
      case 264:
        writeFloats((float[])o, fieldNumber);
        break;
      case 265:
        writeDoubles((double[])o, fieldNumber);
        break;
      case 261:
        writeShorts((short[])o, fieldNumber);
        break;
      case 262:
        writeLongs((long[])o, fieldNumber);
        break;
      case 266:
        writeBooleans((boolean[])o, fieldNumber);
        break;

      // Object arrays
      case 263:
        writeStrings((String[])o, fieldNumber);
        break;
      case 280:
        writeTimes((Time[])o, fieldNumber);
        break;
      case 281:
        writeDatesOnly((com.midaza.jdo.Date[])o, fieldNumber);
        break;
      case 267:
        writeDates(o, fieldNumber);
        break;
      case 276:
        writeBigIntegers((Object[])o, fieldNumber);
        break;
      case 275:
        writeBigDecimals((Object[])o, fieldNumber);
        break;
      case 277:
        writeLocales((Object[])o, fieldNumber);
        break;

      case 268: {
        _writeBlobs((Object[])o, fieldNumber);
        break;
      }
      case 282: {
        _writeStorages((Object[])o, fieldNumber);
        break;
      }
      default:
        throw bindingSupport().
          runtime("unrecognized slot " +
                  "type: " + typeId).Throw();
    }
  }

  protected void writeByteWrapper(Object o, int fieldNumber, FieldMetaData fieldMetaData) {
    if (o != null) {
      // A null Byte is stored as 0, so on read it cannot be told apart from a real 0.
      providedByteField(null, fieldNumber, CommonTypeCast.Tobyte((Byte)o));
    } else {
      providedByteField(null, fieldNumber, (byte)0);
    }
  }

  protected void writeCharWrapper(Character o, int fieldNumber, FieldMetaData fieldMetaData) {
    if (o != null) {
      providedCharField(null, fieldNumber, o.charValue());
    } else {
      providedCharField(null, fieldNumber, (char)0);
    }
  }

  protected void writeIntWrapper(Integer o, int fieldNumber, FieldMetaData fieldMetaData) {
    // As with Byte, a null Integer is stored as 0; the char, short, long and float writers below
    // follow the same rule.
    if (o != null) {
      providedIntField(null, fieldNumber, o.intValue());
    } else {
      providedIntField(null, fieldNumber, 0);
    }
  }

  protected void writeShortWrapper(Short o, int fieldNumber, FieldMetaData fieldMetaData) {
    if (o != null) {
      providedShortField(null, fieldNumber, o.shortValue());
    } else {
      providedShortField(null, fieldNumber, (short)0);
    }
  }

  protected void writeLongWrapper(Long o, int fieldNumber, FieldMetaData fieldMetaData) {
    if (o != null) {
      providedLongField(null, fieldNumber, o.longValue());
    } else {
      providedLongField(null, fieldNumber, 0);
    }
  }

  protected void writeFloatWrapper(Float o, int fieldNumber, FieldMetaData fieldMetaData) {
    if (o != null) {
      providedFloatField(null, fieldNumber, o.floatValue());
    } else {
      providedFloatField(null, fieldNumber, (float)0.0);
    }
  }

  protected void writeDoubleWrapper(Object o, int fieldNumber, FieldMetaData fieldMetaData) {
    if (o != null) {
      providedDoubleField(null, fieldNumber, CommonTypeCast.Todouble((Double)o));
    } else {
      providedDoubleField(null, fieldNumber, 0.0);
    }
  }

  protected void writeBooleanWrapper(Object o, int fieldNumber, FieldMetaData fieldMetaData) {
    // A null Boolean is stored as false, and a null Double as 0.0 above.
    if (o != null) {
      providedBooleanField(null, fieldNumber, CommonTypeCast.Toboolean((Boolean)o));
    } else {
      providedBooleanField(null, fieldNumber, false);
    }
  }

  protected void writeLocale(Locale o, int fieldNumber) {
    if (o != null) {
      // For a locale like English United States this gives "en_US", the language_country_variant
      // form that ObjectReader.parseLocaleString splits back; a null Locale is written as a null
      // string.
      providedStringField(null, fieldNumber, o.toString());
    } else {
      providedStringField(null, fieldNumber, null);
    }
  }

  /**
   * Converts each element with toString, keeps null elements null and passes a null array through
   * as null; e.g. {BigInteger 7, null} becomes {"7", null}. Used for Locale, BigInteger and
   * BigDecimal arrays, which the reader parses back.
   */
  private final void writeAsStrings(Object[] o, int fieldNumber) {
    if (o != null) {
      String[] arr = new String[o.length];
      for (int i = o.length - 1; i >= 0; i--) {
        arr[i] = o[i] == null ? null : o[i].toString();
      }
      writeStrings(arr, fieldNumber);
    } else {
      writeStrings(null, fieldNumber);
    }
  }

  protected void writeLocales(Object[] o, int fieldNumber) {
    writeAsStrings(o, fieldNumber);
  }

  protected void writeBigInteger(BigInteger o, int fieldNumber) {
    if (o != null) {
      providedStringField(null, fieldNumber, o.toString());
    } else {
      providedStringField(null, fieldNumber, null);
    }
  }

  protected void writeBigIntegers(Object[] o, int fieldNumber) {
    writeAsStrings(o, fieldNumber);
  }

  protected void writeBigDecimal(BigDecimal o, int fieldNumber) {
    if (o != null) {
      // BigDecimal.toString may use exponent notation, e.g. "1E+3", which the BigDecimal string
      // constructor on the read side turns back into the same value and scale.
      providedStringField(null, fieldNumber, o.toString());
    } else {
      providedStringField(null, fieldNumber, null);
    }
  }

  protected void writeBigDecimals(Object[] o, int fieldNumber) {
    writeAsStrings(o, fieldNumber);
  }

  protected final void _writeObject(Object o) {

    LocalTransaction transaction = getTransaction();
    Object foo = null;
    // Only an exact TrackedDate is offered to writeSpecial first, because the class equality test
    // excludes subclasses; if writeSpecial declines, the value continues to the cast below.
    if (o != null && o.getClass() == TrackedDate.class) {
      if (writeSpecial(o)) {
        return;
      }
    }

    try {
      // The cast decides whether o is persistence-capable; null casts without error and leads to a
      // null reference, and a ClassCastException sends non-persistent values to the fallback.
      foo = (PersistenceCapable) o;
    } catch (ClassCastException e) {
      if (writeSpecial(o)) {
        return;
      }

      // When the transaction has the null-out flag set, the non-persistent value is dropped;
      // otherwise it is handed to the persistence manager's cast2persistent.
      if ((transaction.getFlags() & TransactionFlags.MASK_NULL_OUT_NON_PERSISTENT) != 0) {
        // non-persistent objects are written as null references
        foo = null;
      } else {
        transaction.getLocalPersistenceManager().cast2persistent(o);
      }
    }

    if (foo != null) {
      PersistenceCapable p_object = (PersistenceCapable)foo;
      // inside a flush the object is only made provisionally persistent
      if ((transaction.getFlags() & TransactionFlags.MASK_INSIDE_FLUSH) != 0) {
        LocalPersistenceManager mlpm = getLocalPersistenceManager();
        mlpm.makeProvisionallyPersistent(p_object);
        // On this path the reference is the provisional object's internal id, not a state
        // manager's ref.
        writeReference(LocalPersistenceManager.getInternalObjectId(p_object));
      } else {
        // Outside a flush, makePersistentNoAssertGetStateManager returns the state manager whose
        // ref is written.
        LocalStateManager lsm =
          getLocalPersistenceManager().makePersistentNoAssertGetStateManager(p_object, false);
        writeReference(lsm.getRef());
      }
    } else {
      // Null values and non-persistent values that were nulled out are written as a null
      // reference.
      writeReference(null);
    }
  }

  protected void _writeBlob(Object o, int fieldNumber) {
    // The binding support unwraps the application blob into its LocalBlob; a null value skips that
    // step and is written as null.
    LocalBlob blob =
      o != null ?
      getLocalStateManager().getLocalPersistenceManager().
      bindingSupport().getBlobImp(o) : null;
    if (blob != null) {
      // Assigning binds the blob to this writer's state manager before writeBlob stores it.
      blob.assign(getLocalStateManager(), true);
    }
    writeBlob(blob, fieldNumber);
  }

  private void _writeBlobs(Object[] o, int fieldNumber) {
    if (o == null) {
      // A null array passes straight through as null, since casting null cannot fail.
      writeBlobs((LocalBlob[])o, fieldNumber);
    } else {
      LocalBlob[] blobs = new LocalBlob[o.length];
      BindingSupport bindingSupport = getLocalStateManager().getLocalPersistenceManager().
      bindingSupport();
      for (int i = 0; i < o.length; i++) {
        // Each element is unwrapped and bound like a single blob, and null elements stay null.
        blobs[i] = (o[i] == null ? null :
                    bindingSupport.getBlobImp(o[i]));
        if (blobs[i] != null) {
          blobs[i].assign(getLocalStateManager(), true);
        }
      }
      writeBlobs(blobs, fieldNumber);
    }
  }

  private void _writeStorage(Object o, int fieldNumber) {
    // Storage values take the blob write path, matching ObjectReader, which reads storage arrays
    // through readBlobs.
    _writeBlob(o, fieldNumber);
  }

  private void _writeStorages(Object[] o, int fieldNumber) {
    _writeBlobs(o, fieldNumber);
  }

  protected abstract Object _writeEmbeddedObject(Object o);

  protected boolean writeSpecial(Object o) {
    // A true result means a subclass has fully written the value itself; the default declines, so
    // _writeObject continues on the reference path.
    return false;
  }

  /**
   * No-op Resource cleanup; subclasses holding resources can override free and freeNative.
   */
  public void free() {

  }

  public void freeNative() {

  }

  protected abstract void writeReference(Referencable referencable);

  public abstract void writeBytes(byte[] data, int fieldNumber);

  public abstract void writeChars(char[] data, int fieldNumber);

  public abstract void writeInts(int[] data, int fieldNumber);

  public abstract void writeShorts(short[] data, int fieldNumber);

  public abstract void writeLongs(long[] data, int fieldNumber);

  public abstract void writeBooleans(boolean[] data, int fieldNumber);

  public abstract void writeStrings(String[] data, int fieldNumber);

  public abstract void writeFloats(float[] data, int fieldNumber);

  public abstract void writeDoubles(double[] data, int fieldNumber);

  public abstract void writeBlob(Object data, int fieldNumber);

  public abstract void writeBlobs(Object[] data, int fieldNumber);

  public abstract void writeDate(Object data, int fieldNumber);

  public abstract void writeDates(Object data, int fieldNumber);

  protected abstract void writeDateOnly(com.midaza.jdo.Date data, int fieldNumber);

  protected abstract void writeDatesOnly(com.midaza.jdo.Date[] data, int fieldNumber);

  protected abstract void writeTime(Time data, int fieldNumber);

  protected abstract void writeTimes(Time[] data, int fieldNumber);

  public abstract void writeSerialized(Object b, int fieldNumber);

  public abstract void writeArray(Object b, int fieldNumber);

  /**
   * By default, a collection field is written like a plain object slot, embedded or by reference
   * according to the class metadata.
   */
  public void writeCollection(Object b, int fieldNumber){writeObject(b,fieldNumber);}

  protected abstract void writeMap(Object b, int fieldNumber);

  public abstract void writeTimeSpan(Object b, int fieldNumber);

  public abstract void writeTimeSpans(Object b, int fieldNumber);
}
