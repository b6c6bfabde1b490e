package com.midaza.rt.db;

import com.midaza.rt.db.tracked.TrackedArrayList;
import com.midaza.rt.db.tracked.TrackedCollection;
import com.midaza.rt.db.tracked.TrackedJavaCollection;
import com.midaza.rt.db.tracked.TrackedObjectHelper;
import com.midaza.rt.metadata.ClassMetaData;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

/**
 * Used to support tracked collection classes. Users of tracked collections must
 * create a version suitable for use by the RT. This class is provided to
 * hide many of the complexities of using these collections.
 */

public abstract class CollectionHelper {
	private LocalPersistenceManager pcManager;
	private static TrackedObjectHelper checker;
	static {
		// Runs once per class load, and all instances share the checker. If TrackedObjectHelper12
		// cannot be loaded or instantiated for any reason, including linkage errors, the base
		// TrackedObjectHelper is used instead.
		try {
			checker = (TrackedObjectHelper) Class
				.forName("com.midaza.rt.db.tracked.TrackedObjectHelper12")
				.newInstance();
		}
		catch (Throwable ignored) {
			checker = new TrackedObjectHelper();
		}
	}
	/**
	 * Must be overridden by implementing subclass. Must create an
	 * item of the type specified by info.
	 * @param info the ClassMetaData representing the array information
	 * @return an array suitable for this collection
	 */
	public abstract Object createArray(ClassMetaData info);
	
	/**
	 * <code>CollectionHelper</code> cannot be created without a persistence 
	 * manager, otherwise arrays of Referencables may not be able to be resolved
	 */
	protected CollectionHelper(LocalPersistenceManager up) {
		pcManager = up;
	}
	/**
	 * For use by implementing subclass. Call this method after a new
	 * value has been added. If the new value is a Referencable, it may
	 * not be resolved. So this method resolves the Referencable and returns
	 * the PersistenceCapable instance.
	 * @param r the Referencable to resolve
	 * @return a PersistenceCapable resolved from the Referencable. null if
	 * the Referencable's class id is 0
	 */
	protected final PersistenceCapable resolve(Referencable r) {
		// A class id of 0 yields null without asking the persistence manager.
		return r._pt_getClassId() == 0 ? null : getPersistenceManager().getObject(r);
	}
	/**
	 * For use by implementing subclass. Call this method on the newly created
	 * Collection. It must be overridden to fill the Collection with its data.
	 *
	 * @param toFill the collection to fill
	 */
	protected abstract void fillCollection(Collection toFill);
	/**
	 * For use by implementing subclass. Call this method on the newly created
	 * Map. It must be overridden to fill the Map with its data.
	 *
	 * @param toFill the map to fill
	 */
	protected abstract void fillMap(Map toFill);
	
	/**
	 * The fully qualified name of the item type of the collection
	 */
	protected abstract String getItemType();

	/**
	 * For use by implementing subclass. Call this method on an arraylist
	 * before deserialization. Will only ensure capacity if given a tracked
	 * arraylist
	 *
	 * @param col the collection to grow
	 * @param min the number of additional elements to make room for
	 */
	protected void ensureCapacity(Collection col, int min) {
		if (col instanceof TrackedArrayList) {
			TrackedArrayList arrayList = (TrackedArrayList)col;
			Object[] objs = arrayList.tempGet();
			// tempGet() may return null when no backing array exists yet, which counts as capacity
			// 0. Growth is measured from array length, not element count: length 10 and min 5
			// requests capacity 15.
			int oldCapacity = objs == null ? 0 : objs.length;
			arrayList.ensureCapacity(oldCapacity + min);
		}
	}

	protected void checkMap(Map map) {
		checker.checkMap(map, pcManager);
	}
	
	protected void checkCollection(Collection coll) {
		checker.checkCollection(coll, pcManager);
	}

	/**
	 * Static variants for callers without a helper instance; they pass the persistence manager
	 * explicitly.
	 */
	static void checkMap(Map map, LocalPersistenceManager pcm) {
		checker.checkMap(map, pcm);
	}
	
	static void checkCollection(Collection coll, LocalPersistenceManager pcm) {
		checker.checkCollection(coll, pcm);
	}

	/**
	 * The persistence manager associated with this collection. This is for
	 * internal use only. Do not use it.
	 */
	public LocalPersistenceManager getPersistenceManager() {
		return pcManager;
	}
	
