/*
 * Turns stored slot values back into the fields of a persistent instance. fill opens the reader
 * for a state manager, passes every slot number of the class to replaceFields, and closes the
 * reader afterwards even on failure. The object-field callback then dispatches on the slot's type
 * id to a typed read method. Subclasses supply the storage format through the abstract open, close
 * and read methods. This class converts stored strings to Locale, BigDecimal and BigInteger
 * values, boxes primitive reads into wrappers, and resolves references into objects through the
 * local persistence manager.
 */
package com.midaza.rt.db;

import com.midaza.jdo.Date;
import com.midaza.jdo.Time;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.util.resource.Resource;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

import javax.jdo.spi.PersistenceCapable;

/**
 * A reader is bound to one class's metadata, and because fill is synchronized, a single instance
 * runs one fill at a time.
 */
public abstract class ObjectReader extends DelegatingStateManager implements Resource {

  /**
   * Metadata of the class being read, which supplies slot types and the embedded and serialized
   * flags; the no-argument constructor leaves it null, so a subclass using that constructor must
   * set it before any read.
   */
  protected ClassMetaData myClassMetaData;

  protected ObjectReader(ClassMetaData classMetaData) {
    myClassMetaData = classMetaData;
  }

  protected ObjectReader() {
  }

  public synchronized void fill(LocalStateManager sm, PersistenceCapable p_Object) {

    // This is computed before open, so the reader is told up front whether lock flag 16 is clear
    // on the state manager; while that lock is held, okToMarkAsDirty is false.
    boolean okToMarkAsDirty = !sm.isLocked((short) 16);
    try {
      // close sits in the finally block, so it also runs when open itself throws; subclass close
      // methods therefore see calls after a failed open.
      open(sm, okToMarkAsDirty);
      readSlots(sm, p_Object);
    } finally {
      close();
    }
  }

  /**
   * Reads all slots of the class into the given instance.
   */
  protected void readSlots(LocalStateManager sm, PersistenceCapable p_Object) {
    // The slot numbers come from the class manager for this class's metadata, the same source
    // ObjectWriter.writeSlots uses, so both directions cover the same slots.
    replaceFields(p_Object, sm, getLocalPersistenceManager().getClassManager().getSlotNums(myClassMetaData));
  }

  public abstract void open(LocalStateManager sm, boolean okToMarkAsDirty);

  public abstract void close();

  public void dispose(){
    // hook to allow releasing resources held during field reading
  }

  /**
   * Embedded slots are decoded in place by the subclass; any other slot holds a reference that
   * _readObject resolves into an object.
   */
  public Object readObject(int slot) {
    if (myClassMetaData.slotIsStoredEmbedded(slot)) {
      return _readEmbeddedObject(slot);
    } else {
      return _readObject(slot);
    }
  }

