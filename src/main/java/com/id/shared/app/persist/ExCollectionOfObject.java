/*
 * Wraps one ODMG-style collection as a JDO persistence-capable object, choosing the concrete
 * collection kind from a type code given to the constructor. The typed getters each test the held
 * collection with instanceof and return it cast to the requested kind, or null when it is another
 * kind. The single managed field is read and written through static accessors. These use the field
 * directly when jdoFlags allow it or no state manager is attached, and otherwise defer to the
 * StateManager. The state manager reaches the field as number 0 through the replace, provide and
 * copy methods, and metadata plus a prototype instance are registered with JDOImplHelper at class
 * load.
 */
package com.id.shared.app.persist;

import com.midaza.odmg.util.ArrayOfObject;
import com.midaza.odmg.util.BagOfObject;
import com.midaza.odmg.util.CollectionOfObject;
import com.midaza.odmg.util.ListOfObject;
import com.midaza.odmg.util.SetOfObject;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Extended collection of object. This class will instantiate the subclass of 
 * the collection of object class that matches the type passed in.
 */
public class ExCollectionOfObject implements PersistenceCapable
{
	/**
	 * Type codes accepted by the constructor; each selects which concrete collection is created.
	 */
	public static final int COLL_ARRAY = 0;
	public static final int COLL_LIST = 1;
	public static final int COLL_SET = 2;
	public static final int COLL_BAG = 3;
	
	// -- constructor
	public ExCollectionOfObject()
	{
	}
	public ExCollectionOfObject(int type)
	{
		// A code outside 0 to 3 matches no case, so the collection stays null and every getter
		// returns null.
		switch (type)
		{
			case COLL_ARRAY:
				// Uses the mediated setter; a newly constructed object has flags 0, so this just
				// assigns the field.
				jdoSetcollection(this, new ArrayOfObject());
				break;
			case COLL_LIST:
				jdoSetcollection(this, new ListOfObject());
				break;
			case COLL_SET:
				jdoSetcollection(this, new SetOfObject());
				break;
			case COLL_BAG:
				jdoSetcollection(this, new BagOfObject());
				break;
		}
	}
	
	// -- property accessors
	public CollectionOfObject getCollection()
	{
		// Returns whichever concrete collection was created, typed as the common
		// CollectionOfObject.
		return jdoGetcollection(this);
	}
	public ArrayOfObject getArray()
	{
		// The field is read twice, once for the test and once for the cast, and each read may go
		// through the state manager while it mediates reads.
		if (jdoGetcollection(this) instanceof ArrayOfObject)
			return (ArrayOfObject) jdoGetcollection(this);
		return null;
	}
	public ListOfObject getList()
	{
		// Returns null unless the collection is a ListOfObject; for example, an instance built
		// with COLL_SET gives null here.
		if (jdoGetcollection(this) instanceof ListOfObject)
			return (ListOfObject) jdoGetcollection(this);
		return null;
	}
	public SetOfObject getSet()
	{
		if (jdoGetcollection(this) instanceof SetOfObject)
			return (SetOfObject) jdoGetcollection(this);
		return null;
	}
	public BagOfObject getBag()
	{
		if (jdoGetcollection(this) instanceof BagOfObject)
			return (BagOfObject) jdoGetcollection(this);
		return null;
	}
	
	// -- members
	private CollectionOfObject collection;
	
	// -- methods added by enhancer
    public static final long serialVersionUID = 6717413489088167807L;
    /**
     * Null until a state manager is attached through jdoReplaceStateManager or jdoNewInstance;
     * until then the jdoIs* queries report false.
     */
    protected transient StateManager jdoStateManager;
    /**
     * Access mode for the accessors: 0 or below allows direct reads, exactly 0 allows direct
     * writes, and the 1 set by jdoNewInstance sends both to the state manager.
     */
    protected transient byte jdoFlags;
    public static final long _pt_enhancerVersion = 864691137058766849L;
    public static final long _pt_persistentClassUID = 8247303825743655371L;

    public final boolean jdoIsPersistent() {
        if (jdoStateManager == null)
            return false;
        return jdoStateManager.isPersistent(this);
    }

