/*
 * Keeps a set of distinct ints in a plain int array, which JDO can persist as the class's only
 * managed field. Every read and write of the array goes through jdoGetarray and jdoSetarray. These
 * touch the field directly while no StateManager is attached and otherwise defer to the manager,
 * so lazy loading and change tracking work once the object is managed. The public mutators build a
 * new array rather than edit in place, store it through the setter, then call markModified on the
 * shared DatabaseHolder. The remaining jdo methods let the JDO implementation attach a
 * StateManager, read flags and move field values by field number.
 */
package com.id.shared.app.persist;

import com.id.shared.app.DatabaseHolder;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class IntArrayWrapper implements PersistenceCapable {
   /**
    * Field number 0 in the JDO metadata. addInt keeps it free of duplicates and the constructor
    * starts it empty, but setArray(null) can still make it null, which contains and addInt handle.
    */
   int[] array;
   public static final long serialVersionUID = -7523887230393337686L;
   /**
    * Set by jdoReplaceStateManager or jdoNewInstance; while it is null, every status query answers
    * false or null and field access is direct.
    */
   protected transient StateManager jdoStateManager;
   /**
    * A positive value makes reads ask the StateManager whether the field is loaded, and any
    * nonzero value routes writes through it; zero means direct access.
    */
   protected transient byte jdoFlags;
   public static final long _pt_enhancerVersion = 864691137058766849L;
   private static final int jdoInheritedFieldCount = 0;
   private static final String[] jdoFieldNames = new String[] {"array"};
   private static final Class[] jdoFieldTypes;
   private static final byte[] jdoFieldFlags = new byte[] {5};
   private static final Class jdoPersistenceCapableSuperclass = null;
   private static Class array$I;
   private static Class class$com$id$shared$app$persist$IntArrayWrapper;
   public static final long _pt_persistentClassUID = 2901304844249338488L;

   static {
      jdoFieldTypes = new Class[] {array$I != null?array$I:(array$I = loadClass("[I"))};
      // Registers the class with JDOImplHelper along with a prototype instance that jdoNewInstance
      // is later called on; the field-name, type and flag arrays are filled first because static
      // initializers run in textual order.
      JDOImplHelper.registerClass(class$com$id$shared$app$persist$IntArrayWrapper != null?class$com$id$shared$app$persist$IntArrayWrapper:(class$com$id$shared$app$persist$IntArrayWrapper = loadClass("com.id.shared.app.persist.IntArrayWrapper")), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new IntArrayWrapper());
   }

   /**
    * Stores the array through jdoSetarray, then reports this object to DatabaseHolder via
    * markModified.
    */
   public void setArray(int[] array) {
      jdoSetarray(this, array);
      DatabaseHolder.sharedInstance().markModified(this);
   }

   public int[] getArray() {
      return jdoGetarray(this);
   }

   /**
    * Linear scan over the current array; a null array counts as empty, so contains(5) on null is
    * false.
    */
   public boolean contains(int i) {
      if(jdoGetarray(this) == null) {
         return false;
      } else {
         for(int loc = 0; loc < jdoGetarray(this).length; ++loc) {
            if(jdoGetarray(this)[loc] == i) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Appends i only if absent, so the array acts as an insertion-ordered set: adding 4 to [3, 7]
    * gives [3, 7, 4] and returns true, while adding 7 again returns false and skips markModified.
    */
   public boolean addInt(int i) {
      if(this.contains(i)) {
         return false;
      } else {
         // A null array is replaced by a one-element array instead of being grown.
         if(jdoGetarray(this) == null) {
            jdoSetarray(this, new int[1]);
            jdoGetarray(this)[0] = i;
         } else {
            // Copies into a fresh array one longer, since Java arrays have fixed length.
            int[] grown = new int[jdoGetarray(this).length + 1];
            System.arraycopy(jdoGetarray(this), 0, grown, 0, jdoGetarray(this).length);
            grown[grown.length - 1] = i;
            jdoSetarray(this, grown);
         }

         DatabaseHolder.sharedInstance().markModified(this);
         return true;
      }
   }

   /**
    * Returns the index i had before removal, or -1 when it is absent, in which case nothing
    * changes and markModified is not called.
    */
   public int removeInt(int i) {
      if(!this.contains(i)) {
         return -1;
      } else {
         // Sized for one removal: only the first occurrence of i is dropped. Order is kept:
         // removing 7 from [3, 7, 5] gives [3, 5] and returns 1.
         int[] shrunk = new int[jdoGetarray(this).length - 1];
         int j = 0;
         int result = -1;

         for(int k = 0; k < jdoGetarray(this).length; ++k) {
            // Once result holds an index, every later element is copied, so exactly length - 1
            // values are written and j never overruns shrunk.
            if(jdoGetarray(this)[k] != i || result != -1) {
               shrunk[j++] = jdoGetarray(this)[k];
            } else {
               result = k;
            }
         }

         jdoSetarray(this, shrunk);
         DatabaseHolder.sharedInstance().markModified(this);
         return result;
      }
   }

   /**
    * Each status query answers false, and each identity getter null, for an instance with no
    * StateManager; otherwise the manager answers.
    */
   public final boolean jdoIsPersistent() {
      return this.jdoStateManager == null?false:this.jdoStateManager.isPersistent(this);
   }

   public final boolean jdoIsTransactional() {
      return this.jdoStateManager == null?false:this.jdoStateManager.isTransactional(this);
   }

   public final boolean jdoIsNew() {
      return this.jdoStateManager == null?false:this.jdoStateManager.isNew(this);
   }

   public final boolean jdoIsDirty() {
      return this.jdoStateManager == null?false:this.jdoStateManager.isDirty(this);
   }

   public final boolean jdoIsDeleted() {
      return this.jdoStateManager == null?false:this.jdoStateManager.isDeleted(this);
   }

   public final void jdoMakeDirty(String fieldName) {
      if(this.jdoStateManager != null) {
         this.jdoStateManager.makeDirty(this, fieldName);
      }

   }

   public final PersistenceManager jdoGetPersistenceManager() {
      return this.jdoStateManager == null?null:this.jdoStateManager.getPersistenceManager(this);
   }

   public final Object jdoGetObjectId() {
      return this.jdoStateManager == null?null:this.jdoStateManager.getObjectId(this);
   }

   public final Object jdoGetTransactionalObjectId() {
      return this.jdoStateManager == null?null:this.jdoStateManager.getTransactionalObjectId(this);
   }

   public final void jdoReplaceFlags() {
      if(this.jdoStateManager != null) {
         this.jdoFlags = this.jdoStateManager.replacingFlags(this);
      }

   }

   /**
    * Bulk variants loop over the given numbers; any number other than 0 makes the per-field method
    * throw JDOFatalInternalException after earlier entries were already processed.
    */
   public final void jdoReplaceFields(int[] fieldNumbers) {
      for(int i = 0; i < fieldNumbers.length; ++i) {
         this.jdoReplaceField(fieldNumbers[i]);
      }

   }

   public final void jdoProvideFields(int[] fieldNumbers) {
      for(int i = 0; i < fieldNumbers.length; ++i) {
         this.jdoProvideField(fieldNumbers[i]);
      }

   }

   /**
    * The cast requires obj to be an IntArrayWrapper; any other type raises ClassCastException
    * before a field is copied.
    */
   public final void jdoCopyFields(Object obj, int[] fieldNumbers) {
      for(int i = 0; i < fieldNumbers.length; ++i) {
         this.jdoCopyField((IntArrayWrapper)obj, fieldNumbers[i]);
      }

   }

   /**
    * Asks the StateManager only when jdoFlags is positive and the field is not loaded, passing the
    * cached array to getObjectField; otherwise the field is read directly.
    */
   static final int[] jdoGetarray(IntArrayWrapper instance) {
      if(instance.jdoFlags > 0) {
         StateManager stateManager = instance.jdoStateManager;
         if(stateManager != null) {
            int fieldIndex = 0 + jdoInheritedFieldCount;
            if(!stateManager.isLoaded(instance, fieldIndex)) {
               return (int[])stateManager.getObjectField(instance, fieldIndex, instance.array);
            }
         }
      }

      return instance.array;
   }

   /**
    * With a nonzero flag and a StateManager, the old and new arrays go to setObjectField, which is
    * left to store the value; otherwise the field is assigned directly.
    */
   static final void jdoSetarray(IntArrayWrapper instance, int[] obj) {
      if(instance.jdoFlags != (byte)0) {
         StateManager stateManager = instance.jdoStateManager;
         if(stateManager != null) {
            stateManager.setObjectField(instance, 0 + jdoInheritedFieldCount, instance.array, obj);
            return;
         }
      }

      instance.array = obj;
   }

   /**
    * Synchronized so replacements cannot interleave; an existing manager chooses its successor,
    * while a first assignment must pass checkAuthorizedStateManager, which may throw
    * SecurityException.
    */
   public final synchronized void jdoReplaceStateManager(StateManager sm) throws SecurityException {
      if(this.jdoStateManager != null) {
         this.jdoStateManager = this.jdoStateManager.replacingStateManager(this, sm);
      } else {
         JDOImplHelper.checkAuthorizedStateManager(sm);
         this.jdoStateManager = sm;
      }
   }

   /**
    * Field numbers are offset by jdoInheritedFieldCount, which is zero, so only 0 is valid; this
    * expects an attached StateManager to supply the value.
    */
   public void jdoReplaceField(int fieldNumber) {
      switch(fieldNumber - jdoInheritedFieldCount) {
      case 0:
         this.array = (int[])this.jdoStateManager.replacingObjectField(this, fieldNumber);
         return;
      default:
         throw new JDOFatalInternalException("Illegal Field");
      }
   }

   public void jdoProvideField(int fieldNumber) {
      switch(fieldNumber - jdoInheritedFieldCount) {
      case 0:
         this.jdoStateManager.providedObjectField(this, fieldNumber, this.array);
         return;
      default:
         throw new JDOFatalInternalException("Illegal Field");
      }
   }

   /**
    * Takes the other instance's array reference rather than a copy, so both then share one array.
    */
   protected void jdoCopyField(IntArrayWrapper obj, int fieldNumber) {
      switch(fieldNumber - jdoInheritedFieldCount) {
      case 0:
         this.array = obj.array;
         return;
      default:
         throw new JDOFatalInternalException("Illegal Field");
      }
   }

   protected final void jdoPreSerialize() {
      if(this.jdoStateManager != null) {
         this.jdoStateManager.preSerialize(this);
      }

   }

   private static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The clone is detached with flags 0 and no StateManager, so its accessors use fields directly.
    */
   private Object jdoSuperClone() {
      try {
         IntArrayWrapper copy = (IntArrayWrapper)super.clone();
         copy.jdoFlags = 0;
         copy.jdoStateManager = null;
         return copy;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * jdoFlags is still 0 here, so the write goes straight to the field, and every new instance,
    * the registered prototype included, starts with an empty array.
    */
   public IntArrayWrapper() {
      jdoSetarray(this, new int[0]);
   }

   protected static int jdoGetManagedFieldCount() {
      return 1 + jdoInheritedFieldCount;
   }

   /**
    * The constructor runs before flags and manager are set, so its empty array is assigned
    * directly; only then does the instance become managed with flags 1. The oid is unused.
    */
   public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
      IntArrayWrapper result = new IntArrayWrapper();
      result.jdoFlags = 1;
      result.jdoStateManager = sm;
      return result;
   }

   public PersistenceCapable jdoNewInstance(StateManager sm) {
      IntArrayWrapper result = new IntArrayWrapper();
      result.jdoFlags = 1;
      result.jdoStateManager = sm;
      return result;
   }

   /**
    * No object-id class is defined: both factories return null and the key-copy methods do
    * nothing.
    */
   public Object jdoNewObjectIdInstance() {
      return null;
   }

   public Object jdoNewObjectIdInstance(String key) {
      return null;
   }

   public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
   }

   public void jdoCopyKeyFieldsToObjectId(Object oid) {
   }

   public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
   }

   public void jdoCopyKeyFieldsFromObjectId(Object oid) {
   }

   // Rethrows any throwable without having to declare it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable propagates unchanged whether checked or
      // not; the RuntimeException return type lets callers write throw rethrow(...).
      throw (T) thrown;
   }
}