  @Override
  public Object replacingObjectField(PersistenceCapable p_Object,
                                     int fieldNumber) {
    FieldMetaData fieldMetaData = myClassMetaData.getFieldMetaData(fieldNumber);
    // A serialized field skips the type switch entirely, whatever its declared type.
    if (fieldMetaData.getSerialized()) {
      return readSerialized(fieldNumber);
    }
    // The type id comes from the class's slot type table, and each id selects exactly one typed
    // read; an id with no case raises a runtime error built by the binding support.
    int typeId = myClassMetaData.getSlotTypeId(fieldNumber);
    switch (typeId) {
      // The wrapper cases read a primitive and box it, so a wrapper field never reads back as null
      // on this path.
      case 130:
        return readByteWrapper(fieldNumber, fieldMetaData);
      case 131:
        return readCharWrapper(fieldNumber, fieldMetaData);
      case 132:
        return readIntWrapper(fieldNumber, fieldMetaData);
      case 136:
        return readFloatWrapper(fieldNumber, fieldMetaData);
      case 137:
        return readDoubleWrapper(fieldNumber, fieldMetaData);
      case 138:
        return readBooleanWrapper(fieldNumber, fieldMetaData);
      case 133:
        return readShortWrapper(fieldNumber, fieldMetaData);
      case 134:
        return readLongWrapper(fieldNumber, fieldMetaData);
      case 19:
        return readBigDecimal(fieldNumber);
      case 20:
        return readBigInteger(fieldNumber);
      case 11:
        return readDate(fieldNumber);
      case 24:
        return readTime(fieldNumber);
      case 25:
        return readDateOnly(fieldNumber);
      case 21:
        return readLocale(fieldNumber);
      // Type id 1 is a plain object slot, which readObject resolves either as embedded or by
      // reference.
      case 1:
        return readObject(fieldNumber);
      case 12:
        return _readBlob(fieldNumber);
      case 26:
        return _readStorage(fieldNumber);
      case 257: {
        return readArray(fieldNumber);
      }
      case 17: {
        return readCollection(fieldNumber);
      }
      case 22: {
        return readMap(fieldNumber);
      }

      // Primitive arrays
      case 259:
        return readChars(fieldNumber);
      case 258:
        return readBytes(fieldNumber);
      case 260:
        return readInts(fieldNumber);
      case 264:
        return readFloats(fieldNumber);
      case 265:
        return readDoubles(fieldNumber);
      case 261:
        return readShorts(fieldNumber);
      case 262:
        return readLongs(fieldNumber);
      case 266:
        return readBooleans(fieldNumber);

      // Object arrays
      case 263:
        return readStrings(fieldNumber);
      case 280:
        return readTimes(fieldNumber);
      case 281:
        return readDatesOnly(fieldNumber);
      case 267:
        return readDates(fieldNumber);
      case 276:
        return readBigIntegers(fieldNumber);
      case 275:
        return readBigDecimals(fieldNumber);
      case 277:
        return readLocales(fieldNumber);
      case 268:
        return _readBlobs(fieldNumber);
      case 282:
        return _readStorages(fieldNumber);
      default:
        throw getLocalStateManager().getLocalPersistenceManager().
          bindingSupport().runtime("unrecognized slot " +
                                   "type: " + typeId).Throw();
    }
  }

  protected Byte readByteWrapper(int fieldNumber, FieldMetaData fieldMetaData) {
    // The primitive comes from replacingByteField with no instance; ObjectWriter stores a null
    // Byte as 0, so that field reads back as Byte 0 rather than null.
    return new Byte(replacingByteField(null, fieldNumber));
  }

  protected Character readCharWrapper(int fieldNumber, FieldMetaData fieldMetaData) {
    return new Character(replacingCharField(null, fieldNumber));
  }

  protected Integer readIntWrapper(int fieldNumber, FieldMetaData fieldMetaData) {
    // This follows the byte wrapper pattern: an Integer written as null was stored as 0 and
    // returns as Integer 0.
    return new Integer(replacingIntField(null, fieldNumber));
  }

  protected Short readShortWrapper(int fieldNumber, FieldMetaData fieldMetaData) {
    return new Short(replacingShortField(null, fieldNumber));
  }

  protected Long readLongWrapper(int fieldNumber, FieldMetaData fieldMetaData) {
    return new Long(replacingLongField(null, fieldNumber));
  }

  protected Float readFloatWrapper(int fieldNumber, FieldMetaData fieldMetaData) {
    return new Float(replacingFloatField(null, fieldNumber));
  }

  protected Double readDoubleWrapper(int fieldNumber, FieldMetaData fieldMetaData) {
    return new Double(replacingDoubleField(null, fieldNumber));
  }

  protected Boolean readBooleanWrapper(int fieldNumber, FieldMetaData fieldMetaData) {
    // A Boolean written as null was stored as false, so it reads back as false.
    return new Boolean(replacingBooleanField(null, fieldNumber));
  }

  /**
   * Shared string read behind the Locale, BigDecimal and BigInteger conversions, all of which
   * store their values as text.
   */
  private final String readString(int fieldNumber) {
    return replacingStringField(null, fieldNumber);
  }