    public final boolean jdoIsTransactional() {
        if (jdoStateManager == null)
            return false;
        return jdoStateManager.isTransactional(this);
    }

    public final boolean jdoIsNew() {
        if (jdoStateManager == null)
            return false;
        return jdoStateManager.isNew(this);
    }

    public final boolean jdoIsDirty() {
        if (jdoStateManager == null)
            return false;
        return jdoStateManager.isDirty(this);
    }

    public final boolean jdoIsDeleted() {
        if (jdoStateManager == null)
            return false;
        return jdoStateManager.isDeleted(this);
    }

    public final void jdoMakeDirty(String fieldName) {
        if (jdoStateManager == null)
            return;
        jdoStateManager.makeDirty(this, fieldName);
    }

    public final PersistenceManager jdoGetPersistenceManager() {
        if (jdoStateManager == null)
            return null;
        return jdoStateManager.getPersistenceManager(this);
    }

    public final Object jdoGetObjectId() {
        if (jdoStateManager == null)
            return null;
        return jdoStateManager.getObjectId(this);
    }
    
    public final Object jdoGetTransactionalObjectId() {
        if (jdoStateManager == null)
            return null;
        return jdoStateManager.getTransactionalObjectId(this);
    }

    /**
     * Without a state manager the current flags are kept.
     */
    public final void jdoReplaceFlags() {
        if (jdoStateManager == null)
            return;
        else
            jdoFlags = jdoStateManager.replacingFlags(this);
    }

