/*
 * Translates between numeric class ids and qualified class names in a native object database,
 * caching both directions, and builds class metadata from the database schema.
 * `fillWithMostRecentDatabaseClass` creates field metadata in schema order, while
 * `setUnsortedFieldOrder` maps an enhanced runtime class's fields onto the schema's order and
 * fails on any mismatch. Object readers and writers are pooled per class metadata and borrowed
 * with get/unget pairs. Every factory method prefers the database's reconnect adapter when one is
 * set. Each native call converts a `LibraryRuntimeException` through `ExceptionConverter` and
 * throws the result.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.ClassManagerMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.ClassManager;
import com.midaza.rt.db.KeyExtractor;
import com.midaza.rt.db.LocalDatabase;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.ObjectReader;
import com.midaza.rt.db.ObjectWriter;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.TypeMetaData;
import com.midaza.rt.util.container.MapOfIntToObject;
import com.midaza.rt.util.resource.Pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class POETClassManager extends ClassManager
{
	/**
	 * Name space passed to every native class lookup and class-name listing made by this manager.
	 */
	public static final String spaceName = "ODMG30";

	/**
	 * This map and the one below are filled together by `registerClassInfo`, always while holding
	 * the lock on `qualifiedName2classId`.
	 */
	private MapOfIntToObject classId2qualifiedName = new MapOfIntToObject();
	private Hashtable qualifiedName2classId = new Hashtable();

	protected POETDatabase db;

	/**
	 * Schema field names may carry this prefix; `setUnsortedFieldOrder` strips it when the runtime
	 * class has no field with the full prefixed name.
	 */
	private static final String SERIALIZED_PREFIX = "serialized_";

	/**
	 * One `Pool` per `ClassMetaData`, created on first request; `deinit` clears these pools and
	 * drops both maps.
	 */
	private HashMap cachedReaders = new HashMap();
	private HashMap cachedWriters = new HashMap();

    public POETClassManager(POETDatabase db) 
	{
		super(db.getLocalPersManagerFactory());
		this.db=db;
    }

	public LocalDatabase getDatabase() 
	{
		return db;
	}

  /**
   * Looks in the id cache first and only calls the database on a miss; the loaded name is cached
   * for later calls.
   */
  public String getClassName(int classId) 
  {
    String className = null;

    //check caching
    synchronized(qualifiedName2classId) {
      className = (String)classId2qualifiedName.get(classId);
    }

    //not cached => load class info of the given class id
    if(className == null) {
      className = loadClassInfo(classId);
    }

    return className;
  }

	/**
	 * Loads the class info of a given class and returns 
	 * the class id. Before the class id is assigned it's 
	 * registered in local cache (if not registered yet).
	 * @param className name of the class to load the
	 * class info of
	 */
	private int loadClassInfo(String className)
	{
    // `java.lang.Object` is never looked up natively and is registered with id 0, which
    // `loadClassInfo(int)` maps back to the same name.
    int classId = 0;

		//Special case: java.lang.Object
		if(!className.equals(GlobalMetaData.OBJECT_CLASS_NAME)) {
			// Native class lookups are serialized on the database object.
			synchronized (db)
			{
				classId=doLoadClassInfoByName(className, spaceName, db.hdl);
			}
		} 

		//register (if not registered yet)
		registerClassInfo(classId, className);

		return classId;		
	}

	/**
	 * Loads the class info of a given class id and returns 
	 * the class name. Before the class name is returned it's 
	 * registered in local cache (if not registered yet).
	 * @param classId the id of the class to load the info of
	 */
	private String loadClassInfo(int classId)
	{
		// Id 0 resolves to `java.lang.Object` without a native call; a null result from the
		// database is returned but not cached.
		String className = GlobalMetaData.OBJECT_CLASS_NAME;

		//Special case: java.lang.Object
		if (classId != 0) {
			synchronized (db)
			{
				className = doLoadClassInfoByClassId(classId, spaceName, db.hdl);
			}
		} 

		//register info
		if(className != null) {
			registerClassInfo(classId, className);
		}

		return className;
	}

	/**
	 * Registers the qualified name of a class along with the class id.
	 * @param classId id of the class to register
	 * @param className the qualified name of the class
	 */
	private void registerClassInfo(int classId, String className) {
		//register in local library cache
		synchronized (qualifiedName2classId)
		{
			// The first registration for an id wins; a later call with the same id changes neither
			// map.
			if (classId2qualifiedName.get(classId) == null)
		    {
				classId2qualifiedName.put(classId, className);
				qualifiedName2classId.put(className, new Integer(classId));
		    }	
		}
	}

	/**
	 * Linear lookup over parallel arrays; returns the value at the first matching key, or null
	 * when the key is absent.
	 */
	private final static String find(String[] keys, String[] values, String key)
	{
		for (int i = 0; i < keys.length; i++)
		{
			if (key.equals(keys[i])) return values[i];
		}
		
		return null;
	}


  /**
   * Builds the metadata from the database schema rather than the runtime class, with one
   * `FieldMetaData` per schema field and its index equal to its schema position. A `baseClass`
   * property is resolved recursively through `getClassMetaData`.
   */
  protected void fillWithMostRecentDatabaseClass(ClassMetaData cmd) throws ClassNotFoundException 
	{
		int classId=getClassId(cmd.getName());
		String[] propertyNames = new String[] {
			"hasExtent",
			"baseClass"
			};
		String[] propertyValues = new String[propertyNames.length];
		// Fills `propertyValues` in the order of `propertyNames` and returns the field count that
		// sizes the arrays for `getFields`.
		int numFields = ClassManagerMethods.getClassProperties(classId, db.hdl, propertyNames, propertyValues);
		String[] fieldNames = new String[numFields];
		String[] simpleFieldTypes = new String[numFields];
		String[] valueTypes = new String[numFields];
		int[]    fieldIdInClass = new int[numFields];

		ClassManagerMethods.getFields(classId, db.hdl, fieldNames, simpleFieldTypes, valueTypes, fieldIdInClass);

		String baseClassName = find(propertyNames, propertyValues, "baseClass");

		String hasExtent=find(propertyNames, propertyValues, "hasExtent");
		// Only the exact string "true" enables the extent; a missing or other value disables it.
		if(hasExtent == null || !hasExtent.equals("true")) {
			cmd.setHasExtent(false);
		} else {
			cmd.setHasExtent(true);
		}

		// Reset first, so the class counts as verifiable only if the loop below finds the
		// `_pt_seal` field.
		cmd.setVerifiable(false);
		
		if (baseClassName != null) {
			cmd.setBaseClass(getClassMetaData(getClassId(baseClassName)));
		}
		
		FieldMetaData[] fmds = new FieldMetaData[numFields];
		for (int i = 0; i < numFields; i++)
		{
			String name = fieldNames[i];
			String simpleType = simpleFieldTypes[i];
			String valueType = valueTypes[i];

			fmds[i] = new FieldMetaData(cmd, name);
			fmds[i].setFieldIndex(i);

			// A field with no value type gets the Object metadata as its item type; an unknown
			// type name for either item or slot throws.
			if (valueType != null) 
			{
				TypeMetaData itemType = getTypeMetaData(valueType);
				if (itemType == null) 
				{
					throw new RuntimeException("Unknown item type " + valueType);
				}
				fmds[i].setItemType(itemType);
			} 
			else 
			{
				fmds[i].setItemType(getObjectMetaData());
			}

			TypeMetaData type = getTypeMetaData(simpleType);
			if (type == null)
				throw new RuntimeException("Unknown slot type " + simpleType);
			fmds[i].setTypeMetaData(type);

			if(name.equals("_pt_seal")) {
				cmd.setVerifiable(true);
			}
		}

		cmd.setFieldMetaData(fmds);
	}

	/**
	 * Produces an array where position i holds the runtime field matching schema field i. Classes
	 * that are not enhanced are left unchanged.
	 */
	protected void setUnsortedFieldOrder(ClassMetaData cmd)
	{
		if (!cmd.isEnhanced()) {
			return;
		}

		String className = cmd.getName();
		int classId=getClassId(className);

		int numFields = cmd.getNumberOfFields();
		String[] fieldNames = getFieldNames(classId, db.hdl);
		// A differing field count fails immediately. Passing this check also means i stays below
		// cmd's own field count, so the walk below never advances past cmd.
		if (fieldNames.length != numFields) {
			throw bindingSupport().runtime(POETClassManager.CLASS_MISMATCH_MSG
				+ "The number of fields for class " 
				+ className + " is " +  fieldNames.length
				+ " in the database schema but the runtime class has "
				+ numFields + " fields. " + POETClassManager.REGISTER_CLASSES_MSG).Throw();
		}

		FieldMetaData[] fmds = cmd.getFieldsMetaData();
		FieldMetaData[] newFmds = new FieldMetaData[numFields];
		ClassMetaData cmd1 = cmd;
		
    ArrayList baseClasses = new ArrayList();
    // Builds the inheritance chain from the topmost base class down to cmd itself.
    do {
      baseClasses.add(0, cmd1);
      cmd1 = cmd1.getBaseClass();
    } while(cmd1 != null);
    
    int cmdIndex = 0, cmdPos = 0;
    cmd1 = (ClassMetaData)baseClasses.get(cmdIndex);
		
		for (int i = 0; i < fieldNames.length; i++) 
		{
	    // Advances to the class whose field count covers index i, and starts later searches at the
	    // previous class's count. Example: a base with 2 fields and cmd with 5 gives i=0 and 1
	    // searching from 0, then i=2 moves to cmd and searches positions 2 to 4.
	    while (i >= cmd1.getNumberOfFields()) {
		    cmdIndex++;
		    cmdPos = cmd1.getNumberOfFields();
        cmd1 = (ClassMetaData)baseClasses.get(cmdIndex);
	    }
			String fieldName = fieldNames[i];
			// For example, "serialized_items" is matched as "items" unless the current class has a
			// field literally named "serialized_items".
			if (fieldName.startsWith(SERIALIZED_PREFIX) && cmd1.getFieldMetaData(fieldName) == null) {
				fieldName = fieldName.substring(SERIALIZED_PREFIX.length());
			}
			for (int j = cmdPos; j < numFields; j++) 
			{
				if (fieldName.equals(fmds[j].getName())) 
				{
					newFmds[i] = fmds[j];
					break;
				}
			}

			// No runtime field at or after `cmdPos` matched this schema name.
			if (newFmds[i] == null) {
				throw bindingSupport().runtime(POETClassManager.CLASS_MISMATCH_MSG
				             + "The field " + fieldName + " of class " + cmd1.getName()
				             + " exists in the schema but not in the runtime class. "
				             + POETClassManager.REGISTER_CLASSES_MSG).Throw();
			}
		}

		cmd.setUnsortedFieldOrder(newFmds);
	}

	private static final String CLASS_MISMATCH_MSG = "Inconsistency between runtime classes and schema: ";

	private static final String REGISTER_CLASSES_MSG 
	  = "Please register the current runtime classes in the database schema.";


	/**
	 * The map is checked again under the lock so that two threads missing at the same time still
	 * share a single `Pool`.
	 */
	final Pool getObjectReaderPool(ClassMetaData cmd) {
		Pool pool;
		synchronized(this) {
			pool = (Pool)cachedReaders.get(cmd);
		}
		if(pool == null) {
			synchronized(this) {
				pool = (Pool)cachedReaders.get(cmd);
				if(pool == null) {
					pool = new Pool(new ObjectReaderFactory(this, cmd));
					cachedReaders.put(cmd, pool);
				}
			}
		}
		return pool;
	}

	/**
	 * A reconnect adapter, when the database has one, supplies the reader instead of a plain
	 * `POETObjectReader`.
	 */
	final ObjectReader makeObjectReader(ClassMetaData cmd) {
    ReconnectAdapter adapter = db.getReconnectAdapter();
    if(adapter != null) {
      return adapter.makeObjectReader(cmd);
    }
			
    return new POETObjectReader(cmd);
	}
	
  final POETEmbeddedObjectReader makeEmbeddedReader(ClassMetaData cmd) {
    ReconnectAdapter adapter = db.getReconnectAdapter();
    if(adapter != null) {
      return adapter.makeEmbeddedReader(cmd);
    }
			
    return new POETEmbeddedObjectReader(cmd);
  }
	
	POETCollection makeCollection(LocalPersistenceManager pm, long collectionHdl, int classId) {
    ReconnectAdapter adapter = db.getReconnectAdapter();
    if(adapter != null) {
      return adapter.makeCollection(pm, collectionHdl, classId);
    }	
    
    return new POETCollection(pm, collectionHdl, classId);
	}

  POETCollectionOfEmbedded makeCollectionOfEmbedded(long collectionHdl, String valueTypeName,
    LocalStateManager sm) {
    ReconnectAdapter adapter = db.getReconnectAdapter();
    if(adapter != null) {
      return adapter.makeCollectionOfEmbedded(collectionHdl, valueTypeName, sm);
    }       
    
    return new POETCollectionOfEmbedded(collectionHdl, valueTypeName, sm);
  }
  
	POETObjectSet makeObjectSet(LocalPersistenceManager pm, long qryHdl) {
    ReconnectAdapter adapter = db.getReconnectAdapter();
    if(adapter != null) {
      return adapter.makeObjectSet( pm, qryHdl);
    }
          
		return new POETObjectSet(pm, qryHdl);
	}

  /**
   * @return ObjectReader
	 */
	public ObjectReader getObjectReader(int classId) 
	{
		// Borrows a reader from the pool for this class; it goes back through `ungetObjectReader`.
		ClassMetaData cmd = getClassMetaData(classId);
		Pool pool = getObjectReaderPool(cmd);
		return (ObjectReader)pool.create();
	}

	public void ungetObjectReader(ObjectReader reader) 
	{
		// The reader must be a `POETObjectReader`; its own metadata selects the pool it returns
		// to.
		ClassMetaData cmd=((POETObjectReader)reader).getClassMetaData();
		Pool pool = getObjectReaderPool(cmd);
		pool.reuse(reader);
	}

	final Pool getObjectWriterPool(ClassMetaData cmd) 
	{
		Pool pool;
		synchronized (this)
		{
			pool = (Pool)cachedWriters.get(cmd);
		}
		if (pool == null) 
		{
			synchronized (this) 
			{
				pool = (Pool)cachedWriters.get(cmd);
				if (pool == null) 
				{
					pool=new Pool(new ObjectWriterFactory(this, cmd));
					cachedWriters.put(cmd, pool);
				}
			}
		}
		return pool;
	}

	final ObjectWriter makeObjectWriter(ClassMetaData cmd) 
	{
    ReconnectAdapter adapter = db.getReconnectAdapter();
    if(adapter != null) {
      return adapter.makeObjectWriter(cmd);
    }
          
    return new POETObjectWriter(cmd);
	}
	
  final POETEmbeddedObjectWriter makeEmbeddedWriter(ClassMetaData cmd) {
    ReconnectAdapter adapter = db.getReconnectAdapter();
    if(adapter != null) {
      return adapter.makeEmbeddedWriter(cmd);
    }
          
    return new POETEmbeddedObjectWriter(cmd);
  }
  
	public ObjectWriter getObjectWriter(int classId) 
	{
		// Borrows a writer from the pool for this class; it goes back through `ungetObjectWriter`.
		ClassMetaData cmd=getClassMetaData(classId);
		Pool pool = getObjectWriterPool(cmd);
		return (ObjectWriter)pool.create();
	}

	public void ungetObjectWriter(ObjectWriter writer) 
	{
		// The writer must be a `POETObjectWriter`; its own metadata selects the pool it returns
		// to.
		ClassMetaData cmd=((POETObjectWriter)writer).getClassMetaData();
		Pool pool = getObjectWriterPool(cmd);
		pool.reuse(writer);
	}

  /**
   * @return KeyExtractor
   */
	public KeyExtractor getKeyExtractor(int classId) 
	{
		return null;
	}

	//clears and drops the local reader and writer pools
	public void deinit() 
	{
		synchronized (this)
		{
			super.deinit();
			if (cachedReaders != null)
			{
				for (Iterator i = cachedReaders.values().iterator(); i.hasNext(); )
				{
					((Pool)i.next()).clear();
				}
		  	cachedReaders = null;
			}
			if (cachedWriters != null)
			{
				for (Iterator i = cachedWriters.values().iterator(); i.hasNext(); )
				{
					((Pool)i.next()).clear();
				}
		  	cachedWriters = null;
			}
		}
	}

	public String[] databaseClasses() 
	{	
		// The native result is unmarshalled into an array of class names.
		return doLoadClassNames(spaceName, db.hdl);
	}

	public String getDictClassName(String qualifiedName)
	{
		return doLoadClassDictNameByName(qualifiedName, spaceName, db.hdl);	
  }

	/**
	 * On a cache miss the class info is loaded and registered; `java.lang.Object` yields 0.
	 */
	public final int getClassId(String className)
	{
		Integer classId = (Integer)qualifiedName2classId.get(className);

		if(classId == null) {
			return loadClassInfo(className);
		}
			
		return classId.intValue();
	}

  private static String[] getFieldNames(int classId, long dbHdl) 
  {
		// The names come back in schema order, which `setUnsortedFieldOrder` relies on.
		return AbstractObjectReader.unmarshalString(ClassManagerMethods._getFieldNames(classId, dbHdl));
  }
  
	//
	//NATIVE WRAPPER METHODS
	//

	protected int doLoadClassInfoByName(String className, String spaceName, long dbHdl)
	{
		int result = 0;

		try
		{
			result = ClassManagerMethods._loadClassInfoByName(className, spaceName, db.hdl);
		}
		catch (LibraryRuntimeException e)
		{
			// The message is prefixed with the class name so the converted error shows which class
			// failed.
			throw ExceptionConverter.convert("In class \"" + className + "\": ", e, getPersistenceManagerFactory().bindingSupport()).Throw();
		}
	
		return result;
	}
 
 	protected String doLoadClassDictNameByName(String className, String spaceName, long dbHdl)
 	{
 		String result = null;
 		
 		try
 		{
 			result = ClassManagerMethods._loadClassDictNameByName(className, spaceName, db.hdl);
 		}
 		catch (LibraryRuntimeException e)
 		{
 			throw ExceptionConverter.convert("In class \"" + className + "\": ", e, getPersistenceManagerFactory().bindingSupport()).Throw();
 		}
 	
 		return result;
 	}
  
  protected String doLoadClassInfoByClassId(int classId, String spaceName, long dbHdl) {
  		String result = null;
 		
		try
		{
			result = ClassManagerMethods._loadClassInfoByClassId(classId, spaceName, db.hdl);
		}
		catch (LibraryRuntimeException e)
		{
			// Only the id is known here, so the converted error carries no class-name prefix.
			throw ExceptionConverter.convert(e, getPersistenceManagerFactory().bindingSupport()).Throw();
		}
	
		return result;
  }

	public String[] doLoadClassNames(String spaceName, long dbHdl)
	{
		String[] result = null;
 		
		try
		{
			result = AbstractObjectReader.unmarshalString(ClassManagerMethods._loadClassNames(spaceName, db.hdl));
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, getPersistenceManagerFactory().bindingSupport()).Throw();
		}
	
		return result;
	}

}