  protected Locale readLocale(int fieldNumber) {
    String rv = readString(fieldNumber);
    // A null stored string stays null instead of reaching parseLocaleString, which cannot take
    // null.
    return rv != null ? parseLocaleString(rv) : null;
  }

  protected Locale[] readLocales(int fieldNumber) {
    String[] s = readStrings(fieldNumber);
    if (s == null) {
      return null;
    }
    Locale[] ret = new Locale[s.length];
    // Null elements stay null; the backward loop fills the same positions a forward loop would.
    for (int i = s.length - 1; i >= 0; i--) {
      ret[i] = s[i] == null ? null : parseLocaleString(s[i]);
    }
    return ret;
  }

  protected BigDecimal readBigDecimal(int fieldNumber) {
    String rv = readString(fieldNumber);
    if (rv == null) {
      return null;
    } else if (rv.length() > 0) {
      return new BigDecimal(rv);
    } else {
      return new BigDecimal(0.0);
    }
  }

  protected BigDecimal[] readBigDecimals(int fieldNumber) {
    String[] s = readStrings(fieldNumber);
    if (s == null) {
      return null;
    }
    BigDecimal[] ret = new BigDecimal[s.length];
    for (int i = s.length - 1; i >= 0; i--) {
      if (s[i] == null) {
        ret[i] = null;
      } else if (s[i].length() > 0) {
        ret[i] = new BigDecimal(s[i]);
      } else {
        ret[i] = new BigDecimal(0.0);
      }
    }
    return ret;
  }

  protected BigInteger readBigInteger(int fieldNumber) {
    String rv = readString(fieldNumber);
    if (rv == null) {
      return null;
    } else if (rv.length() > 0) {
      return new BigInteger(rv);
    } else {
      return new BigInteger("0");
    }
  }

  protected BigInteger[] readBigIntegers(int fieldNumber) {
    String[] s = readStrings(fieldNumber);
    if (s == null) {
      return null;
    }
    BigInteger[] ret = new BigInteger[s.length];
    for (int i = s.length - 1; i >= 0; i--) {
      if (s[i] == null) {
        ret[i] = null;
      } else if (s[i].length() > 0) {
        ret[i] = new BigInteger(s[i]);
      } else {
        ret[i] = new BigInteger("0");
      }
    }
    return ret;
  }

  protected final Object _readObject(int fieldNumber) {
    // There are two forms of null: no reference at all, or a reference whose class id is 0.
    Referencable ref = readReference();
    Object result;
    if (ref == null) {
      return null;
    } else {
      int classId = ref._pt_getClassId();
      // class id 0 marks a null reference
      if (classId == 0) {
        result = null;
      } else {
        final LocalPersistenceManager lpm = getLocalPersistenceManager();
        // Class ids that the class manager marks as special bypass the persistence manager and go
        // to readSpecial.
        if (lpm.getClassManager().isSpecial(classId)) {
          result = readSpecial(classId, fieldNumber);
        } else {
          result = __readObject(lpm, ref);
        }
      }
      return result;
    }
  }

  /**
   * Overridable hook that turns a reference into an object; by default the persistence manager
   * resolves it.
   */
  protected Object __readObject(LocalPersistenceManager lpm, Referencable ref) {
    return lpm.getObject(ref);
  }

  protected abstract Object _readEmbeddedObject(int fieldNumber);

  /**
   * By default, special class ids yield null; a subclass overrides this to build those values
   * itself.
   */
  protected Object readSpecial(int _pt_classID, int fieldNumber) {
    return null;
  }

  public abstract Referencable readReference();

  public abstract byte[] readBytes(int fieldNumber);

  public abstract char[] readChars(int fieldNumber);

  public abstract int[] readInts(int fieldNumber);

  public abstract short[] readShorts(int fieldNumber);

  public abstract long[] readLongs(int fieldNumber);

  public abstract boolean[] readBooleans(int fieldNumber);

  public abstract String[] readStrings(int fieldNumber);

  public abstract float[] readFloats(int fieldNumber);

  public abstract double[] readDoubles(int fieldNumber);