    public final void jdoReplaceFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++)
            jdoReplaceField(fieldNumbers[i]);
    }

    public final void jdoProvideFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++)
            jdoProvideField(fieldNumbers[i]);
    }

    /**
     * Casts other to this class, so another type throws ClassCastException before any field is
     * copied.
     */
    public final void jdoCopyFields(Object other, int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++)
            jdoCopyField((ExCollectionOfObject) other, fieldNumbers[i]);
    }

    private static final CollectionOfObject jdoGetcollection(
        ExCollectionOfObject ac) {
      // With flags of 0 or below the field is read directly, without asking the state manager.
      if (ac.jdoFlags <= 0) return ac.collection;
      StateManager jdoStateManager = ac.jdoStateManager;
      if (jdoStateManager == null) return ac.collection;
      // A loaded field is returned as is; otherwise the state manager supplies it, given the
      // current value as the default, and the result is cast back to CollectionOfObject.
      if (jdoStateManager.isLoaded(ac, jdoInheritedFieldCount + 0))
        return ac.collection;
      return (CollectionOfObject)jdoStateManager.getObjectField(
        ac,jdoInheritedFieldCount + 0, ac.collection);
    }

    private static final void jdoSetcollection(
        ExCollectionOfObject ac, CollectionOfObject c) {
      // Only flags exactly 0 allow a direct write; other flags hand the old and new values to the
      // state manager.
      if (ac.jdoFlags == 0) {
        ac.collection = c;
        return;
      }
      StateManager jdoStateManager = ac.jdoStateManager;
      if (jdoStateManager == null) {
        ac.collection = c;
        return;
      }
      jdoStateManager.setObjectField(
          ac, jdoInheritedFieldCount + 0, ac.collection, c);
    }

    public final synchronized void jdoReplaceStateManager(StateManager sm)
        throws SecurityException {
      // An attached manager decides whether sm may take over and returns the manager to keep.
      if (jdoStateManager != null) {
        jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
        return;
      }
      // A first attachment must pass the authorization check before the field is assigned.
      JDOImplHelper.checkAuthorizedStateManager(sm);
      jdoStateManager = sm;
    }

    // -- unimplemented methods
    public Object jdoNewObjectIdInstance() {
        // With no object-id class declared, these id methods return null or leave oid untouched.
        return null;
      }

      public Object jdoNewObjectIdInstance(String oid) {
        return null;
      }

      public void jdoCopyKeyFieldsFromObjectId(
          PersistenceCapable.ObjectIdFieldConsumer fc, Object oid) {
      }

      public void jdoCopyKeyFieldsFromObjectId(Object oid) {
      }

      public void jdoCopyKeyFieldsToObjectId(
          PersistenceCapable.ObjectIdFieldSupplier fs, Object oid) {
      }

      public void jdoCopyKeyFieldsToObjectId(Object oid) {
      }

    public void jdoReplaceField(int index) {
      // Field numbers are absolute; with no inherited fields only 0 is valid and maps to
      // collection, and any other number throws JDOFatalInternalException.
      switch (index - jdoInheritedFieldCount) {
      case 0:
        collection = (CollectionOfObject) jdoStateManager.replacingObjectField(this, index);
        return;
      default:
        throw new JDOFatalInternalException("Illegal Field");
      }
    }

    public void jdoProvideField(int index) {
      switch (index - jdoInheritedFieldCount) {
      case 0:
        jdoStateManager.providedObjectField(
          this, index, collection);
        return;
      default:
        throw new JDOFatalInternalException("Illegal Field");
      }
    }

    protected void jdoCopyField(ExCollectionOfObject other, int index) {
      switch (index - jdoInheritedFieldCount) {
      case 0:
        // Takes the other instance's collection reference rather than copying its elements.
        collection = other.collection;
        return;
      default:
        throw new JDOFatalInternalException("Illegal Field");
      }
    }

    protected final void jdoPreSerialize() {
      if (jdoStateManager == null) return;
      jdoStateManager.preSerialize(this);
    }

    /**
     * No persistence-capable superclass, so the single managed field is number 0.
     */
    private static final int jdoInheritedFieldCount = 0;
    
  private static final String[] jdoFieldNames = { "collection", };
  private static final Class[] jdoFieldTypes;
  private static Class collectionOfObjectClass;
  static { 
    // One entry per managed field, in the same order as jdoFieldNames.
    jdoFieldTypes = new Class[1];  
      
    if (collectionOfObjectClass == null) 
      collectionOfObjectClass = classForName("com.midaza.odmg.util.CollectionOfObject");
    jdoFieldTypes[0] = collectionOfObjectClass;  
  };

  private static final byte[] jdoFieldFlags = { 5, };
  private static final Class jdoPersistenceCapableSuperclass;
  static {
    jdoPersistenceCapableSuperclass = null;    
  }
  private static Class exCollectionOfObjectClass;
  
  static { 
    // Static initializers run in text order and this block follows the metadata arrays, so
    // registration sees them filled.
    if (exCollectionOfObjectClass == null) 
      exCollectionOfObjectClass = classForName("com.id.shared.app.persist.ExCollectionOfObject");
        JDOImplHelper.registerClass(exCollectionOfObjectClass, jdoFieldNames,
            jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass,
            new ExCollectionOfObject());
      }

  private static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (Throwable throwable) {
      // A failed lookup is rethrown unchanged through sneakyThrow instead of being wrapped.
      throw sneakyThrow(throwable);
    }
  }

  private Object jdoSuperClone() {
    try {
      ExCollectionOfObject exCollectionOfObject = (ExCollectionOfObject) super.clone();
      // When the copy is made, its flags and state manager are cleared, so its accessors read and
      // write the field directly.
      exCollectionOfObject.jdoFlags = 0;
      exCollectionOfObject.jdoStateManager = null;
      return exCollectionOfObject;
    }
    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  protected static int jdoGetManagedFieldCount() {
    // One managed field of its own plus none inherited.
    return 1 + jdoInheritedFieldCount;
  }

  public PersistenceCapable jdoNewInstance(
      StateManager sm, Object oid) {
    ExCollectionOfObject ac = new ExCollectionOfObject();
    // Flags of 1 route reads and writes through sm until the state manager replaces the flags.
    ac.jdoFlags = 1;
    ac.jdoStateManager = sm;
    return ac;
  }

  public PersistenceCapable jdoNewInstance(
      StateManager sm) {
    ExCollectionOfObject ac = new ExCollectionOfObject();
    ac.jdoFlags = 1;
    ac.jdoStateManager = sm;
    return ac;
  }

  /**
   * Casting to the inferred type T rethrows any Throwable without a throws clause; the return type
   * only lets callers write throw sneakyThrow(t).
   */
  @SuppressWarnings("unused")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)
      throws T {
    throw (T) t;
  }
	
}