	//------------------------- attaches the state manager and sets the item type
	private void completeInitialization(
		LocalStateManager localStateManager,
		TrackedCollection ia) {
		// Only a non-null state manager attaches and starts tracking. The bag and array creators
		// pass null, so their results stay untracked. The item type is set either way.
		if (localStateManager != null) {
			ia.jdoReplaceStateManager(localStateManager);
			ia.makeTracked();
		}
		ia.setItemType(getItemType());
	}

	private void completeInitialization(
		LocalStateManager localStateManager,
		TrackedObject ia) {
		if (localStateManager != null) {
			ia.jdoReplaceStateManager(localStateManager);
		}
	}
	
	/**
	 * Creates a Collection of the specified type id, which must be a
	 * valid type. Only the user-defined collection type (17) is supported;
	 * it is created by {@link #createCollection(LocalStateManager, ClassMetaData)}.
	 * This method should only be used internally by RT.
	 *
	 * @param localStateManager the stateManager to associate with the
	 * Collection
	 * @param typeID the type identifier of the collection
	 * @param metaData the instance of ClassMetaData needed to create a
	 * user-defined collection instance
	 *
	 * @return the newly created fully initialized Collection
	 */
	public Collection createCollection(
		LocalStateManager localStateManager,
		int typeID,
		ClassMetaData metaData) {
		// Only 17 is accepted. Any other id throws through localStateManager, so a null
		// localStateManager gives a NullPointerException instead.
		switch (typeID) {
			case 17:
				return createCollection(localStateManager, metaData);
			default:
				throw localStateManager.getLocalPersistenceManager()
					.bindingSupport()
					.runtime("Unknown collection type-id for collection "
						+ typeID)
					.Throw();
		}
	}
	
	/**
	 * Creates a Collection based on metaData.newInstance. It fills the
	 * Collection using fillCollection and completes the initialization.
	 *
	 * @param localStateManager the LocalStateManager to associate with the
	 * new Collection
	 * @param metaData the ClassMetaData subclass created by this
	 * CollectionHelper
	 *
	 * @return the newly created fully initialized Collection
	 */
	public Collection createCollection(
		LocalStateManager localStateManager,
		ClassMetaData metaData) {
		// In both branches the contents are filled before the state manager is attached and before
		// tracking begins.
		if (metaData.isTrackedJavaCollection()) {
			TrackedJavaCollection rc = (TrackedJavaCollection) metaData.newInstance();
						fillCollection(rc);
			completeInitialization(localStateManager, rc);
			return rc;
		}
		else {
			TrackedCollection rc = (TrackedCollection) metaData.newInstance();
			fillCollection(rc);
			completeInitialization(localStateManager, rc);
			return rc;
		}
	}
	
	/**
	 * Creates a Map based on metaData.newInstance. It fills the Map using fillMap
	 * and completes the initialization.
	 *
	 * @param localStateManager the LocalStateManager to associate with the
	 * new map
	 * @param metaData the ClassMetaData subclass created by this
	 * CollectionHelper
	 *
	 * @return the newly created fully initialized Map
	 */
	public Map createMap(LocalStateManager localStateManager, ClassMetaData metaData) {
		// newInstance() must return a Map that is also a TrackedObject, or the cast below throws
		// ClassCastException.
		Map rc = (Map) metaData.newInstance();
		fillMap(rc);
		completeInitialization(localStateManager, (TrackedObject) rc);
		return rc;
	}

	/**
	 * Create a Collection representing a bag with item type java.lang.Object.
	 *
	 * @return a collection suitable for use as a bag with item type <code>
	 * java.lang.Object</code>
	 */
	public Collection createBag() {
		Collection rc = pcManager.bindingSupport().makeBagOfObject(null);
		fillCollection(rc);
		// The TrackedObject test comes first, so a result that is a TrackedObject never gets
		// setItemType. Any other result must be a TrackedCollection or the cast throws.
		if (rc instanceof TrackedObject) {
			completeInitialization(null, (TrackedObject)rc);
		}
		else {
			completeInitialization(null, (TrackedCollection)rc);
		}
		return rc;
	}

	/**
	 * Create a Collection representing a tracked array of objects with item
	 * type java.lang.Object.
	 *
	 * @return a collection suitable for use as a tracked array of objects
	 * with item type <code>java.lang.Object</code>
	 */
	public Collection createArrayOfObject() {
		List rc = pcManager.bindingSupport().makeArrayOfObject(null);
		fillCollection(rc);
		// Same dispatch as createBag: a TrackedObject result gets no item type, and anything else
		// must be a TrackedCollection.
		if (rc instanceof TrackedObject) {
			completeInitialization(null, (TrackedObject)rc);
		}
		else {
			completeInitialization(null, (TrackedCollection)rc);
		}
		return rc;
	}
}
