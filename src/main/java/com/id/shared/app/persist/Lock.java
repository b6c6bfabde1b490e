/*
 * Records a lock on an object named by an OID string: who asked for it, when it was taken in epoch
 * milliseconds, and in which mode. JDO persists these as four managed fields. Constructors and the
 * public get_/set_ pairs all go through per-field static accessors. These use direct field access
 * until a StateManager is attached and jdoFlags is nonzero, then delegate to the manager. Field
 * numbers 0 to 3 follow the order of jdoFieldNames and must match the accessors and the three
 * switch methods. The mode constants are plain static fields filled by _pt_staticInit, which the
 * static initializer runs before registering a prototype instance.
 */
package com.id.shared.app.persist;

import java.util.Date;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class Lock implements PersistenceCapable {
   /**
    * Assigned 0, 1 and 2 by _pt_staticInit rather than being final; the constructors record
    * LOCK_MODE_0 for an empty lock and LOCK_MODE_1 for one taken on an object.
    */
   public static transient int LOCK_MODE_0;
   public static transient int LOCK_MODE_1;
   public static transient int LOCK_MODE_2;
   /**
    * Field 2; it is null in a lock built with the no-arg constructor.
    */
   private String lockedObjectOID;
   /**
    * Epoch milliseconds when the lock was taken, or -1 from the no-arg constructor; age() reads
    * it.
    */
   private long lockTime;
   /**
    * Field 3; only the two-argument constructor or set_RequesterID give it a value, otherwise it
    * stays null.
    */
   private String requesterID;
   private int lockMode;
   public static final long serialVersionUID = -1940519511128306913L;
   protected transient StateManager jdoStateManager;
   protected transient byte jdoFlags;
   public static final long _pt_enhancerVersion = 864691137058766849L;
   private static final int jdoInheritedFieldCount = 0;
   /**
    * This order fixes the field numbers: lockMode 0, lockTime 1, lockedObjectOID 2, requesterID 3.
    * jdoFieldTypes and jdoFieldFlags hold one entry per name in the same order.
    */
   private static final String[] jdoFieldNames = new String[] {"lockMode", "lockTime", "lockedObjectOID", "requesterID"};
   private static final Class[] jdoFieldTypes;
   private static final byte[] jdoFieldFlags = new byte[] {5, 5, 5, 5};
   private static final Class jdoPersistenceCapableSuperclass = null;
   private static Class string$Class;
   private static Class class$com$id$shared$app$persist$Lock;
   public static final long _pt_persistentClassUID = -964569211083936364L;

   static {
      // Runs first so the mode constants are set before registerClass builds its prototype with
      // new Lock(); the name and flag arrays are already filled because their initializers come
      // earlier in the text.
      _pt_staticInit();
      // Types are listed in field-number order; both String entries reuse the cached string$Class.
      jdoFieldTypes = new Class[] {Integer.TYPE, Long.TYPE, string$Class != null?string$Class:(string$Class = loadClass("java.lang.String")), string$Class != null?string$Class:(string$Class = loadClass("java.lang.String"))};
      JDOImplHelper.registerClass(class$com$id$shared$app$persist$Lock != null?class$com$id$shared$app$persist$Lock:(class$com$id$shared$app$persist$Lock = loadClass("com.id.shared.app.persist.Lock")), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new Lock());
   }

   /**
    * Builds an empty lock: no object, time -1 and LOCK_MODE_0. With jdoFlags at 0, these writes
    * bypass any StateManager.
    */
   public Lock() {
      jdoSetlockedObjectOID(this, (String)null);
      jdoSetlockTime(this, -1L);
      jdoSetlockMode(this, LOCK_MODE_0);
   }

   /**
    * Stamps the current time in epoch milliseconds and sets LOCK_MODE_1; requesterID stays null.
    */
   public Lock(String objectId) {
      jdoSetlockedObjectOID(this, objectId);
      jdoSetlockTime(this, (new Date()).getTime());
      jdoSetlockMode(this, LOCK_MODE_1);
   }

   public Lock(String objectId, String requester) {
      this(objectId);
      jdoSetrequesterID(this, requester);
   }

   /**
    * Whole seconds since lockTime, truncated by integer division: a lock taken 2,999 ms ago
    * reports 2. For the no-arg constructor's lockTime of -1, the result is roughly the current
    * epoch time in seconds, and a future lockTime gives a negative age.
    */
   public long age() {
      return ((new Date()).getTime() - jdoGetlockTime(this)) / 1000L;
   }

   /**
    * Unlike the mutators of IntArrayWrapper, these setters never call DatabaseHolder.markModified.
    */
   public void set_LockedObjectOID(String lockedObjectOID) {
      jdoSetlockedObjectOID(this, lockedObjectOID);
   }

   public String get_LockedObjectOID() {
      return jdoGetlockedObjectOID(this);
   }

   public void set_LockTime(long lockTime) {
      jdoSetlockTime(this, lockTime);
   }

   public long get_LockTime() {
      return jdoGetlockTime(this);
   }

   public void set_RequesterID(String id) {
      jdoSetrequesterID(this, id);
   }

   public String get_RequesterID() {
      return jdoGetrequesterID(this);
   }

   public void set_LockMode(int mode) {
      jdoSetlockMode(this, mode);
   }

   public int get_LockMode() {
      return jdoGetlockMode(this);
   }

   /**
    * In the shown code it is called only from the static initializer; calling it again resets all
    * three constants.
    */
   static void _pt_staticInit() {
      LOCK_MODE_0 = 0;
      LOCK_MODE_1 = 1;
      LOCK_MODE_2 = 2;
   }

   /**
    * Each status query returns false, and each identity getter null, until a StateManager is
    * attached; after that, the manager answers.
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

   /**
    * Without a StateManager this does nothing, so marking a detached Lock dirty has no effect.
    */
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

   /**
    * The StateManager supplies the new flag value, which decides how accessors route: through the
    * manager for reads when positive, and for writes when nonzero.
    */
   public final void jdoReplaceFlags() {
      if(this.jdoStateManager != null) {
         this.jdoFlags = this.jdoStateManager.replacingFlags(this);
      }

   }

   /**
    * Applies jdoReplaceField per number; an unknown number throws partway through, after earlier
    * fields were already replaced.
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

   public final void jdoCopyFields(Object obj, int[] fieldNumbers) {
      for(int i = 0; i < fieldNumbers.length; ++i) {
         this.jdoCopyField((Lock)obj, fieldNumbers[i]);
      }

   }

   /**
    * Asks the StateManager only when jdoFlags is positive and field 0 is not loaded; getIntField
    * receives the cached value, and its result is returned without being stored here.
    */
   private static final int jdoGetlockMode(Lock instance) {
      if(instance.jdoFlags > 0) {
         StateManager stateManager = instance.jdoStateManager;
         if(stateManager != null) {
            int fieldIndex = 0 + jdoInheritedFieldCount;
            if(!stateManager.isLoaded(instance, fieldIndex)) {
               return stateManager.getIntField(instance, fieldIndex, instance.lockMode);
            }
         }
      }

      return instance.lockMode;
   }

   /**
    * With a nonzero flag and a manager, setIntField gets the old and new values and is left to
    * store them; otherwise the field is assigned in place.
    */
   private static final void jdoSetlockMode(Lock instance, int obj) {
      if(instance.jdoFlags != (byte)0) {
         StateManager stateManager = instance.jdoStateManager;
         if(stateManager != null) {
            stateManager.setIntField(instance, 0 + jdoInheritedFieldCount, instance.lockMode, obj);
            return;
         }
      }

      instance.lockMode = obj;
   }

   /**
    * Same pattern as the lockMode pair, applied to field 1 with the long-typed StateManager calls.
    */
   private static final long jdoGetlockTime(Lock instance) {
      if(instance.jdoFlags > 0) {
         StateManager stateManager = instance.jdoStateManager;
         if(stateManager != null) {
            int fieldIndex = 1 + jdoInheritedFieldCount;
            if(!stateManager.isLoaded(instance, fieldIndex)) {
               return stateManager.getLongField(instance, fieldIndex, instance.lockTime);
            }
         }
      }

      return instance.lockTime;
   }

   private static final void jdoSetlockTime(Lock instance, long obj) {
      if(instance.jdoFlags != (byte)0) {
         StateManager stateManager = instance.jdoStateManager;
         if(stateManager != null) {
            stateManager.setLongField(instance, 1 + jdoInheritedFieldCount, instance.lockTime, obj);
            return;
         }
      }

      instance.lockTime = obj;
   }

   /**
    * Fields 2 and 3 are both Strings, so their accessors use the same getStringField and
    * setStringField calls and differ only in field number.
    */
   private static final String jdoGetlockedObjectOID(Lock instance) {
      if(instance.jdoFlags > 0) {
         StateManager stateManager = instance.jdoStateManager;
         if(stateManager != null) {
            int fieldIndex = 2 + jdoInheritedFieldCount;
            if(!stateManager.isLoaded(instance, fieldIndex)) {
               return stateManager.getStringField(instance, fieldIndex, instance.lockedObjectOID);
            }
         }
      }

      return instance.lockedObjectOID;
   }

   private static final void jdoSetlockedObjectOID(Lock instance, String obj) {
      if(instance.jdoFlags != (byte)0) {
         StateManager stateManager = instance.jdoStateManager;
         if(stateManager != null) {
            stateManager.setStringField(instance, 2 + jdoInheritedFieldCount, instance.lockedObjectOID, obj);
            return;
         }
      }

      instance.lockedObjectOID = obj;
   }

   private static final String jdoGetrequesterID(Lock instance) {
      if(instance.jdoFlags > 0) {
         StateManager stateManager = instance.jdoStateManager;
         if(stateManager != null) {
            int fieldIndex = 3 + jdoInheritedFieldCount;
            if(!stateManager.isLoaded(instance, fieldIndex)) {
               return stateManager.getStringField(instance, fieldIndex, instance.requesterID);
            }
         }
      }

      return instance.requesterID;
   }

   private static final void jdoSetrequesterID(Lock instance, String obj) {
      if(instance.jdoFlags != (byte)0) {
         StateManager stateManager = instance.jdoStateManager;
         if(stateManager != null) {
            stateManager.setStringField(instance, 3 + jdoInheritedFieldCount, instance.requesterID, obj);
            return;
         }
      }

      instance.requesterID = obj;
   }

   /**
    * Synchronized; a present manager chooses its successor through replacingStateManager, while a
    * first manager must pass checkAuthorizedStateManager, which may throw SecurityException.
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
    * Expects an attached StateManager; each case pulls a value of the matching primitive or String
    * type, and any number outside 0 to 3 throws JDOFatalInternalException.
    */
   public void jdoReplaceField(int fieldNumber) {
      switch(fieldNumber - jdoInheritedFieldCount) {
      case 0:
         this.lockMode = this.jdoStateManager.replacingIntField(this, fieldNumber);
         break;
      case 1:
         this.lockTime = this.jdoStateManager.replacingLongField(this, fieldNumber);
         break;
      case 2:
         this.lockedObjectOID = this.jdoStateManager.replacingStringField(this, fieldNumber);
         break;
      case 3:
         this.requesterID = this.jdoStateManager.replacingStringField(this, fieldNumber);
         break;
      default:
         throw new JDOFatalInternalException("Illegal Field");
      }

   }

   /**
    * The counterpart of jdoReplaceField: it pushes the raw field value, not the accessor's result,
    * to the manager.
    */
   public void jdoProvideField(int fieldNumber) {
      switch(fieldNumber - jdoInheritedFieldCount) {
      case 0:
         this.jdoStateManager.providedIntField(this, fieldNumber, this.lockMode);
         return;
      case 1:
         this.jdoStateManager.providedLongField(this, fieldNumber, this.lockTime);
         return;
      case 2:
         this.jdoStateManager.providedStringField(this, fieldNumber, this.lockedObjectOID);
         return;
      case 3:
         this.jdoStateManager.providedStringField(this, fieldNumber, this.requesterID);
         return;
      default:
         throw new JDOFatalInternalException("Illegal Field");
      }
   }

   /**
    * Copies raw fields from another Lock, bypassing both StateManagers; the String fields end up
    * sharing references.
    */
   protected void jdoCopyField(Lock obj, int fieldNumber) {
      switch(fieldNumber - jdoInheritedFieldCount) {
      case 0:
         this.lockMode = obj.lockMode;
         return;
      case 1:
         this.lockTime = obj.lockTime;
         return;
      case 2:
         this.lockedObjectOID = obj.lockedObjectOID;
         return;
      case 3:
         this.requesterID = obj.requesterID;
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
    * Clears flags and StateManager on the copy, so it starts detached with direct field access.
    */
   private Object jdoSuperClone() {
      try {
         Lock copy = (Lock)super.clone();
         copy.jdoFlags = 0;
         copy.jdoStateManager = null;
         return copy;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Four managed fields and none inherited; this must agree with the length of jdoFieldNames.
    */
   protected static int jdoGetManagedFieldCount() {
      return 4 + jdoInheritedFieldCount;
   }

   /**
    * new Lock() runs with flags 0, so its defaults are set directly; the instance then gets flags
    * 1 and the given manager, and the oid goes unused.
    */
   public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
      Lock result = new Lock();
      result.jdoFlags = 1;
      result.jdoStateManager = sm;
      return result;
   }

   public PersistenceCapable jdoNewInstance(StateManager sm) {
      Lock result = new Lock();
      result.jdoFlags = 1;
      result.jdoStateManager = sm;
      return result;
   }

   /**
    * No object-id class is defined: the id factories return null and the key-copy methods are
    * empty.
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
      // The cast to T is erased at run time, so the caught throwable is rethrown as is; the
      // RuntimeException return type lets callers use throw rethrow(...) as a statement.
      throw (T) thrown;
   }
}
