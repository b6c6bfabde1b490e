/*
 * Writes one persistence-capable object's field values into a native writer identified by hdl.
 * openForInsert or openForUpdate binds a state manager and, when hdl is still 0, prepares the
 * native member layout: beginPrepare, one prepareMember or prepareEmbeddedMember per field in
 * class-manager slot order, then endPrepare. Values then arrive through the providedXxxField
 * callbacks and writeXxx methods, each forwarding to an ObjectWriterMethods call with hdl and
 * converting LibraryRuntimeException into the binding's exception. Embedded objects reuse child
 * writers made during preparation, taken in that same order, while embedded collections are
 * flattened into primitive arrays by a static CollectionWriter table indexed by base type id.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.Blob;
import com.midaza.jdo.Time;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.ObjectWriterMethods;
import com.midaza.rt.db.ClassManager;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.ObjectWriter;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.SerializedPersistentOutputStream;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.TypeMetaData;
import com.midaza.tools.schema.BaseTypeId;
import com.bralevo.core.common.CommonTypeCast;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

public abstract class AbstractObjectWriter extends ObjectWriter {

   protected static final String spaceName = "ODMG30";

   /**
    * Zero is what openForInsert and openForUpdate read as the cue to run initializeAccessor; being
    * private, it changes only through setHdl, and every native call in this class passes it to
    * name the target writer.
    */
   private long hdl; // Handle to native POETObjectWriter object.

   /**
    * Hold all the native slot POETEmbeddedObjectWriter objects
    */
   private List embeddedSlotObjectWriters = new ArrayList();
   /**
    * Walks embeddedSlotObjectWriters while one object is written; null means the next embedded
    * field starts again at the first child writer. _writeEmbeddedObject creates it lazily and
    * advances it once per embedded field, so the n-th embedded write uses the n-th writer added
    * during preparation; resetSlotIterator clears it when the writer moves to another object.
    */
   private Iterator embeddedSlotOWIterator;

   protected AbstractObjectWriter(ClassMetaData cmd) {
      super(cmd);
   }

   /**
    * Binds the writer to the given state manager for an update, then prepares the native layout if
    * hdl is still 0. The test and the preparation run while holding the transaction's sync object,
    * so they are not interleaved between threads using that transaction. The slot iterator is
    * reset afterwards so the first embedded field of the new object takes the first child writer.
    */
   public void openForUpdate(LocalStateManager lsm) {
      setDelegee(lsm);
      POETTransaction txn = (POETTransaction)getTransaction();

      synchronized (txn.getSyncObject()) {
         if (hdl == 0) {
            initializeAccessor();
         }
      }
      resetSlotIterator();
   }

   /**
    * Same sequence as openForUpdate: bind the state manager, prepare under the transaction's sync
    * object if hdl is 0, then restart the embedded-writer iteration for the new object.
    */
   public void openForInsert(LocalStateManager lsm) {
      setDelegee(lsm);
      POETTransaction txn = (POETTransaction)getTransaction();

      synchronized (txn.getSyncObject()) {
         if (hdl == 0) {
            initializeAccessor();
         }
      }
      resetSlotIterator();
   }

   /**
    * Reset the iterator for slot, must call when switch objectWriter for another object
    */
   protected final void resetSlotIterator() {
      embeddedSlotOWIterator = null;
   }

   /**
    * Only drops the state manager; hdl, the prepared members and the child writers remain, so a
    * later open on this writer skips preparation when hdl is nonzero.
    */
   public void close() {
      setDelegee(null);
   }

   /**
    * Preparation runs in this order: the subclass opens the native prepare, members are described
    * one by one, and endPrepare closes it; any step the native side rejects throws the converted
    * binding exception.
    */
   void initializeAccessor() {
      beginPrepare(myClassMetaData);
      initializeMemberAccessors();
      endPrepare();
   }

   /**
    * Describes every field to the native writer, in the order given by the class manager's slot
    * numbers. For a field stored as an embedded object a child writer is built and prepared first,
    * so its handle exists when the parent registers it; the child is also appended to
    * embeddedSlotObjectWriters, whose order _writeEmbeddedObject later relies on. All other fields
    * are registered with an adjusted type id and an item type name.
    */
   private void initializeMemberAccessors() {
      int i;
      int numberOfFields = myClassMetaData.getNumberOfFields();
      POETClassManager cmgr = (POETClassManager)
         getLocalPersistenceManager().getClassManager();
      // slotNums[i] is the field number of the i-th member; the loop reads getNumberOfFields()
      // entries from it.
      int[] slotNums = cmgr.getSlotNums(getClassMetaData());
      for (i = 0; i < numberOfFields; ++i) {
         FieldMetaData fmd =
            getClassMetaData().getFieldMetaData(slotNums[i]);
         
         // Only a stored-embedded field whose type is neither a collection nor built in, and which
         // is not serialized, gets its own child writer; embedded collections, maps and serialized
         // values fall through to prepareMember.
         if (fmd.getStoredEmbedded() && !fmd.getTypeMetaData().isCollection() 
               && !fmd.getTypeMetaData().isBuiltIn() 
               && !fmd.getSerialized()) {
            // embedded object
            POETEmbeddedObjectWriter writer = cmgr.makeEmbeddedWriter(cmgr
                  .getClassMetaDataForField(fmd));
            //make delegee to current transaction
            writer.setDelegee(getDelegee());
            // The child shares the parent's current state manager and is fully prepared here,
            // recursing through its own embedded fields, before its handle is read for
            // prepareEmbeddedMember below.
            writer.initializeAccessor();
            // The list order is the order in which _writeEmbeddedObject hands out child writers.
            embeddedSlotObjectWriters.add(writer);
            prepareEmbeddedMember(fmd.getName(), writer.getHdl());
         } else {
            // The type id is adjusted in a fixed order: serialized fields take 18 with the 0x80
            // bit untouched, other nullable fields lose the 0x80 bit when the field has a nonzero
            // null value (0x88 would become 0x08), and incremental fields take 26 regardless of
            // the earlier steps. The wrapper writers at the end of this class branch on the same
            // getNullValue test.
            int typeId = fmd.getTypeMetaData().getId();
            // 0x80 marks a nullable item type
            boolean isNullable = (typeId & 0x80) != 0;
            if (fmd.getSerialized()) {
               typeId = 18;
            }
            else if (isNullable && (fmd.getNullValue() != 0))
               typeId = typeId & ~0x80;
            // Checked last, so an incremental field is prepared as 26 even when it is also
            // serialized or nullable.
            if (fmd.getIncremental())
               typeId = 26;
            String itemType;
            // For type id 22 the item type name comes from the field's map-entry class metadata
            // rather than its item type; writeEmbeddedMap uses the same map-entry metadata when
            // writing the value.
            if (typeId == 22) {
               itemType = getLocalPersistenceManager().getClassManager()
                  .getMapEntryClassMetaData(fmd).getName();
            } else {
               itemType = fmd.getItemType().getName();
            }
            // prepareMember may still replace the item type name before the native call.
            prepareMember(fmd.getName(), typeId, fmd.getSpecialFlags(),
               itemType);
         }
      }
   }

   /**
    * Arrays whose items are user-embedded go into a collection of embedded objects named by the
    * field's item type; all other arrays go into the plain native collection. Both wrappers are
    * fetched from the native writer on each call.
    */
   public void writeArray(Object value, int slot) {
      if (myClassMetaData.slotIsItemsUserEmbedded(slot))
         getCollectionOfEmbedded(myClassMetaData.getFieldMetaData(slot)
               .getItemType().getName()).assign(value);
      else
         getCollection().assign(value);
   }

   /**
    * Wraps this writer's native non-persistent collection-of-embedded handle for the given element
    * type name, tied to the current local state manager; a native failure becomes the binding's
    * exception.
    */
   protected POETCollectionOfEmbedded getCollectionOfEmbedded(
         String collectedTypeName) {
      try {
         POETClassManager cmgr = (POETClassManager)
            getLocalPersistenceManager().getClassManager();
         LocalStateManager lsm = getLocalStateManager();

         return cmgr.makeCollectionOfEmbedded(
            ObjectWriterMethods._getCollectionOfEmbeddedNonPers(hdl),
            collectedTypeName, lsm);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Wraps this writer's native collection handle, read anew on every call, together with the
    * persistence manager; the 0 is passed unchanged to makeCollection.
    */
   protected POETCollection getCollection() {
      try {
         POETClassManager cmgr = (POETClassManager)
            getLocalPersistenceManager().getClassManager();
         return cmgr.makeCollection(getLocalPersistenceManager(),
            ObjectWriterMethods._getCollection(hdl), 0);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * @hidden
    */
   protected void writeReference(Referencable ref) {
      try {
         if (ref == null) {
            ObjectWriterMethods._writeReference(0, 0, (short) 0, 0, hdl, 
               getTxn().db.hdl);
         } else {
            ObjectWriterMethods._writeReference(ref._pt_getBlkId(), ref
                  ._pt_getLVal(), ref._pt_getHVal(), ref._pt_getClassId(), hdl,
               getTxn().db.hdl);
         }
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Like the other primitive callbacks below, this ignores pc and fieldNumber and sends only the
    * value with hdl; no member identity travels with it.
    */
   public void providedByteField(PersistenceCapable pc, int fieldNumber,
         byte currentValue) {
      try {
         ObjectWriterMethods._writeByte(currentValue, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   public void providedCharField(PersistenceCapable pc, int fieldNumber,
         char currentValue) {
      try {
         ObjectWriterMethods._writeChar(currentValue, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   public void providedIntField(PersistenceCapable pc, int fieldNumber,
         int currentValue) {
      try {
         ObjectWriterMethods._writeInt(currentValue, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   public void providedShortField(PersistenceCapable pc, int fieldNumber,
         short currentValue) {
      try {
         ObjectWriterMethods._writeShort(currentValue, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   public void providedLongField(PersistenceCapable pc, int fieldNumber,
         long currentValue) {
      try {
         ObjectWriterMethods._writeLong(currentValue, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   public void providedBooleanField(PersistenceCapable pc, int fieldNumber,
         boolean currentValue) {
      try {
         ObjectWriterMethods._writeBoolean(currentValue, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * The only primitive-style callback that consults field metadata: a String field marked
    * serialized is stored as a blob plus reference collection through writeSerialized, matching
    * the type id 18 given to serialized fields during preparation.
    */
   public void providedStringField(PersistenceCapable pc, int fieldNumber,
         String currentValue) {
      try {
         if (myClassMetaData.getFieldMetaData(fieldNumber).getSerialized())
            writeSerialized(currentValue, fieldNumber);
         else
            ObjectWriterMethods._writeString(currentValue, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   public void providedFloatField(PersistenceCapable pc, int fieldNumber,
         float currentValue) {
      try {
         ObjectWriterMethods._writeFloat(currentValue, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   public void providedDoubleField(PersistenceCapable pc, int fieldNumber,
         double currentValue) {
      try {
         ObjectWriterMethods._writeDouble(currentValue, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Converts the Date to an int array with TypeConverter and sends its first six entries to
    * _writeDate; a value that is not a Date throws ClassCastException at the cast.
    */
   public void writeDate(Object value, int slot) {
      try {
         int arr[];
         boolean useDate = true;
         arr = TypeConverter.dateToPoetDate((Date) value);
         if (useDate) {
            ObjectWriterMethods._writeDate(arr[0], arr[1], arr[2], arr[3], arr[4], 
                  arr[5], hdl);
         } else {
            ObjectWriterMethods._writeDateTimeN(arr[0], arr[1], arr[2], arr[3], arr[4],
                  arr[5], arr[6], hdl);
         }
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * The slot is not used; the array, including a null one, goes straight to the native writer, as
    * with the other primitive array writers below.
    */
   public void writeBytes(byte[] value, int slot) {
      try {
         ObjectWriterMethods._writeBytes(value, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Expects value/flag pairs as built by the nullable collection writers and writeByteWrapper: a
    * null element becomes {0, 1} and the byte 7 becomes {7, 0}, so the array is twice as long as
    * the element count.
    */
   private void writeNullBytes(byte[] value) {
      try {
         ObjectWriterMethods._writeByteWrappers(value, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }
   
   public void writeChars(char[] value, int slot) {
      try {
         ObjectWriterMethods._writeChars(value, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Same pair layout as writeNullBytes, with char values and 0 or 1 as the flag.
    */
   private void writeNullChars(char[] value) {
      try {
         ObjectWriterMethods._writeCharWrappers(value, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   public void writeInts(int[] value, int slot) {
      try {
         ObjectWriterMethods._writeInts(value, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Receives int value/flag pairs, built by collectionWriter[33] (also serving index 35) and
    * writeIntWrapper.
    */
   private void writeNullInts(int[] value) {
      try {
         ObjectWriterMethods._writeIntWrappers(value, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }
   
   public void writeShorts(short[] value, int slot) {
      try {
         ObjectWriterMethods._writeShorts(value, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Receives short value/flag pairs, built by collectionWriter[31] and writeShortWrapper.
    */
   private void writeNullShorts(short[] value) {
      try {
         ObjectWriterMethods._writeShortWrappers(value, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }
   
   public void writeLongs(long[] value, int slot) {
      try {
         ObjectWriterMethods._writeLongs(value, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Receives long value/flag pairs, built by collectionWriter[39] (also serving index 45) and
    * writeLongWrapper.
    */
   private void writeNullLongs(long[] value) {
      try {
         ObjectWriterMethods._writeLongWrappers(value, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Unlike most array writers, the boolean ones pass the length separately; a null array is sent
    * with length 0.
    */
   public void writeBooleans(boolean[] value, int slot) {
      try {
         ObjectWriterMethods._writeBooleans(value, value == null ? 0
              : value.length, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Public, unlike the other pair writers, but with the same layout: each element becomes its
    * value followed by true for null or false for present, so [true, null] arrives as {true,
    * false, false, true} with length 4.
    */
   public void writeNullBooleans(boolean[] value) {
      try {
         ObjectWriterMethods._writeBooleanWrappers(value, value == null ? 0
              : value.length, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Length is passed separately, 0 for a null array; null elements travel inside the array
    * unchanged.
    */
   public void writeStrings(String[] value, int slot) {
      try {
         ObjectWriterMethods._writeStrings(value, value != null ? value.length
               : 0, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   public void writeFloats(float[] value, int slot) {
      try {
         ObjectWriterMethods._writeFloats(value, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Receives float value/flag pairs from collectionWriter[37] and writeFloatWrapper.
    */
   private void writeNullFloats(float[] value) {
      try {
         ObjectWriterMethods._writeFloatWrappers(value, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   public void writeDoubles(double[] value, int slot) {
      try {
         ObjectWriterMethods._writeDoubles(value, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Receives double value/flag pairs from collectionWriter[38] and writeDoubleWrapper.
    */
   private void writeNullDoubles(double[] value) {
      try {
         ObjectWriterMethods._writeDoubleWrappers(value, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * The value must be a Date[]; TypeConverter turns the whole array into the native date form
    * before the single native call.
    */
   public void writeDates(Object value, int slot) {
      try {
         ObjectWriterMethods._writeDates(TypeConverter
            .dateArrayToPoetDate((Date[]) value), hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   public void writeTimeSpan(Object value, int slot) {
      try {
         Object ts = null;
         throw bindingSupport().notImplemented("TimeSpan").Throw();
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   public void writeTimeSpans(Object value, int slot) {
      try {
         throw bindingSupport().notImplemented("TimeSpan").Throw();
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * For a stored-embedded collection the item type comes from the class manager, and elements are
    * written as value/flag pairs when the field's null element value is 0.
    */
   public void writeCollection(Object value, int slot) {
      if (myClassMetaData.slotIsStoredEmbedded(slot)) {
         POETClassManager cmgr = (POETClassManager)
            getLocalPersistenceManager().getClassManager();
         FieldMetaData fmd = myClassMetaData.getFieldMetaData(slot);
         TypeMetaData tmd = cmgr.getItemTypeForField(fmd);
         boolean userEmb = myClassMetaData.slotIsItemsUserEmbedded(slot);
         // Embedded Collection<Embedded> is kept where it is - in the parent
         writeEmbeddedCollection((java.util.Collection) value, tmd.getName(),
            userEmb, fmd.getNullElement() == 0);
      } else {
         // otherwise, a Java Collection is a persistence capable object
         writeObject(value, slot);
      }
   }

   /**
    * User-embedded elements go to the collection-of-embedded wrapper. Otherwise the element type
    * name and the null-element flag select an entry of collectionWriter through BaseTypeId; a null
    * name selects index 0, the plain native collection, which is how writeSerialized stores its
    * reference list. Only indexes filled by the static initializer hold a writer. When the
    * collection itself is persistence capable it is then given this writer's local state manager.
    */
   private void writeEmbeddedCollection(java.util.Collection value,
         String collectedTypeName, boolean userEmbedded, boolean nullElements) {
      if (userEmbedded) {
         getCollectionOfEmbedded(collectedTypeName).assign(value, false);
      } else {
         int id = 0;
         if (collectedTypeName != null)
            id = BaseTypeId.getBaseTypeId(collectedTypeName, nullElements,
               false);
         collectionWriter[id].writeCollection(this, value, nullElements, false);
      }
      if (value != null  && value instanceof PersistenceCapable) {
         ((PersistenceCapable) value).jdoReplaceStateManager(getLocalStateManager());
      }
   }
   
   // Writers for embedded collections, indexed by base type id
   private static final CollectionWriter[] collectionWriter = new CollectionWriter[47];

   static {
      // Index 0 passes the collection unchanged to the native collection; the other entries
      // convert boxed elements to primitive arrays. Several indexes share one instance: 3 uses
      // 8's, 43 uses 27's, 35 uses 33's and 45 uses 39's.
      collectionWriter[0] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            writer.getCollection().assign(items, false);
         }
      };
      // Boolean elements. With nullWrappers each element takes two slots, value then null flag, so
      // [true, null, false] becomes {true, false, false, true, false, false}; without it a null
      // element is written as false and the array has one slot per element. A null collection is
      // passed on as a null array in both cases.
      collectionWriter[28] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            if (nullWrappers) {
               boolean items2[] = null;
               if (items != null) {
                  items2 = new boolean[items.size() * 2];
                  int i = 0;
                  for (Boolean item : (java.util.Collection<Boolean>) items) {
                     if (item == null) {
                        items2[i++] = false; // null value
                        items2[i++] = true; // null flag
                     } else {
                        items2[i++] = CommonTypeCast.Toboolean(item);
                        items2[i++] = false; // null flag
                     }
                  }
               }
               writer.writeNullBooleans(items2);
            } else {
               boolean items2[] = null;
               if (items != null) {
                  items2 = new boolean[items.size()];
                  int i = 0;
                  for (Boolean item : (java.util.Collection<Boolean>) items) {
                     items2[i++] = item == null ? false : CommonTypeCast.Toboolean(item);
                  }
               }
               writer.writeBooleans(items2, -1);
            }
         }
      };
      // Character elements map one to one, a null becoming '\0'; nullWrappers is not consulted
      // here or in the other single-slot writers, so a null and a zero element are stored alike.
      collectionWriter[6] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            char items2[] = null;
            if (items != null) {
               items2 = new char[items.size()];
               int i = 0;
               for (Character item : (java.util.Collection<Character>) items) {
                  items2[i++] = item == null ? (char) 0 : item;
               }
            }
            writer.writeChars(items2, -1);
         }
      };
      // Byte elements, one slot each, with null written as 0.
      collectionWriter[1] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            byte items2[] = null;
            if (items != null) {
               items2 = new byte[items.size()];
               int i = 0;
               for (Byte item : (java.util.Collection<Byte>) items) {
                  items2[i++] = item == null ? (byte) 0 : CommonTypeCast.Tobyte(item);
               }
            }
            writer.writeBytes(items2, -1);
         }
      };
      collectionWriter[2] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            short items2[] = null;
            if (items != null) {
               items2 = new short[items.size()];
               int i = 0;
               for (Short item : (java.util.Collection<Short>) items) {
                  items2[i++] = item == null ? (short) 0 : item;
               }
            }
            writer.writeShorts(items2, -1);
         }
      };
      // Integer elements, one slot each, with null written as 0; this instance also serves index
      // 3.
      collectionWriter[8] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            int items2[] = null;
            if (items != null) {
               items2 = new int[items.size()];
               int i = 0;
               for (Integer item : (java.util.Collection<Integer>) items) {
                  items2[i++] = item == null ? 0 : item;
               }
            }
            writer.writeInts(items2, -1);
         }
      };
      collectionWriter[3] = collectionWriter[8];
      // Long elements, null written as 0; this instance also serves index 43.
      collectionWriter[27] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            long items2[] = null;
            if (items != null) {
               items2 = new long[items.size()];
               int i = 0;
               for (Long item : (java.util.Collection<Long>) items) {
                  items2[i++] = item == null ? (long) 0 : item;
               }
            }
            writer.writeLongs(items2, -1);
         }
      };
      collectionWriter[43] = collectionWriter[27];
      // Float elements, null written as 0.0f.
      collectionWriter[5] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            float items2[] = null;
            if (items != null) {
               items2 = new float[items.size()];
               int i = 0;
               for (Float item : (java.util.Collection<Float>) items) {
                  items2[i++] = item == null ? (float) 0 : item;
               }
            }
            writer.writeFloats(items2, -1);
         }
      };
      // Double elements converted through CommonTypeCast, null written as 0.0.
      collectionWriter[4] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            double items2[] = null;
            if (items != null) {
               items2 = new double[items.size()];
               int i = 0;
               for (Double item : (java.util.Collection<Double>) items) {
                  items2[i++] = item == null ? (double) 0 : CommonTypeCast.Todouble(item);
               }
            }
            writer.writeDoubles(items2, -1);
         }
      };
      // Elements of any class are stored by their toString() text, for example a BigDecimal 1.50
      // as "1.50"; null elements stay null in the String array.
      collectionWriter[12] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            String items2[] = null;
            if (items != null) {
               items2 = new String[items.size()];
               int i = 0;
               for (Object item : (java.util.Collection<Object>) items) {
                  items2[i++] = item == null ? null : item.toString();
               }
            }
            writer.writeStrings(items2, -1);
         }
      };
      // Elements are cast to Date, so a non-Date element throws ClassCastException; null elements
      // are kept and passed to writeDates.
      collectionWriter[20] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            Date items2[] = null;
            if (items != null) {
               items2 = new Date[items.size()];
               int i = 0;
               for (Iterator it = items.iterator(); it.hasNext();) {
                  items2[i++] = (Date) it.next();
               }
            }
            writer.writeDates(items2, -1);
         }
      };
      // Same copy as index 20, in a separate instance.
      collectionWriter[41] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            Date items2[] = null;
            if (items != null) {
               items2 = new Date[items.size()];
               int i = 0;
               for (Iterator it = items.iterator(); it.hasNext();) {
                  items2[i++] = (Date) it.next();
               }
            }
            writer.writeDates(items2, -1);
         }
      };
      // Nullable Byte elements as pairs: (5, null) becomes {5, 0, 0, 1}. The pair writers that
      // follow for Short, Character, Integer, Float, Double and Long use the same layout.
      collectionWriter[29] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            byte items2[] = null;
            if (items != null) {
               items2 = new byte[items.size() * 2];
               int i = 0;
               for (Byte item : (java.util.Collection<Byte>) items) {
                  if (item == null) {
                     items2[i++] = 0; // null value
                     items2[i++] = 1; // null flag
                  } else {
                     items2[i++] = CommonTypeCast.Tobyte(item);
                     items2[i++] = 0; // null flag
                  }
               }
            }
            writer.writeNullBytes(items2);
         }
      };
      collectionWriter[31] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            short items2[] = null;
            if (items != null) {
               items2 = new short[items.size() * 2];
               int i = 0;
               for (Short item : (java.util.Collection<Short>) items) {
                  if (item == null) {
                     items2[i++] = 0; // null value
                     items2[i++] = 1; // null flag
                  } else {
                     items2[i++] = item;
                     items2[i++] = 0; // null flag
                  }
               }
            }
            writer.writeNullShorts(items2);
         }
      };
      collectionWriter[32] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            char items2[] = null;
            if (items != null) {
               items2 = new char[items.size() * 2];
               int i = 0;
               for (Character item : (java.util.Collection<Character>) items) {
                  if (item == null) {
                     items2[i++] = 0; // null value
                     items2[i++] = 1; // null flag
                  } else {
                     items2[i++] = item;
                     items2[i++] = 0; // null flag
                  }
               }
            }
            writer.writeNullChars(items2);
         }
      };
      // Integer pairs; this instance also serves index 35.
      collectionWriter[33] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            int items2[] = null;
            if (items != null) {
               items2 = new int[items.size() * 2];
               int i = 0;
               for (Integer item : (java.util.Collection<Integer>) items) {
                  if (item == null) {
                     items2[i++] = 0; // null value
                     items2[i++] = 1; // null flag
                  } else {
                     items2[i++] = item;
                     items2[i++] = 0; // null flag
                  }
               }
            }
            writer.writeNullInts(items2);
         }
      };
      collectionWriter[35] = collectionWriter[33];
      collectionWriter[37] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            float items2[] = null;
            if (items != null) {
               items2 = new float[items.size() * 2];
               int i = 0;
               for (Float item : (java.util.Collection<Float>) items) {
                  if (item == null) {
                     items2[i++] = 0; // null value
                     items2[i++] = 1; // null flag
                  } else {
                     items2[i++] = item;
                     items2[i++] = 0; // null flag
                  }
               }
            }
            writer.writeNullFloats(items2);
         }
      };
      collectionWriter[38] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            double items2[] = null;
            if (items != null) {
               items2 = new double[items.size() * 2];
               int i = 0;
               for (Double item : (java.util.Collection<Double>) items) {
                  if (item == null) {
                     items2[i++] = 0; // null value
                     items2[i++] = 1; // null flag
                  } else {
                     items2[i++] = CommonTypeCast.Todouble(item);
                     items2[i++] = 0; // null flag
                  }
               }
            }
            writer.writeNullDoubles(items2);
         }
      };
      // Long pairs; this instance also serves index 45.
      collectionWriter[39] = new CollectionWriter() {

         public void writeCollection(AbstractObjectWriter writer, java.util.Collection items, boolean nullWrappers,
               boolean incremental) {
            long items2[] = null;
            if (items != null) {
               items2 = new long[items.size() * 2];
               int i = 0;
               for (Long item : (java.util.Collection<Long>) items) {
                  if (item == null) {
                     items2[i++] = 0; // null value
                     items2[i++] = 1; // null flag
                  } else {
                     items2[i++] = item;
                     items2[i++] = 0; // null flag
                  }
               }
            }
            writer.writeNullLongs(items2);
         }
      };
      collectionWriter[45] = collectionWriter[39];
   }
   
   /**
    * Implemented by each collectionWriter entry; receives the writer to call back into, the
    * collection to store (possibly null), whether elements are written as value/flag pairs, and an
    * incremental flag.
    */
   interface CollectionWriter {
      void writeCollection(AbstractObjectWriter writer, java.util.Collection value,
            boolean nullElements, boolean incremental);
   }

   
   /**
    * The value is cast to the native blob wrapper, so another type throws ClassCastException; null
    * sends blob handle 0.
    */
   public void writeBlob(Object value, int slot) {
      POETBlob poetBlob = (POETBlob) value;
      long blobHdl = poetBlob == null ? 0 : poetBlob.blobHdl;
      try {
         ObjectWriterMethods._writeBlob(blobHdl, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   public void writeBlobs(Object[] value, int slot) {
      throw bindingSupport().notImplemented("writeBlobs").Throw();
   }

   /**
    * Converts the date-only value into three ints for the native call; writeTime below does the
    * same for times.
    */
   protected void writeDateOnly(com.midaza.jdo.Date value, int slot) {
      try {
         int arr[] = TypeConverter.dateOnlyToPtDate(value);
         ObjectWriterMethods._writeDateOnly(arr[0], arr[1], arr[2], hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * The array forms convert the whole array with TypeConverter before one native call.
    */
   protected void writeDatesOnly(com.midaza.jdo.Date[] value, int slot) {
      try {
         ObjectWriterMethods._writeDatesOnly(TypeConverter
               .dateOnlyArrayToPtDateArray(value), hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   protected void writeTime(Time value, int slot) {
      try {
         int arr[] = TypeConverter.timeToPtTime(value);
         ObjectWriterMethods._writeTime(arr[0], arr[1], arr[2], hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   protected void writeTimes(Time[] value, int slot) {
      try {
         ObjectWriterMethods._writeTimes(TypeConverter
               .timeArrayToPtTimeArray(value), hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * @hidden
    */
   public void afterWriteEmbeddedObject(long embeddedOwidHdl) {
      // Tells the native parent writer, identified by hdl, that the child writer with the given
      // handle has received all its fields; _writeEmbeddedObject calls it after provideFields.
      try {
         ObjectWriterMethods._afterWriteEmbeddedObject(embeddedOwidHdl, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Each serialized field produces two writes: a blob holding the Java serialization of the
    * value, then a plain collection of the persistent references met while serializing. A null
    * value still writes both, a null blob and a null collection, so the member sequence is the
    * same either way. A value that is not Serializable is rejected before any write.
    */
   public void writeSerialized(Object value, int slot) {
      if (value == null) {
         _writeBlob(null, slot);
         writeEmbeddedCollection(null, null, false, false);
      } else {
         if (!(value instanceof Serializable))
            throw bindingSupport().runtime(
                  "data-member (type " + value.getClass().getName()
                        + ") is not serializable").Throw();

         LocalPersistenceManager lpm = getLocalPersistenceManager();
         Blob blob = new Blob(lpm);
         // Output reaches the blob through a 4096-byte buffer.
         BufferedOutputStream baos = new BufferedOutputStream(blob
               .getOutputStream(), 4096);
         SerializedPersistentOutputStream objStr = null;
         try {
            objStr = new SerializedPersistentOutputStream(baos, lpm, true, true);
            objStr.writeObject(value);
            objStr.close();
         } catch (IOException ex) {
            // On failure both streams are closed with secondary errors ignored, and a binding
            // runtime error replaces the IOException, so nothing is written for this slot.
            try {
               if (objStr != null)
                  objStr.close();
            } catch (IOException ignored) {
            }
            try {
               baos.close();
            } catch (IOException ignored) {
            }
            throw bindingSupport().runtime(
                  "IO error: unable to create or write to output stream (Blob)")
                  .Throw();
         }
         // The reference list is read after the stream is closed and goes through the
         // null-type-name path, collectionWriter index 0.
         _writeBlob(blob, slot);
         writeEmbeddedCollection(objStr.getPersRefsArray(), null, false, false);
      }
   }

   /**
    * Writes an embedded object with the child writer prepared for the next embedded field and
    * returns the same object; it depends on being called once per embedded field, in preparation
    * order, after the iterator was reset for this object.
    */
   protected Object _writeEmbeddedObject(Object value) {
      if (embeddedSlotOWIterator == null)
         embeddedSlotOWIterator = embeddedSlotObjectWriters.iterator();

      // Advancing happens before the null check, so a rejected null still consumes a child writer;
      // more calls than prepared writers make next() throw NoSuchElementException.
      POETEmbeddedObjectWriter embeddedOW = (POETEmbeddedObjectWriter) embeddedSlotOWIterator
            .next();
      if (value == null)
         throw bindingSupport().runtime(
               "attempt to write embedded object that is null").Throw();

      getTransaction();

      Object lpc = null;

      PersistenceCapable pc;
      // A value that is not PersistenceCapable is reported as objectNotPersistent rather than as a
      // ClassCastException.
      try {
         pc = (PersistenceCapable) value;
      } catch (ClassCastException x) {
         throw bindingSupport().objectNotPersistent(value).Throw();
      }
      // The child shares this writer's state manager and restarts its own iterator, so its nested
      // embedded fields begin at its first child writer.
      embeddedOW.setDelegee(getDelegee());
      embeddedOW.resetSlotIterator();

      // The slot numbers come from the embedded object's own class metadata, the same ordering
      // source used when the child writer was prepared.
      ClassManager cmgr = getLocalPersistenceManager().getClassManager();
      // Fields in the embedded object should be provided immediately        
      embeddedOW.provideFields(pc, this, cmgr.getSlotNums(cmgr
            .getClassMetaData(pc)));
      // call non-persistent version _afterWriteEmbeddedObject
      afterWriteEmbeddedObject(embeddedOW.getHdl());
      // Once written, the embedded object is attached to this writer's local state manager.
      pc.jdoReplaceStateManager(getLocalStateManager());

      return pc;
   }

   /**
    * Called before the members are prepared to let subclasses start the native prepare.
    * 
    * @param clazz
    */
   protected abstract void beginPrepare(ClassMetaData clazz);

   // Native handle of this writer
   public final long getHdl() {
      return hdl;
   }

   /**
    * Called by subclasses; once the value is nonzero, later opens skip preparation.
    */
   protected final void setHdl(long hdl) {
      this.hdl = hdl;
   }

   // Populate change log 'MemberDescription'
   private void prepareMember(String name, int slotTypeId, 
         int specialFlags, String slotItemType) {
      // BigDecimal, BigInteger and Locale item types are declared to the native side as String;
      // the rewritten name is also what appears in the error message, which names the class,
      // field, type id, flags and item type.
      if (BigDecimal.class.getName().equals(slotItemType) || BigInteger.class.getName().equals(slotItemType)
            || Locale.class.getName().equals(slotItemType))
         slotItemType = String.class.getName();
      try {
         ObjectWriterMethods._prepareMember(name, slotTypeId,
            specialFlags, slotItemType, hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert("In " + myClassMetaData.getName()
            + "." + name + ": slotTypeId=" + slotTypeId + " specialFlags="
            + specialFlags + " slotItemType=" + slotItemType + " ", e,
            bindingSupport()).Throw();
      }
   }
   
   // Populate change log 'EmbeddedMemberDescription'
   private void prepareEmbeddedMember(String name, long embeddedOwidHdl) {
      // Registers the child's handle under the field name; failures are reported with an "In
      // (<embedded>)" prefix followed by class and field name.
      try {
         ObjectWriterMethods._prepareEmbeddedMember(name, hdl,
            embeddedOwidHdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert("In (<embedded>)"
            + myClassMetaData.getName() + "." + name + " ", e, bindingSupport()
            ).Throw();
      }
   }

   /**
    * Closes the preparation opened by beginPrepare; initializeAccessor calls it after all members
    * are described.
    */
   void endPrepare() {
      try {
         ObjectWriterMethods._endPrepare(hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   public void resetNativeSlotCounter() {
      try {
         ObjectWriterMethods._resetSlotCounter(hdl);
      } catch (LibraryRuntimeException e) {
         throw ExceptionConverter.convert(e, bindingSupport()).Throw();
      }
   }

   /**
    * Returns the class meta-data associated with the change log object
    * 
    * @return Class meta-data associated with the change log object
    */
   final ClassMetaData getClassMetaData() {
      return myClassMetaData;
   }

   /**
    * @hidden
    */
   public POETTransaction getTxn() {
      return (POETTransaction) getTransaction();
   }

   /**
    * Only maps stored embedded in the object are supported; any other map slot throws the
    * binding's unsupported error.
    */
   protected void writeMap(Object value, int slot) {
      if (myClassMetaData.slotIsStoredEmbedded(slot))
         writeEmbeddedMap((Map) value, slot);
      else
         throw bindingSupport().unsupported("non-embedded map").Throw();
   }

   /**
    * The map is written as a collection of embedded map-entry objects, using the same map-entry
    * class metadata that gave the item type for type id 22 during preparation; a
    * persistence-capable map is then given the current delegate as its state manager.
    */
   private void writeEmbeddedMap(Map value, int slot) {
      FieldMetaData fmd = myClassMetaData.getFieldMetaData(slot);
      ClassMetaData mapEntryCmd = getLocalPersistenceManager()
            .getClassManager().getMapEntryClassMetaData(fmd);
      POETCollectionOfEmbedded colOfEmbedded = getCollectionOfEmbedded(mapEntryCmd
            .getName());
      colOfEmbedded.assign(value);
      if (value != null && value instanceof PersistenceCapable) {
         ((PersistenceCapable) value).jdoReplaceStateManager(getDelegee());
      }
   }
   
   /**
    * When the field declares a nonzero null value the superclass handles it, matching the cleared
    * 0x80 bit from preparation. Otherwise the wrapper is sent as a two-slot pair: null becomes {0,
    * 1} and the Byte 9 becomes {9, 0}. The value is cast to Byte, so another type throws
    * ClassCastException.
    */
   protected void writeByteWrapper(Object value, int slot, FieldMetaData fmd) {
      if (fmd.getNullValue() != 0) {
         super.writeByteWrapper(value, slot, fmd);
         return;
      }

      byte items2[] = new byte[2];
      if (value == null) {
         items2[0] = 0; // null value
         items2[1] = 1; // null flag
      } else {
         items2[0] = CommonTypeCast.Tobyte((Byte) value);
         items2[1] = 0; // null flag
      }
      writeNullBytes(items2);
   }

   /**
    * Same rule as writeByteWrapper for Character: null gives {0, 1} and 'A' gives {'A', 0}.
    */
   protected void writeCharWrapper(Character value, int slot, FieldMetaData fmd) {
      if (fmd.getNullValue() != 0) {
         super.writeCharWrapper(value, slot, fmd);
         return;
      }

      char items2[] = new char[2];
      if (value == null) {
         items2[0] = 0; // null value
         items2[1] = 1; // null flag
      } else {
         items2[0] = value;
         items2[1] = 0; // null flag
      }
      writeNullChars(items2);
   }

   /**
    * Same rule for Integer: null gives {0, 1} and 42 gives {42, 0}.
    */
   protected void writeIntWrapper(Integer value, int slot, FieldMetaData fmd) {
      if (fmd.getNullValue() != 0) {
         super.writeIntWrapper(value, slot, fmd);
         return;
      }

      int items2[] = new int[2];
      if (value == null) {
         items2[0] = 0; // null value
         items2[1] = 1; // null flag
      } else {
         items2[0] = value;
         items2[1] = 0; // null flag
      }
      writeNullInts(items2);
   }

   /**
    * Same rule for Short, with the pair sent through writeNullShorts.
    */
   protected void writeShortWrapper(Short value, int slot, FieldMetaData fmd) {
      if (fmd.getNullValue() != 0) {
         super.writeShortWrapper(value, slot, fmd);
         return;
      }

      short items2[] = new short[2];
      if (value == null) {
         items2[0] = 0; // null value
         items2[1] = 1; // null flag
      } else {
         items2[0] = value;
         items2[1] = 0; // null flag
      }
      writeNullShorts(items2);
   }

   /**
    * Same rule for Long, with the pair sent through writeNullLongs.
    */
   protected void writeLongWrapper(Long value, int slot, FieldMetaData fmd) {
      if (fmd.getNullValue() != 0) {
         super.writeLongWrapper(value, slot, fmd);
         return;
      }

      long items2[] = new long[2];
      if (value == null) {
         items2[0] = 0; // null value
         items2[1] = 1; // null flag
      } else {
         items2[0] = value;
         items2[1] = 0; // null flag
      }
      writeNullLongs(items2);
   }

   /**
    * Same rule for Float; a null is stored as 0.0f with flag 1.
    */
   protected void writeFloatWrapper(Float value, int slot, FieldMetaData fmd) {
      if (fmd.getNullValue() != 0) {
         super.writeFloatWrapper(value, slot, fmd);
         return;
      }

      float items2[] = new float[2];
      if (value == null) {
         items2[0] = 0; // null value
         items2[1] = 1; // null flag
      } else {
         items2[0] = value;
         items2[1] = 0; // null flag
      }
      writeNullFloats(items2);
   }

   /**
    * Same rule for Double; the value arrives as Object and is cast to Double, then converted
    * through CommonTypeCast.
    */
   protected void writeDoubleWrapper(Object value, int slot, FieldMetaData fmd) {
      if (fmd.getNullValue() != 0) {
         super.writeDoubleWrapper(value, slot, fmd);
         return;
      }

      double items2[] = new double[2];
      if (value == null) {
         items2[0] = 0; // null value
         items2[1] = 1; // null flag
      } else {
         items2[0] = CommonTypeCast.Todouble((Double) value);
         items2[1] = 0; // null flag
      }
      writeNullDoubles(items2);
   }

   /**
    * Same rule with boolean flags: null gives {false, true} and Boolean.TRUE gives {true, false}.
    */
   protected void writeBooleanWrapper(Object value, int slot, FieldMetaData fmd) {
      if (fmd.getNullValue() != 0) {
         super.writeBooleanWrapper(value, slot, fmd);
         return;
      }

      boolean items2[] = new boolean[2];
      if (value == null) {
         items2[0] = false; // null value
         items2[1] = true; // null flag
      } else {
         items2[0] = CommonTypeCast.Toboolean((Boolean) value);
         items2[1] = false; // null flag
      }
      writeNullBooleans(items2);
   }
}