  /**
   * Splits on the first two underscores only. "en_US" gives language en and country US;
   * "en_US_POSIX" adds variant POSIX; "x_y_z_w" keeps "z_w" as the variant; "de" leaves the
   * country empty. An empty variant selects the two-argument Locale constructor, and a null
   * argument throws NullPointerException at indexOf.
   */
  public static final Locale parseLocaleString(String str) {
    String LOCALE_SEP = "_";
    // parses strings of the form language[_country[_variant]]
    String language = str;
    String country = "";
    String variant = "";
    int i = str.indexOf(LOCALE_SEP.charAt(0));
    if (i >= 0) {
      language = str.substring(0, i);
      str = str.substring(i + 1);
      i = str.indexOf(LOCALE_SEP.charAt(0));
      if (i >= 0) {
        country = str.substring(0, i);
        variant = str.substring(i + 1);
      } else {
        country = str;
      }
    }
    if ("".equals(variant)) {
      return new Locale(language, country);
    } else {
      return new Locale(language, country, variant);
    }
  }

  public abstract Object readBlob(int fieldNumber);

  private Object _readBlob(int fieldNumber) {
    // The subclass result is cast to LocalBlob, so any other type throws ClassCastException; the
    // binding support then wraps it into the blob object handed to the field.
    LocalBlob blob = (LocalBlob)readBlob(fieldNumber);
    return getLocalStateManager().getLocalPersistenceManager().bindingSupport().makeBlob(blob);
  }

  public abstract Object[] readBlobs(int fieldNumber);

  private Object _readBlobs(int fieldNumber) {
    LocalBlob[] blobs = (LocalBlob[])readBlobs(fieldNumber);
    // A null array stays null; otherwise each element is wrapped separately into an array that the
    // binding support creates with the same length.
    if (blobs == null) {
      return null;
    }
    Object[] result = getLocalStateManager().getLocalPersistenceManager().bindingSupport().makeBlobArray(blobs.length);
    for (int i = 0; i < blobs.length; i++) {
      result[i] = getLocalStateManager().getLocalPersistenceManager().bindingSupport().makeBlob(blobs[i]);
    }
    return result;
  }

  public abstract Object readStorage(int fieldNumber);

  private Object _readStorage(int fieldNumber) {
    // Storage values share the blob representation but are wrapped by makeStorage instead of
    // makeBlob.
    LocalBlob blob = (LocalBlob)readStorage(fieldNumber);
    return getLocalStateManager().getLocalPersistenceManager().bindingSupport().makeStorage(blob);
  }

  private Object _readStorages(int fieldNumber) {
    // storage arrays are stored as blob arrays
    LocalBlob[] blobs = (LocalBlob[])readBlobs(fieldNumber);
    // This matches ObjectWriter, whose storage array write delegates to its blob array write.
    if (blobs == null) {
      return null;
    }
    Object[] result = getLocalStateManager().getLocalPersistenceManager().bindingSupport().makeStorageArray(blobs.length);
    for (int i = 0; i < blobs.length; i++) {
      result[i] = getLocalStateManager().getLocalPersistenceManager().bindingSupport().makeStorage(blobs[i]);
    }
    return result;
  }

  public abstract Object readDate(int fieldNumber);

  public abstract Object readDates(int fieldNumber);

  protected abstract Time readTime(int fieldNumber);

  protected abstract Time[] readTimes(int fieldNumber);

  protected abstract Date readDateOnly(int fieldNumber);

  protected abstract Date[] readDatesOnly(int fieldNumber);

  public abstract Object readSerialized(int fieldNumber);

  public abstract Object readArray(int fieldNumber);

  protected abstract Object readCollection(int fieldNumber);

  protected abstract Object readMap(int fieldNumber);

  protected abstract Object readTimeSpan(int fieldNumber);

  protected abstract Object readTimeSpans(int fieldNumber);

  /**
   * No-op Resource cleanup; subclasses holding resources can override free and freeNative.
   */
  public void free() {

  }

  public void freeNative() {

  }
}
