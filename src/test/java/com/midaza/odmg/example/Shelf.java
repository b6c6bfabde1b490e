/*
 * A persistent class with a name, a height, a blob and six ODMG collections, written by hand in
 * the shape an enhancer produces so the JDO runtime can manage it. Its static block registers the
 * field names, types and flags with JDOImplHelper. The runtime then moves field values through
 * jdoReplaceField and jdoProvideField, where a field's index is its position in jdoFieldNames.
 * Each getter calls preRead, and each method that changes fields calls preWrite, before touching a
 * field. Tests build shelves with the public constructors; the runtime builds them through
 * jdoNewInstance.
 */
package com.midaza.odmg.example;

import com.midaza.odmg.Blob;
import com.midaza.odmg.util.ArrayOfObject;
import com.midaza.odmg.util.BagOfObject;
import com.midaza.odmg.util.ListOfObject;
import com.midaza.odmg.util.MapOfObjectToObject;
import com.midaza.odmg.util.MapOfStringToObject;
import com.midaza.odmg.util.SetOfObject;
import com.midaza.rt.db.PersistentObject;

/**
 * A shelf with a name and a height, holding the ODMG collections (of other shelves) and a blob,
 * persistent: written in the form the enhancer
 * gives a class (field tables, registration with JDOImplHelper, jdoReplaceField and
 * jdoProvideField), with preRead and preWrite in every accessor. Its metadata is package.jdo
 * beside it.
 */
public class Shelf extends PersistentObject {
	/**
	 * No managed fields are inherited, so field indexes start at 0 and the offset in both switches
	 * subtracts nothing.
	 */
	private static final int jdoInheritedFieldCount = 0;
	private ArrayOfObject array;
	private BagOfObject bag;
	private int height;
	private ListOfObject list;
	private MapOfObjectToObject map;
	private String name;
	private MapOfStringToObject names;
	private Blob picture;
	private SetOfObject set;

	/**
	 * The three tables line up by position, in alphabetical order of field name; both switches use
	 * the same positions, so a field added here must get the same index in each switch.
	 */
	private static final String[] jdoFieldNames = { "array", "bag", "height", "list", "map", "name", "names",
			"picture", "set" };
	private static final Class[] jdoFieldTypes = { ArrayOfObject.class, BagOfObject.class, int.class,
			ListOfObject.class, MapOfObjectToObject.class, String.class, MapOfStringToObject.class, Blob.class,
			SetOfObject.class };
	private static final byte[] jdoFieldFlags = { 5, 5, 5, 5, 5, 5, 5, 5, 5 };

	static {
		// The instance passed with a null state manager is the one JDOImplHelper keeps for this
		// class.
		javax.jdo.spi.JDOImplHelper.registerClass(Shelf.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags,
				PersistentObject.class, new Shelf((javax.jdo.spi.StateManager) null));
	}

	public Shelf(String name, int height) {
		this.name = name;
		this.height = height;
	}

	public Shelf(String name) {
		this(name, 0);
	}

	/**
	 * Used by the registration instance and by jdoNewInstance; it leaves every field at its
	 * default.
	 */
	public Shelf(javax.jdo.spi.StateManager sm) {
		super(sm);
	}

	public String getName() {
		preRead();
		return name;
	}

	public int getHeight() {
		preRead();
		return height;
	}

	/**
	 * Goes through getName, so printing a shelf also runs preRead; a collection of shelves prints
	 * as their names.
	 */
	public String toString() {
		return getName();
	}

	public ArrayOfObject getArray() {
		preRead();
		return array;
	}

	public BagOfObject getBag() {
		preRead();
		return bag;
	}

	public ListOfObject getList() {
		preRead();
		return list;
	}

	public MapOfObjectToObject getMap() {
		preRead();
		return map;
	}

	public MapOfStringToObject getNames() {
		preRead();
		return names;
	}

	public SetOfObject getSet() {
		preRead();
		return set;
	}

	public Blob getPicture() {
		preRead();
		return picture;
	}

	public void setPicture(Blob picture) {
		preWrite();
		this.picture = picture;
	}

	/**
	 * Gives the shelf all six collections, each holding the given shelves; the maps map each to
	 * itself and each name to its shelf.
	 */
	public void fill(Shelf... elements) {
		// preWrite runs once, before the six collection fields are replaced.
		preWrite();
		array = new ArrayOfObject(elements);
		bag = new BagOfObject(elements);
		list = new ListOfObject(elements);
		set = new SetOfObject(elements);
		map = new MapOfObjectToObject();
		names = new MapOfStringToObject();
		for (Shelf e : elements) {
			map.put(e, e);
			// Reads e.name directly, so no preRead runs on the element; a repeated element
			// overwrites its own entry in both maps.
			names.put(e.name, e);
		}
	}

	protected static int jdoGetManagedFieldCount() {
		// Nine here, because nothing is inherited.
		return jdoFieldNames.length + jdoInheritedFieldCount;
	}

	@Override
	public void jdoReplaceField(int index) {
		// The state manager supplies the new value for the field at index; the int and String
		// fields use their own typed calls, and the others use replacingObjectField with a cast.
		switch (index - jdoInheritedFieldCount) {
		case 0:
			array = (ArrayOfObject) jdoStateManager.replacingObjectField(this, index);
			break;
		case 1:
			bag = (BagOfObject) jdoStateManager.replacingObjectField(this, index);
			break;
		case 2:
			height = jdoStateManager.replacingIntField(this, index);
			break;
		case 3:
			list = (ListOfObject) jdoStateManager.replacingObjectField(this, index);
			break;
		case 4:
			map = (MapOfObjectToObject) jdoStateManager.replacingObjectField(this, index);
			break;
		case 5:
			name = jdoStateManager.replacingStringField(this, index);
			break;
		case 6:
			names = (MapOfStringToObject) jdoStateManager.replacingObjectField(this, index);
			break;
		case 7:
			picture = (Blob) jdoStateManager.replacingObjectField(this, index);
			break;
		case 8:
			set = (SetOfObject) jdoStateManager.replacingObjectField(this, index);
			break;
		default:
			// An index outside 0 to 8 goes to illArg.
			illArg(index);
		}
	}

	@Override
	public void jdoProvideField(int index) {
		// Hands the current value of the indexed field to the state manager, the reverse of
		// jdoReplaceField.
		switch (index - jdoInheritedFieldCount) {
		case 0:
			jdoStateManager.providedObjectField(this, index, array);
			break;
		case 1:
			jdoStateManager.providedObjectField(this, index, bag);
			break;
		case 2:
			jdoStateManager.providedIntField(this, index, height);
			break;
		case 3:
			jdoStateManager.providedObjectField(this, index, list);
			break;
		case 4:
			jdoStateManager.providedObjectField(this, index, map);
			break;
		case 5:
			jdoStateManager.providedStringField(this, index, name);
			break;
		case 6:
			jdoStateManager.providedObjectField(this, index, names);
			break;
		case 7:
			jdoStateManager.providedObjectField(this, index, picture);
			break;
		case 8:
			jdoStateManager.providedObjectField(this, index, set);
			break;
		default:
			illArg(index);
		}
	}

	@Override
	public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager sm) {
		Shelf result = new Shelf(sm);
		result.jdoFlags = 1;
		return result;
	}

	@Override
	public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager sm, Object oid) {
		return null;
	}
}
