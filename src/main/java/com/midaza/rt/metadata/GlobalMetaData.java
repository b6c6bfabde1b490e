/*
 * Holds the root registry of persistence metadata: class, package, schema and database
 * descriptions, each kept in its own map keyed by name and reached through get, getOrCreate,
 * register and remove methods. After construction, initialize() must be called to set up the basic
 * types and, as the constructor flags ask, the built-in class descriptions for Object, for the
 * tracked Java collection and map classes and the API names they stand in for, and for the ODMG
 * collection types. Map entry classes are created on demand and cached under a name built from the
 * key and value types. Global user options (ODMG switch, default schema name, default database
 * path, name index settings) are stored here and can be copied into another instance.
 */
package com.midaza.rt.metadata;

import com.midaza.product.component.common.TrackedCollections12;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.tracked.TrackedCollectionFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class GlobalMetaData extends MetaData
{
	/**
	 * Class descriptions keyed by their getName(); registering a second description under the same
	 * name replaces the first, so built-in and user classes share one namespace.
	 */
	private Map name2ClassMetaData = new HashMap();
	private Map name2PackageMetaData = new HashMap();

	/**
	 * Schema descriptions keyed by name; when it holds exactly one entry, that entry wins over
	 * defaultSchemaName in getDefaultSchemaName and getSchemaMetaDataOrDefault.
	 */
	private Map name2SchemaMetaData = new HashMap();
	private Map name2DatabaseMetaData = new HashMap();

	private String defaultSchemaName;

	/**
	 * Only read by getDefaultDatabasePath when defaultDatabasePathIsDefault is false.
	 */
	private File defaultDatabasePath;
	/**
	 * Starts true, so the working directory is used until a caller explicitly clears this flag.
	 */
	private boolean defaultDatabasePathIsDefault = true;

	public static final String OBJECT_CLASS_NAME = Object.class.getName();
	/**
	 * Built-in description of java.lang.Object; stays null unless initBuiltInTypes ran, and the
	 * ODMG array, list, set, bag and map types need it for their element arrays.
	 */
	public ClassMetaData OBJECT;
	private BuiltInClassMetaData TRACKED_LINKED_LIST;
	private BuiltInClassMetaData TRACKED_ARRAY_LIST;
	private BuiltInClassMetaData TRACKED_VECTOR;
	private BuiltInClassMetaData TRACKED_HASH_SET;
	private BuiltInClassMetaData TRACKED_TREE_SET;
	private BuiltInClassMetaData TRACKED_HASH_MAP;
	private BuiltInClassMetaData TRACKED_LINKED_HASH_SET;
	private BuiltInClassMetaData TRACKED_HASHTABLE;
	private BuiltInClassMetaData TRACKED_TREE_MAP;
	private BuiltInClassMetaData TRACKED_PROPERTIES;
	private BuiltInClassMetaData TRACKED_STACK;
	private BuiltInClassMetaData TRACKED_BITSET;
	/**
	 * Implementator given to every map entry class made by getOrCreateMapEntryClassMetaData; set
	 * only by initMapEntry during initBuiltInTypes.
	 */
	private BuiltInClassMetaData MAP_ENTRY;

	/**
	 * Static, so every instance that runs initBuiltInTypes overwrites these shared class names;
	 * each stays null when its tracked class is never created, for example when
	 * TrackedCollections12 cannot be loaded or its guarded creation fails.
	 */
	public static String TRACKED_ARRAY_LIST_NAME = null;
	public static String TRACKED_LINKED_LIST_NAME = null;
	public static String TRACKED_LINKED_HASH_SET_NAME = null;
	public static String TRACKED_HASH_SET_NAME = null;
	public static String TRACKED_TREE_SET_NAME = null;
	public static String TRACKED_VECTOR_NAME = null;
	public static String TRACKED_HASH_MAP_NAME = null;
	public static String TRACKED_TREE_MAP_NAME = null;
	public static String TRACKED_HASHTABLE_NAME = null;
	public static String TRACKED_PROPERTIES_NAME = null;
	public static String TRACKED_STACK_NAME = null;
	public static String TRACKED_BITSET_NAME = null;

	private BindingSupport bindingSupport_;

	/**
	 * The current ODMG switch; enableOdmgIsDefault records whether it was ever set explicitly,
	 * which decides whether copyUserOptionsInto carries it over.
	 */
	private boolean enableOdmg = DEFAULT_VALUE_ENABLE_ODMG;
	private boolean enableOdmgIsDefault = true;

  /**
   * Constructor flags read only by initialize(); they do nothing until that method is called.
   */
  private boolean initBuiltIn = false;
  private boolean initOdmgBuiltIn = false;

	static final String COLLECTION_OF_OBJECT_NAME = "com.midaza.odmg.util.CollectionOfObject";
	static final String ARRAY_OF_OBJECT_NAME = "com.midaza.odmg.util.ArrayOfObject";

	static final String MAP_OF_STRING_TO_OBJECT_NAME = "com.midaza.odmg.util.MapOfStringToObject";
	static final String MAP_OF_OBJECT_TO_OBJECT_NAME = "com.midaza.odmg.util.MapOfObjectToObject";

	public static final String NAME_CLASS_NAME = "com.midaza.odmg.adapter.poet.Name";
	public static final String NAME_INDEX_NAME = "PtName_nameIdx";
	public static final String NAME_INDEX_FIELD_NAME = "name";

	static final String LIST_OF_OBJECT_NAME = "com.midaza.odmg.util.ListOfObject";
	static final String SET_OF_OBJECT_NAME = "com.midaza.odmg.util.SetOfObject";
	static final String BAG_OF_OBJECT_NAME = "com.midaza.odmg.util.BagOfObject";

	static final String ODMG_DCOLLECTION_NAME = "org.odmg.DCollection";
	static final String ODMG_DSET_NAME = "org.odmg.DSet";
	static final String ODMG_DBAG_NAME = "org.odmg.DBag";
	static final String ODMG_DARRAY_NAME = "org.odmg.DArray";
	static final String ODMG_DLIST_NAME = "org.odmg.DList";
	static final String ODMG_DMAP_NAME = "org.odmg.DMap";

  private static final boolean odmgDependElements = true;

	/**
  * Create {@link GlobalMetaData} with builtin-types but without ODMG builtin-types.
  */
	public GlobalMetaData(BindingSupport bindingSupport)
	{
		this(bindingSupport, true, false);
	}

  public GlobalMetaData(BindingSupport bindingSupport, boolean initBuiltIn)
  {
    this(bindingSupport, initBuiltIn, false);
  }

  /**
   * Only stores the flags and binding support; no types are registered until initialize() runs.
   */
  public GlobalMetaData(BindingSupport bindingSupport, boolean initBuiltIn,
      boolean initOdmgBuiltIn)
  {
      // The global registry passes null to MetaData because it has no owner above it.
      super(null);
      this.initBuiltIn = initBuiltIn;
      this.initOdmgBuiltIn = initOdmgBuiltIn;
      bindingSupport_ = bindingSupport;
  }

	/**
	 * Order matters: basic types first, then built-in classes, then ODMG types, because the ODMG
	 * types use OBJECT, which only initBuiltInTypes sets; asking for ODMG types without built-in
	 * types leaves OBJECT null for them. Returns this so construction and initialization can be
	 * chained.
	 */
	public GlobalMetaData initialize()
	{
		TypeMetaData.initialize(this);
		if (initBuiltIn) initBuiltInTypes();
		if ( initOdmgBuiltIn )
			initOdmgBuiltInTypes();
		return this;
	}

	/**
	 * Creates {@link BuiltInClassMetaData} referencing {@link BuiltInClassMetaData#setCollection(boolean) collectionInterface}
	 * with the given {@link BuiltInClassMetaData#setImplementator(ClassMetaData) implementator}.
	 */
	protected BuiltInClassMetaData createApiCollection(String name, ClassMetaData implementator)
	{
		// Unlike createApiMap, this passes false for trackedJavaCollection, so API interface
		// descriptions are marked as collections and embedded but not as tracked Java collections.
		BuiltInClassMetaData collection = createCollection(name, false);
		// this collection has no collectionImplementator, because it is directly
		// implemented by implementator:
		collection.setImplementator(implementator);
		return collection;
	}

	/**
	 * Creates given {@link BuiltInClassMetaData}
	 * with {@link BuiltInClassMetaData#setTrackedJavaCollection(boolean) trackedJavaCollection}
	 * set to given value.
	 */
	protected BuiltInClassMetaData createCollection(String name,
		boolean trackedJavaCollection)
	{
		// Registration happens inside createBuiltInClassMetaData, so the returned description is
		// already visible through getClassMetaData before its flags are set.
		BuiltInClassMetaData collection = createBuiltInClassMetaData(name);
		collection.setCollection(true);
		// Every collection made here is embedded, whatever the tracked flag; the flag only sets
		// trackedJavaCollection.
		collection.setEmbedded(true);
		collection.setTrackedJavaCollection(trackedJavaCollection);
		return collection;
	}

	/**
	 * Creates {@link BuiltInClassMetaData} referencing {@link BuiltInClassMetaData#setMap(boolean) mapInterface}
	 * with the given {@link BuiltInClassMetaData#setImplementator(ClassMetaData) implementator}.
	 */
	protected BuiltInClassMetaData createApiMap(String name, ClassMetaData implementator)
	{
		// Passes true, so every API map name is explicitly embedded with a non-default embedded
		// flag, the same as the tracked map it points to.
		BuiltInClassMetaData map = createMap(name, true);
		// this map has no mapImplementator, because it is directly
		// implemented by implementator:
		map.setImplementator(implementator);
		return map;
	}

	/**
	 * Creates given {@link BuiltInClassMetaData} as map,
	 * explicitly embedded if the given flag is set.
	 */
	protected BuiltInClassMetaData createMap(String name,
		boolean trackedJavaCollection)
	{
		BuiltInClassMetaData map = createBuiltInClassMetaData(name);
		map.setMap(true);
		// With the flag false the embedded setting is left untouched, which is how initOrgOdmgMap
		// builds DMap.
		if (trackedJavaCollection) {
			map.setEmbedded(true);
			map.setEmbeddedIsDefault(false);
		}
		return map;
	}

	/**
	 * Registers Object first, then the tracked classes, then the API names mapped onto them; the
	 * API steps read the tracked fields, so they must come after those fields are set.
	 */
	private void initBuiltInTypes()
	{
		// Object has no base class and no fields and carries a fixed, non-default alias.
		OBJECT = new BuiltInClassMetaData(this, OBJECT_CLASS_NAME);
		OBJECT.setBaseClass(null);
		OBJECT.setFieldMetaData(new FieldMetaData[0]);
		OBJECT.setAlias("PtObject");
		OBJECT.setAliasIsDefault(false);
		registerClassMetaData(OBJECT);

		TrackedCollectionFactory instance = TrackedCollectionFactory.getInstance();

		// The tracked class name is not hard-coded: the factory wraps a throwaway collection and
		// the class of the wrapper is recorded, so whatever class the factory returns becomes the
		// registered type.
		TRACKED_ARRAY_LIST_NAME =
			instance.createList(new ArrayList()).getClass().getName();
		TRACKED_ARRAY_LIST = createCollection(TRACKED_ARRAY_LIST_NAME, true);

		TRACKED_HASH_SET_NAME =
			instance.createSet(new HashSet()).getClass().getName();
		TRACKED_HASH_SET = createCollection(TRACKED_HASH_SET_NAME, true);

  		// Probes whether TrackedCollections12 can be loaded; if touching the class literal raises
  		// NoClassDefFoundError the flag stays false and every block guarded by it below is
  		// skipped.
  		boolean hasTrackedCollections12 = false;
  		try {
  			TrackedCollections12.class.getName();
  			hasTrackedCollections12 = true;
  		}
  		catch (NoClassDefFoundError e) {
  		}

		TRACKED_HASHTABLE_NAME =
			instance.createHashtable(new Hashtable()).getClass().getName();
		TRACKED_HASHTABLE = createMap(TRACKED_HASHTABLE_NAME, true);

		TRACKED_HASH_MAP_NAME =
			instance.createMap(new HashMap()).getClass().getName();
		TRACKED_HASH_MAP = createMap(TRACKED_HASH_MAP_NAME, true);

		// These three run before the API names are registered; initMapEntry in particular must run
		// before any getOrCreateMapEntryClassMetaData call so MAP_ENTRY is set.
		initName();
		initMapEntry();
		initPtStorage();

		// COLLECTIONS API
		createApiCollection("com.sun.java.util.collections.Collection",
			TRACKED_ARRAY_LIST);
		// Both the List and the Collection interfaces resolve to the tracked ArrayList type, so
		// any field declared with these types is described by TRACKED_ARRAY_LIST.
		createApiCollection("com.sun.java.util.collections.List", TRACKED_ARRAY_LIST);
		createApiCollection("com.sun.java.util.collections.Set", TRACKED_HASH_SET);
		createApiCollection("com.sun.java.util.collections.HashSet", TRACKED_HASH_SET);
		createApiMap("com.sun.java.util.collections.Hashtable", TRACKED_HASHTABLE);
		createApiMap("com.sun.java.util.collections.Map", TRACKED_HASH_MAP);
		createApiMap("com.sun.java.util.collections.HashMap", TRACKED_HASH_MAP);

		// Register java collections
		createApiCollection("java.util.Collection", TRACKED_ARRAY_LIST);
		createApiCollection("java.util.List", TRACKED_ARRAY_LIST);
		createApiCollection("java.util.ArrayList", TRACKED_ARRAY_LIST);
		createApiCollection("java.util.Set", TRACKED_HASH_SET);
		createApiCollection("java.util.HashSet", TRACKED_HASH_SET);
		createApiMap("java.util.Hashtable", TRACKED_HASHTABLE);
		createApiMap("java.util.HashMap", TRACKED_HASH_MAP);
		createApiMap("java.util.Map", TRACKED_HASH_MAP);

  		// Linked list support is optional: an Error while creating it leaves TRACKED_LINKED_LIST
  		// null, and the null check then skips its API names.
  		if (hasTrackedCollections12) {
  			try {
  				TRACKED_LINKED_LIST_NAME =
  				    instance.createList(new LinkedList()).getClass().getName();
  				TRACKED_LINKED_LIST = createCollection(TRACKED_LINKED_LIST_NAME, true);
  			}
  			catch (Error e) {
  			}
  			if (TRACKED_LINKED_LIST != null) {
  				createApiCollection(
  					"com.sun.java.util.collections.LinkedList",
  					TRACKED_LINKED_LIST);
  				// java coll api
  				createApiCollection("java.util.LinkedList", TRACKED_LINKED_LIST);
  			}
  		}

  		// No API names are registered for the linked hash set; only its tracked type and static
  		// name are set.
  		if (hasTrackedCollections12) {
  			try {
  				TRACKED_LINKED_HASH_SET_NAME =
  				    instance.createSet(new LinkedHashSet()).getClass().getName();
  				TRACKED_LINKED_HASH_SET =
  				    createCollection(TRACKED_LINKED_HASH_SET_NAME, true);
  			}
  			catch (Error e) {
  			}
  		}

  		// Vector, BitSet and Stack are not wrapped in try blocks, so a failure in their factory
  		// calls propagates out of initialize().
  		if (hasTrackedCollections12) {
  			TRACKED_VECTOR_NAME =
  			    instance.createList(new Vector()).getClass().getName();
  			TRACKED_VECTOR = createCollection(TRACKED_VECTOR_NAME, true);
  			createApiCollection("com.sun.java.util.collections.Vector", TRACKED_VECTOR);
  			createApiCollection("java.util.Vector", TRACKED_VECTOR);
  		}

  		if (hasTrackedCollections12) {
  			TRACKED_BITSET_NAME =
  			    instance.createBitSet(new BitSet()).getClass().getName();
  			TRACKED_BITSET = createCollection(TRACKED_BITSET_NAME, true);
  			createApiCollection("java.util.BitSet", TRACKED_BITSET);
  		}

  		if (hasTrackedCollections12) {
  			TRACKED_STACK_NAME =
  			    instance.createList(new Stack()).getClass().getName();
  			TRACKED_STACK = createCollection(TRACKED_STACK_NAME, true);
  			createApiCollection("java.util.Stack", TRACKED_STACK);
  		}

  		// Any Throwable aborts only the current block; if it happens after some TreeMap API names
  		// were registered, those names stay registered.
  		if (hasTrackedCollections12) {
  			/*
  			 * Failures while registering the tree based types are ignored.
  			 */
  			try {
  				TRACKED_TREE_MAP_NAME =
  				    instance.createMap(new TreeMap()).getClass().getName();
  				TRACKED_TREE_MAP = createMap(TRACKED_TREE_MAP_NAME, true);
  				createApiMap("java.util.TreeMap", TRACKED_TREE_MAP);
  				createApiMap("com.sun.java.util.collections.TreeMap", TRACKED_TREE_MAP);
  				createApiMap("java.util.SortedMap", TRACKED_TREE_MAP);
  				createApiMap("com.sun.java.util.collections.SortedMap", TRACKED_TREE_MAP);
  			}
  			catch (Throwable e) {
  			}
  			try {
  				TRACKED_TREE_SET_NAME =
  				    instance.createSet(new TreeSet()).getClass().getName();
  				TRACKED_TREE_SET = createCollection(TRACKED_TREE_SET_NAME, true);
  			}
  			catch (Throwable e) {
  			}
  			// The TreeSet API names are registered only when the tracked tree set was created,
  			// mirroring the linked list handling.
  			if (TRACKED_TREE_SET != null) {
  				createApiCollection("com.sun.java.util.collections.TreeSet", TRACKED_TREE_SET);
  				createApiCollection("java.util.TreeSet", TRACKED_TREE_SET);
  				createApiCollection("com.sun.java.util.collections.SortedSet", TRACKED_TREE_SET);
  				createApiCollection("java.util.SortedSet", TRACKED_TREE_SET);
  			}
  		}

  		// Properties are wrapped with createMap, so they get an embedded map description like the
  		// other tracked maps.
  		if (hasTrackedCollections12) {
  			try {
  				TRACKED_PROPERTIES_NAME =
  				    instance.createMap(new Properties()).getClass().getName();
  				TRACKED_PROPERTIES = createMap(TRACKED_PROPERTIES_NAME, true);
  				createApiMap("java.util.Properties", TRACKED_PROPERTIES);
  			}
  			catch (Throwable e) {
  			}
  		}
	}

	/**
	 * The root of the ODMG collection types: class id 0, no fields, and later the base class of
	 * the array, list, set and bag types.
	 */
	private BuiltInClassMetaData initCollectionOfObject()
	{
		BuiltInClassMetaData collectionOfObject =
			createCollection(COLLECTION_OF_OBJECT_NAME, false);
		collectionOfObject.setClassId(0);
		collectionOfObject.setAlias("PtCollectionOfObject");
		collectionOfObject.setAliasIsDefault(false);
		collectionOfObject.setFieldMetaData(new FieldMetaData[0]);
		collectionOfObject.propagateValues();
		return collectionOfObject;
	}

	/**
	 * Registers the storage class with a fixed alias and explicitly without an extent.
	 */
	private void initPtStorage()
	{
		BuiltInClassMetaData storage = createBuiltInClassMetaData("com.midaza.jdo.Storage");
		storage.setAlias("PtStorage");
		storage.setAliasIsDefault(false);
		storage.setHasExtent(false);
		storage.setHasExtentIsDefault(false);
		storage.propagateValues();
	}

	/**
	 * Array of objects: class id 1, an int count plus an Object array, with collectionOfObject as
	 * base class when called from initOdmgBuiltInTypes.
	 */
	private BuiltInClassMetaData initArrayOfObject(ClassMetaData baseClass)
	{
		FieldMetaData[] fieldMetaData = new FieldMetaData[2];

		BuiltInClassMetaData arrayOfObject =
			createCollection(ARRAY_OF_OBJECT_NAME, false);
		arrayOfObject.setClassId(1);
		arrayOfObject.setAlias("PtVArrayOfObject");
		arrayOfObject.setAliasIsDefault(false);
		arrayOfObject.setBaseClass(baseClass);

		fieldMetaData[0] = new FieldMetaData(arrayOfObject, "count");
		fieldMetaData[0].setTypeMetaData(BasicTypeMetaData.get("int"));
		fieldMetaData[1] = new FieldMetaData(arrayOfObject, "objects");
		fieldMetaData[1].setTypeMetaData(OBJECT.getArrayOf());

		// The field array must be filled before it is handed over; both slots are referenced by
		// the description afterwards.
		arrayOfObject.setFieldMetaData(fieldMetaData);
		arrayOfObject.propagateValues();
		// The depend flag on the element array is set after propagateValues and marked
		// non-default, so it is an explicit setting rather than an inherited one.
		fieldMetaData[1].setDepend(true);
		fieldMetaData[1].setDependIsDefault(false);
		return arrayOfObject;
	}

	/**
	 * String-keyed map: class id 2, count, String key array and Object entry array; only the
	 * entries field is marked depend, the keys are not.
	 */
	private BuiltInClassMetaData initMapOfStringToObject()
	{
		FieldMetaData[] fieldMetaData = new FieldMetaData[3];
		BuiltInClassMetaData map = createBuiltInClassMetaData(MAP_OF_STRING_TO_OBJECT_NAME);
		map.setClassId(2);
		map.setAlias("PtMapOfStringToObject");
		map.setAliasIsDefault(false);

		fieldMetaData[0] = new FieldMetaData(map, "count");
		fieldMetaData[0].setTypeMetaData(BasicTypeMetaData.get("int"));
		fieldMetaData[1] = new FieldMetaData(map, "keys");
		fieldMetaData[1].setTypeMetaData(BasicTypeMetaData.get("java.lang.String").getArrayOf());
		fieldMetaData[2] = new FieldMetaData(map, "entries");
		fieldMetaData[2].setTypeMetaData(OBJECT.getArrayOf());

		map.setFieldMetaData(fieldMetaData);
		map.propagateValues();
		fieldMetaData[2].setDepend(true);
		fieldMetaData[2].setDependIsDefault(false);
		return map;
	}

	/**
	 * Object-keyed map: class id 3; unlike the String-keyed map both the key and the entry arrays
	 * are marked depend, since both hold object references.
	 */
	private BuiltInClassMetaData initMapOfObjectToObject()
	{
		FieldMetaData[] fieldMetaData = new FieldMetaData[3];
		BuiltInClassMetaData map = createBuiltInClassMetaData(
			MAP_OF_OBJECT_TO_OBJECT_NAME);
		map.setClassId(3);
		map.setAlias("PtMapOfObjectToObject");
		map.setAliasIsDefault(false);

		fieldMetaData[0] = new FieldMetaData(map, "count");
		fieldMetaData[0].setTypeMetaData(BasicTypeMetaData.get("int"));
		fieldMetaData[1] = new FieldMetaData(map, "keys");
		fieldMetaData[1].setTypeMetaData(OBJECT.getArrayOf());
		fieldMetaData[2] = new FieldMetaData(map, "entries");
		fieldMetaData[2].setTypeMetaData(OBJECT.getArrayOf());

		map.setFieldMetaData(fieldMetaData);
		map.propagateValues();
		fieldMetaData[1].setDepend(true);
		fieldMetaData[1].setDependIsDefault(false);
		fieldMetaData[2].setDepend(true);
		fieldMetaData[2].setDependIsDefault(false);
		return map;
	}

	/**
	 * Name binding class: class id 4, has an extent, and pairs a String name with an Object
	 * reference.
	 */
	private void initName()
	{
		FieldMetaData[] fieldMetaData = new FieldMetaData[2];

		BuiltInClassMetaData name = createBuiltInClassMetaData(NAME_CLASS_NAME);
		name.setClassId(4);
		name.setAlias("PtName");
		name.setAliasIsDefault(false);
        name.setHasExtent(true);
        name.setHasExtentIsDefault(false);

		fieldMetaData[0] = new FieldMetaData(name, "name");
		fieldMetaData[0].setTypeMetaData(BasicTypeMetaData.get("java.lang.String"));

		fieldMetaData[1] = new FieldMetaData(name, "ref");
		fieldMetaData[1].setTypeMetaData(OBJECT);

		name.setFieldMetaData(fieldMetaData);

		// Builds the built-in unique index on the name field; the member is created through
		// getOrCreateIndexMemberMetaData, then added and appended by name so the index both holds
		// the member and lists it in its member order.
		IndexMetaData index = new IndexMetaData(NAME_INDEX_NAME);
		index.setClassName(NAME_CLASS_NAME);
		index.setUnique(true);
		index.setUniqueIsDefault(false);
		index.setBuiltIn(true);

		IndexMemberMetaData indexMemberMetaData = index.getOrCreateIndexMemberMetaData(NAME_INDEX_FIELD_NAME);
		// Significance is set to 32 and marked non-default; setNameSignificance and
		// getNameSignificance later read and change this same member.
		indexMemberMetaData.setSignificance(32);
		indexMemberMetaData.setSignificanceIsDefault(false);
		index.addIndexMemberMetaData(indexMemberMetaData);
		index.appendMember(indexMemberMetaData.getName());
		name.addUsedIndex(index);
		name.propagateValues();
	}

	/**
	 * Builds the cache key and alias for a map entry class: class types contribute their alias,
	 * other types their name, plus a Null suffix when the nullable flag is set and the type id has
	 * the 0x80 bit set. Example: a key class aliased PtObject and a value type named int, with
	 * isDatabaseNullableValue true and bit 0x80 set in its id, gives MapEntry_PtObject_intNull;
	 * with the flag false it gives MapEntry_PtObject_int.
	 */
	private String getMapEntryName(TypeMetaData keyType,
		TypeMetaData valueType, boolean isDatabaseNullableKey,
		boolean isDatabaseNullableValue)
	{
		String keyAlias;
		if (keyType instanceof ClassMetaData)
		{
			ClassMetaData keyClassMetaData = (ClassMetaData)keyType;
			keyAlias = keyClassMetaData.getAlias();
		}
		else
		{
			if (isDatabaseNullableKey
				&& ((keyType.getId() & 0x80) != 0))
				keyAlias = keyType.getName() + "Null";
			else
				keyAlias = keyType.getName();
		}
		String valueAlias;
		if (valueType instanceof ClassMetaData)
		{
			ClassMetaData valueClassMetaData = (ClassMetaData)valueType;
			valueAlias = valueClassMetaData.getAlias();
		}
		else
		{
			if (isDatabaseNullableValue
				&& ((valueType.getId() & 0x80) != 0))
				valueAlias = valueType.getName() + "Null";
			else
				valueAlias = valueType.getName();
		}
		return "MapEntry_" + keyAlias + "_" + valueAlias;
	}

	/**
	 * Returns the cached description when one is already registered under the computed name, so
	 * repeated calls with the same key type, value type and flags yield the same object; otherwise
	 * creates, registers and fills a new embedded class without extent.
	 */
	public ClassMetaData getOrCreateMapEntryClassMetaData(TypeMetaData keyType,
		TypeMetaData valueType, boolean isDatabaseNullableKey,
		boolean isDatabaseNullableValue)
	{
		String mapEntryName = getMapEntryName(keyType, valueType,
			isDatabaseNullableKey, isDatabaseNullableValue);
		ClassMetaData classMetaData;
		if ((classMetaData = getClassMetaData(mapEntryName)) != null)
			return classMetaData;
		BuiltInClassMetaData mapEntryClass = createBuiltInClassMetaData(
			mapEntryName);
		mapEntryClass.setAlias(mapEntryName);
		mapEntryClass.setAliasIsDefault(false);
		mapEntryClass.setHasExtent(false);
		mapEntryClass.setHasExtentIsDefault(false);
		mapEntryClass.setEmbedded(true);
		mapEntryClass.setEmbeddedIsDefault(false);

		FieldMetaData[] fieldMetaData = new FieldMetaData[2];

		fieldMetaData[0] = new FieldMetaData(mapEntryClass, "key");
		fieldMetaData[0].setTypeMetaData(keyType);

		// The same condition that added the Null suffix to the name gives the field a non-default
		// null value of 0, so name and field settings stay in step.
		if (isDatabaseNullableKey && ((keyType.getId() & 0x80) != 0))
		{
			fieldMetaData[0].setNullValue(0);
			fieldMetaData[0].setNullValueIsDefault(false);
		}

		fieldMetaData[1] = new FieldMetaData(mapEntryClass, "value");
		fieldMetaData[1].setTypeMetaData(valueType);
		if (isDatabaseNullableValue && ((valueType.getId() & 0x80) != 0))
		{
			fieldMetaData[1].setNullValue(0);
			fieldMetaData[1].setNullValueIsDefault(false);
		}

		// MAP_ENTRY is null until initBuiltInTypes has run, in which case the entry class gets a
		// null implementator.
		mapEntryClass.setImplementator(MAP_ENTRY);
		mapEntryClass.setImplementatorIsDefault(false);
		mapEntryClass.setFieldMetaData(fieldMetaData);

		/*
		 * Map entries are embedded, but are not persistence capable types.
		 */
		mapEntryClass.setPersistenceCapableType(false);

		mapEntryClass.propagateValues();

		return mapEntryClass;
	}

	/**
	 * Generic map entry implementation; registered with its default settings only.
	 */
	private void initMapEntry()
	{
		MAP_ENTRY = createBuiltInClassMetaData("com.midaza.rt.db.adapter.poet.MapEntry");
		MAP_ENTRY.propagateValues();
	}

	/**
	 * List of objects: class id 5, a single depend Object array named objects.
	 */
	private BuiltInClassMetaData initListOfObject(ClassMetaData baseClass)
	{
		FieldMetaData[] fieldMetaData = new FieldMetaData[1];

		BuiltInClassMetaData listOfObject =
			createCollection(LIST_OF_OBJECT_NAME, false);
		listOfObject.setClassId(5);
		listOfObject.setAlias("PtListOfObject");
		listOfObject.setAliasIsDefault(false);
		listOfObject.setBaseClass(baseClass);

		fieldMetaData[0] = new FieldMetaData(listOfObject, "objects");
		fieldMetaData[0].setTypeMetaData(OBJECT.getArrayOf());

		listOfObject.setFieldMetaData(fieldMetaData);
		listOfObject.propagateValues();
		fieldMetaData[0].setDepend(true);
		fieldMetaData[0].setDependIsDefault(false);
		return listOfObject;
	}

	/**
	 * Set of objects: class id 6, same single-field layout as the list.
	 */
	private BuiltInClassMetaData initSetOfObject(ClassMetaData baseClass)
	{
		FieldMetaData[] fieldMetaData = new FieldMetaData[1];

		BuiltInClassMetaData setOfObject =
			createCollection(SET_OF_OBJECT_NAME, false);
		setOfObject.setClassId(6);
		setOfObject.setAlias("PtSetOfObject");
		setOfObject.setAliasIsDefault(false);
		setOfObject.setBaseClass(baseClass);

		fieldMetaData[0] = new FieldMetaData(setOfObject, "objects");
		fieldMetaData[0].setTypeMetaData(OBJECT.getArrayOf());

		setOfObject.setFieldMetaData(fieldMetaData);
		setOfObject.propagateValues();
		fieldMetaData[0].setDepend(true);
		fieldMetaData[0].setDependIsDefault(false);
		return setOfObject;
	}

	/**
	 * Bag of objects: class id 7, same single-field layout as the list and set.
	 */
	private BuiltInClassMetaData initBagOfObject(ClassMetaData baseClass)
	{
		FieldMetaData[] fieldMetaData = new FieldMetaData[1];

		BuiltInClassMetaData bagOfObject =
			createCollection(BAG_OF_OBJECT_NAME, false);
		bagOfObject.setClassId(7);
		bagOfObject.setAlias("PtBagOfObject");
		bagOfObject.setAliasIsDefault(false);
		bagOfObject.setBaseClass(baseClass);

		fieldMetaData[0] = new FieldMetaData(bagOfObject, "objects");
		fieldMetaData[0].setTypeMetaData(OBJECT.getArrayOf());

		bagOfObject.setFieldMetaData(fieldMetaData);
		bagOfObject.propagateValues();
		fieldMetaData[0].setDepend(true);
		fieldMetaData[0].setDependIsDefault(false);
		return bagOfObject;
	}

	/**
	 * Sets the implementator used for instances and, separately, the registered class description
	 * used for the interface name.
	 */
	private void initOrgOdmgCollection(String name, ClassMetaData implementator,
		ClassMetaData collectionImplementator)
	{
		BuiltInClassMetaData collection = createCollection(name, false);
		collection.setImplementator(implementator);
		collection.setRegisteredClassMetaData(collectionImplementator);
	}

	/**
	 * Creates the map without forcing embedded, then copies the implementator's map flag over the
	 * true that createMap set.
	 */
	private void initOrgOdmgMap(String name, ClassMetaData mapImplementator)
	{
		BuiltInClassMetaData map = createMap(name, false);
		map.setMap(mapImplementator.isMap());
		map.setImplementator(mapImplementator);
		map.setRegisteredClassMetaData(mapImplementator);
	}

	/**
	 * The collection root is built first because array, list, set and bag use it as base class;
	 * its implementator (the array type) can only be set once the array exists.
	 */
	private void initOdmgBuiltInTypes()
	{
		BuiltInClassMetaData collectionOfObject = initCollectionOfObject();
		BuiltInClassMetaData arrayOfObject = initArrayOfObject(collectionOfObject);
		collectionOfObject.setImplementatorIsDefault(false);
		collectionOfObject.setImplementator(arrayOfObject);
		BuiltInClassMetaData listOfObject = initListOfObject(collectionOfObject);
		BuiltInClassMetaData setOfObject = initSetOfObject(collectionOfObject);
		BuiltInClassMetaData bagOfObject = initBagOfObject(collectionOfObject);

		initMapOfStringToObject();
		BuiltInClassMetaData mapOfObjectToObject = initMapOfObjectToObject();

		// DCollection is implemented by the list type but registered as the collection root, while
		// the other interfaces register the same type they are implemented by.
		initOrgOdmgCollection(ODMG_DCOLLECTION_NAME, listOfObject, collectionOfObject);
		initOrgOdmgCollection(ODMG_DSET_NAME, setOfObject, setOfObject);
		initOrgOdmgCollection(ODMG_DBAG_NAME, bagOfObject, bagOfObject);
		initOrgOdmgCollection(ODMG_DARRAY_NAME, arrayOfObject, arrayOfObject);
		initOrgOdmgCollection(ODMG_DLIST_NAME, listOfObject, listOfObject);
		initOrgOdmgMap(ODMG_DMAP_NAME, mapOfObjectToObject);
	}
	/**
	 * All built-in descriptions go through here, so each one is registered by name as soon as it
	 * is created.
	 */
	protected BuiltInClassMetaData createBuiltInClassMetaData(
		String name)
	{
		BuiltInClassMetaData classMetaData = makeBuiltInClassMetaData(name);
		registerClassMetaData(classMetaData);
		return classMetaData;
	}

	/**
	 * Extracts the text between "[[" and the first comma. Example:
	 * "java.util.List[[java.lang.String,x" gives "java.lang.String". If the first comma comes
	 * before "[[" or no comma exists, substring throws StringIndexOutOfBoundsException; a missing
	 * "[[" makes indexOf return -1, so extraction starts at index 1.
	 */
	public String getGenericItemType(String collectionSignature)
	{
		return collectionSignature.substring(
			collectionSignature.indexOf("[[") + 2,
			collectionSignature.indexOf(","));
	}

	/**
	 * Everything before "[["; throws StringIndexOutOfBoundsException when "[[" is absent, since
	 * indexOf returns -1.
	 */
	protected String getGenericType(String signature)
	{
		return signature.substring(0, signature.indexOf("[["));
	}

	/**
	 * Skips past the first ",[" and returns text up to the next comma. Example: "M[[K,[V,x"
	 * becomes "V,x" and then "V". A missing ",[" makes the cut start at index 1.
	 */
	protected String getGenericValueType(String signature)
	{
		signature = signature.substring(signature.indexOf(",[") + 2);
		return signature.substring(0, signature.indexOf(","));
	}

	/**
	 * Identity mapping here; subclasses can override both directions of the name conversion.
	 */
	public String convertInMemoryTypeNameToDictionaryTypeName(
		String inMemoryTypeName)
	{
		return inMemoryTypeName;
	}

	public String convertDictionaryTypeNameToInMemoryTypeName(
		String dictionaryTypeName)
	{
		return dictionaryTypeName;
	}

	/**
	 * Any id is rejected here by raising the unsupported-operation exception built by the binding
	 * support.
	 */
	public String convertTypeMetaDataIdToInMemoryTypeName(int typeMetaDataId)
	{
		throw bindingSupport().unsupported("Unsupported TypeMetaData id:"+typeMetaDataId).Throw();
	}

	public final BindingSupport bindingSupport()
	{
		return bindingSupport_;
	}

	/**
	 * Checks only the five ODMG implementation class names, not the org.odmg interface names.
	 */
	public static boolean isOdmgCollection(String className)
	{
		return BAG_OF_OBJECT_NAME.equals(className)
			|| LIST_OF_OBJECT_NAME.equals(className)
			|| ARRAY_OF_OBJECT_NAME.equals(className)
			|| SET_OF_OBJECT_NAME.equals(className)
			|| COLLECTION_OF_OBJECT_NAME.equals(className);
	}

	public static boolean isOdmgMap(String className)
	{
		return MAP_OF_OBJECT_TO_OBJECT_NAME.equals(className);
	}

	/**
	 * With exactly one schema registered, its name is returned and the stored default is ignored;
	 * with zero or several, the stored value (possibly null) is returned. Example: schemas {a} and
	 * default b gives a.
	 */
	public final String getDefaultSchemaName()
	{
		return name2SchemaMetaData.size() == 1 ? (String)name2SchemaMetaData.keySet().iterator().next() : defaultSchemaName;
	}

	public final void setDefaultSchemaName(String defaultSchemaName)
	{
		this.defaultSchemaName = defaultSchemaName;
	}

	public final PackageMetaData getOrCreatePackageMetaData(String name)
	{
		PackageMetaData packageMetaData = getPackageMetaData(name);
		if (packageMetaData == null)
		{
			packageMetaData = makePackageMetaData(name);

			registerPackageMetaData(packageMetaData);
		}
		return packageMetaData;
	}

	/**
	 * Lookup-or-create: a name already registered, including a built-in one, is returned as is and
	 * never replaced.
	 */
	public ClassMetaData getOrCreateClassMetaData(String name)
	{
		ClassMetaData classMetaData = getClassMetaData(name);
		if (classMetaData == null)
		{
			classMetaData = makeClassMetaData(name);
			registerClassMetaData(classMetaData);
		}
		return classMetaData;
	}

	/**
	 * Basic types are checked first, so a name that BasicTypeMetaData knows never produces a class
	 * description.
	 */
	public TypeMetaData getOrCreateTypeMetaData(String name)
	{
	    BasicTypeMetaData basicTypeMetaData;
	    if ((basicTypeMetaData = BasicTypeMetaData.get(name)) != null) {
	        return basicTypeMetaData;
	    }
	    else {
	        return getOrCreateClassMetaData(name);
	    }
	}


	/**
	 *
	 * @param name
	 * @return a possible null return value
	 */
	public final ClassMetaData getClassMetaData(String name)
	{
		ClassMetaData classMetaData =
			(ClassMetaData)name2ClassMetaData.get(name);
		return classMetaData;
	}

	protected final ClassMetaData makeClassMetaData(String name)
	{
		return new ClassMetaData(this, name);
	}

	private final BuiltInClassMetaData makeBuiltInClassMetaData(String name)
	{
		return new BuiltInClassMetaData(this, name);
	}

	/**
	 * Keyed by the description's current name; renaming a class after registering it leaves it
	 * under the old key.
	 */
	protected final void registerClassMetaData(ClassMetaData classMetaData)
	{
		name2ClassMetaData.put(classMetaData.getName(), classMetaData);
	}

	/**
	 * Removes by current name, so it also removes a different description that happens to be
	 * registered under that name.
	 */
	public final void removeClassMetaData(ClassMetaData classMetaData)
	{
		name2ClassMetaData.remove(classMetaData.getName());
	}

	public final PackageMetaData getPackageMetaData(String name)
	{
		return (PackageMetaData)name2PackageMetaData.get(name);
	}

	private final PackageMetaData makePackageMetaData(String name)
	{
		return new PackageMetaData(this, name);
	}

	private final void registerPackageMetaData(
		PackageMetaData packageMetaData)
	{
		name2PackageMetaData.put(packageMetaData.getName(), packageMetaData);
	}

	public final DbOrSchemaMetaData getSchemaMetaData(String name)
	{
		return (DbOrSchemaMetaData)name2SchemaMetaData.get(name);
	}

	public final DbOrSchemaMetaData getSchemaMetaDataOrDefault(String name)
	{
		// A null name resolves to the only schema if there is exactly one, and to the default schema otherwise.
		if (name == null)
			return name2SchemaMetaData.size() == 1
				? (DbOrSchemaMetaData)
					name2SchemaMetaData.values().iterator().next()
				: getSchemaMetaData(getDefaultSchemaName());
		// A non-null name is looked up directly, with no fallback to the default schema.
		return getSchemaMetaData(name);
	}

	public final DbOrSchemaMetaData getOrCreateSchemaMetaData(String name)
	{
		DbOrSchemaMetaData DbOrSchemaMetaData = getSchemaMetaData(name);
		if (DbOrSchemaMetaData == null)
		{
			DbOrSchemaMetaData = makeSchemaMetaData(name);
			registerSchemaMetaData(DbOrSchemaMetaData);
		}
		return DbOrSchemaMetaData;
	}

	private final DbOrSchemaMetaData makeSchemaMetaData(String name)
	{
		return new DbOrSchemaMetaData(this, name);
	}

	private final void registerSchemaMetaData(
		DbOrSchemaMetaData DbOrSchemaMetaData)
	{
		name2SchemaMetaData.put(DbOrSchemaMetaData.getName(), DbOrSchemaMetaData);
	}

	public final void removeSchemaMetaData(
		DbOrSchemaMetaData DbOrSchemaMetaData)
	{
		name2SchemaMetaData.remove(DbOrSchemaMetaData.getName());
	}

	/**
	 * The entry must be removed under its old name before setName changes it, or the old key would
	 * keep pointing at the renamed schema.
	 */
	final void renameSchemaMetaData(DbOrSchemaMetaData DbOrSchemaMetaData, String newName)
	{
		name2SchemaMetaData.remove(DbOrSchemaMetaData.getName());
		DbOrSchemaMetaData.setName(newName);
		registerSchemaMetaData(DbOrSchemaMetaData);
	}

	public final DatabaseMetaData getDatabaseMetaData(String name)
	{
		return (DatabaseMetaData)name2DatabaseMetaData.get(name);
	}

	public final DatabaseMetaData getOrCreateDatabaseMetaData(String name)
	{
		DatabaseMetaData databaseMetaData = getDatabaseMetaData(name);
		if (databaseMetaData == null)
		{
			databaseMetaData = makeDatabaseMetaData(name);
			registerDatabaseMetaData(databaseMetaData);
		}
		return databaseMetaData;
	}

	private final DatabaseMetaData makeDatabaseMetaData(String name)
	{
		return new DatabaseMetaData(this, name);
	}

	private final void registerDatabaseMetaData(
		DatabaseMetaData databaseMetaData)
	{
		name2DatabaseMetaData.put(databaseMetaData.getName(), databaseMetaData);
	}

	/**
	 * Same remove, rename and re-register order as renameSchemaMetaData.
	 */
	public final void renameDatabaseMetaData(DatabaseMetaData databaseMetaData,
		String newName)
	{
		name2DatabaseMetaData.remove(databaseMetaData.getName());
		databaseMetaData.setName(newName);
		registerDatabaseMetaData(databaseMetaData);
	}

	/**
	 * Propagates values of every registered class, built-in and user classes alike, in the map's
	 * iteration order.
	 */
	public final void propagateValues()
	{
		for (Iterator iter = getAllClassMetaData(); iter.hasNext();)
		{
			((ClassMetaData)iter.next()).propagateValues();
		}
	}

	public final void setEnableOdmg(boolean enableOdmg)
	{
		this.enableOdmg = enableOdmg;
	}

	public final boolean getEnableOdmg()
	{
		return enableOdmg;
	}

	public final void setEnableOdmgIsDefault(boolean enableOdmgIsDefault)
	{
		this.enableOdmgIsDefault = enableOdmgIsDefault;
	}

	public final boolean getEnableOdmgIsDefault()
	{
		return enableOdmgIsDefault;
	}

	private final static boolean DEFAULT_VALUE_ENABLE_ODMG = false;

	public final boolean getEnableOdmgDefault()
	{
		return DEFAULT_VALUE_ENABLE_ODMG;
	}

	/**
	 * While the IsDefault flag is true the working directory is returned even if a path was set,
	 * so callers setting a path must also clear the flag.
	 */
	public final File getDefaultDatabasePath() {
		return getDefaultDatabasePathIsDefault() ? getDefaultDatabasePathDefault() : defaultDatabasePath;
	}

	public final void setDefaultDatabasePath(File defaultDatabasePath) {
		this.defaultDatabasePath = defaultDatabasePath;
	}

	public final boolean getDefaultDatabasePathIsDefault() {
		return defaultDatabasePathIsDefault;
	}

	public final void setDefaultDatabasePathIsDefault(boolean defaultDatabasePathIsDefault) {
		this.defaultDatabasePathIsDefault = defaultDatabasePathIsDefault;
	}

	/**
	 * Built fresh from the user.dir system property on each call.
	 */
	public final File getDefaultDatabasePathDefault() {
		return new File(System.getProperty("user.dir"));
	}
	

	/**
	 * Used by the name option setters and getters; if the name class or its index is missing, the
	 * internal error from the binding support is raised, so these options need built-in types to
	 * have been initialized.
	 */
	private IndexMetaData getNameIndexMetaData()
	{
		ClassMetaData nameClass = getClassMetaData(GlobalMetaData.NAME_CLASS_NAME);
		if (nameClass == null)
			throw bindingSupport_.internal("No class-description for PtName found", null).Throw();
		IndexMetaData nameIndex = nameClass.getUsedIndex(GlobalMetaData.NAME_INDEX_NAME);
		if (nameIndex == null)
			throw bindingSupport_.internal("No index-description for PtName_index found", null).Throw();
		return nameIndex;
	}

	/**
	 * Lenient variant returning null when the name class is absent, used by the IsDefault getters
	 * so they work without built-in types.
	 */
	private IndexMetaData getNameIndexMetaDataNoAssert()
	{
		ClassMetaData nameClass = getClassMetaData(GlobalMetaData.NAME_CLASS_NAME);
		if (nameClass == null)
			return null;
		return nameClass.getUsedIndex(GlobalMetaData.NAME_INDEX_NAME);
	}

	public void setNameSignificance(int significance)
	{
		getNameIndexMetaData().getIndexMemberMetaData(NAME_INDEX_FIELD_NAME).setSignificance(significance);
	}

	public int getNameSignificance()
	{
		return getNameIndexMetaData().getIndexMemberMetaData(NAME_INDEX_FIELD_NAME).getSignificance();
	}

	public void setNameUnique(boolean unique)
	{
		getNameIndexMetaData().setUnique(unique);
	}

	public boolean getNameUnique()
	{
		return getNameIndexMetaData().getUnique();
	}

	public final void setNameSignificanceIsDefault(boolean nameSignificanceIsDefault)
	{
		getNameIndexMetaData().getIndexMemberMetaData(NAME_INDEX_FIELD_NAME).setSignificanceIsDefault(nameSignificanceIsDefault);
	}

	public final boolean getNameSignificanceIsDefault()
	{
		IndexMetaData nameIndexMetaData = getNameIndexMetaDataNoAssert();
		// Without the name index nothing was customized, so the setting counts as default.
		if (nameIndexMetaData == null)
			return true;
		else
			return nameIndexMetaData.getIndexMemberMetaData(NAME_INDEX_FIELD_NAME).getSignificanceIsDefault();
	}

	public final void setNameUniqueIsDefault(boolean nameUniqueIsDefault)
	{
		getNameIndexMetaData().setUniqueIsDefault(nameUniqueIsDefault);
	}

	public final boolean getNameUniqueIsDefault()
	{
		IndexMetaData nameIndexMetaData = getNameIndexMetaDataNoAssert();
		if (nameIndexMetaData == null)
			return true;
		else
			return nameIndexMetaData.getUniqueIsDefault();
	}



	/**
	 * Copies only options the user set: the ODMG switch is copied only when non-default, and
	 * turning it on also builds the ODMG types in the target, which needs the target's OBJECT to
	 * be set by its own built-in types. Schemas and databases are matched by name in the target
	 * and created there when missing.
	 */
	public final void copyUserOptionsInto(GlobalMetaData globalMetaData)
	{
        if ( !getEnableOdmgIsDefault() ) {
            globalMetaData.setEnableOdmg(getEnableOdmg());
            globalMetaData.setEnableOdmgIsDefault(false);
            if ( getEnableOdmg() ) globalMetaData.initOdmgBuiltInTypes();
        }
		// Uses getDefaultSchemaName, so with one schema its name is copied rather than the stored
		// default.
		globalMetaData.setDefaultSchemaName(getDefaultSchemaName());
		for (Iterator iterator = getAllSchemaMetaData().iterator(); iterator.hasNext();) {
			DbOrSchemaMetaData dbOrSchemaMetaData = (DbOrSchemaMetaData)iterator.next();
			DbOrSchemaMetaData copyDbOrSchemaMetaData = globalMetaData.getOrCreateSchemaMetaData(dbOrSchemaMetaData.getName());
			dbOrSchemaMetaData.copyUserOptionsInto(copyDbOrSchemaMetaData);
		}
		for (Iterator iterator = getAllDatabaseMetaData().iterator(); iterator.hasNext();) {
			DatabaseMetaData databaseMetaData = (DatabaseMetaData)iterator.next();
			DatabaseMetaData copyDatabaseMetaData = globalMetaData.getOrCreateDatabaseMetaData(databaseMetaData.getName());
			databaseMetaData.copyUserOptionsInto(copyDatabaseMetaData);
		}
	}

	/**
	 * Returns live views of the backing maps; changing a map while iterating over one of these
	 * views fails with ConcurrentModificationException, as HashMap iterators do.
	 */
	public final Iterator getAllClassMetaData()
	{
		return name2ClassMetaData.values().iterator();
	}

	public final Collection getAllSchemaMetaData()
	{
		return name2SchemaMetaData.values();
	}

	public final Collection getAllDatabaseMetaData()
	{
		return name2DatabaseMetaData.values();
	}

	public final Collection getAllPackageMetaData()
	{
		return name2PackageMetaData.values();
	}

	/**
	 * Packages are visited only when startGlobal returns true, but finishedGlobal is called in
	 * both cases.
	 */
	public final void visit(MetaDataVisitor visitor) throws VisitorException
	{
		if (visitor.startGlobal(this))
		{
			visitor.startGlobalPackages();
			PackageMetaData packageMetaData;
			for (Iterator iterator = getAllPackageMetaData().iterator(); iterator.hasNext();)
			{
				packageMetaData = (PackageMetaData)iterator.next();
				packageMetaData.visit(visitor);
			}
			visitor.finishedGlobalPackages();
		}
		visitor.finishedGlobal();
	}


	/**
	 * Sections appear in fixed order (schemas, databases, packages, ODMG flag, classes), but
	 * entries inside each section follow HashMap iteration order, which is not stable between
	 * runs.
	 */
	public final String getDump()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("GlobalMetaData: ");
		buffer.append(" (Schemata: ");
		for (Iterator iterator = getAllSchemaMetaData().iterator(); iterator.hasNext();)
		{
			DbOrSchemaMetaData dbOrSchemaMetaData = (DbOrSchemaMetaData)iterator.next();
			buffer.append("\n(");
			buffer.append(dbOrSchemaMetaData.getDump());
			buffer.append(")");
		}
		buffer.append(")\n");
		buffer.append(" (Database: ");
		for (Iterator iterator = getAllDatabaseMetaData().iterator(); iterator.hasNext();)
		{
			DatabaseMetaData databaseMetaData = (DatabaseMetaData)iterator.next();
			buffer.append("\n(");
			buffer.append(databaseMetaData.getDump());
			buffer.append(")");
		}
		buffer.append(")\n");
		buffer.append(" (packages: ");
		for (Iterator iterator = getAllPackageMetaData().iterator(); iterator.hasNext();)
		{
			PackageMetaData packageMetaData = (PackageMetaData)iterator.next();
			buffer.append("\n(");
			buffer.append(packageMetaData.getDump());
			buffer.append(")");
		}
		buffer.append(")\n");

		buffer.append(" (odmg: "+getEnableOdmg()+" (isDefault: "+getEnableOdmgIsDefault()+"))");

		for (Iterator iterator = getAllClassMetaData(); iterator.hasNext();)
		{
			ClassMetaData classMetaData = (ClassMetaData)iterator.next();
			buffer.append("\n(");
			buffer.append(classMetaData.getDump());
			buffer.append(")");
		}

		return buffer.toString();
	}



}
