/*
 * Presents the persistent objects reachable from a set of root objects as a read-only Collection.
 * The constructors check and store the roots. The reachable set is built lazily by
 * calculateClosure on the first query after the roots change, by running the inherited collect
 * traversal from each root. During that traversal the start and visit callbacks use the deep,
 * makePersistent and add...Entries flags, together with each field's depend setting, to decide
 * which references to follow. markAndCheck records each reached object in a map keyed by internal
 * object id. Every mutator except clear throws UnsupportedOperationException.
 */
package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;
import javax.jdo.spi.PersistenceCapable;

public class PersistentClosure extends InsertedObjectsCollector implements Collection {
    /**
     * Roots as given, each kept once; as a HashSet its iteration order is not insertion order.
     */
    private Collection roots = new HashSet();
    /**
     * Maps internal object id to the reached object; null means stale, and addRoot and clear reset
     * it so the next query rebuilds it.
     */
    private HashMap closure = null;
    private LocalTransaction txn;
    /**
     * deep follows every reference; when not deep, the three add...Entries flags allow arrays,
     * collections and maps to be followed; makePersistent accepts transient objects instead of
     * dropping them.
     */
    private boolean deep = false;
    private boolean makePersistent = false;
    private boolean addArrayEntries = true;
    private boolean addCollectionEntries = true;
    private boolean addMapEntries = true;
    /**
     * Owner whose fields are being walked; set only around super.start so checkTraversal in the
     * visit callbacks receives it, null otherwise.
     */
    private PersistenceCapable traversedObject = null;

    public PersistentClosure(Transaction transaction, Object object) {
        this((TransactionAdapter) transaction, object);
    }

    public PersistentClosure(Transaction transaction, Object[] objects) {
        this((TransactionAdapter) transaction, objects);
    }

    private PersistentClosure(TransactionAdapter adapter) {
        // The adapter is cast to LocalTransaction here, so any other adapter type fails with
        // ClassCastException.
        super((LocalPersistenceManager) ((LocalTransaction) adapter).getPersistenceManager(), true);
        this.txn = (LocalTransaction) adapter;
    }

    public PersistentClosure(TransactionAdapter adapter, Object object) {
        this(adapter);
        this.addRoot(object);
    }

    /**
     * None of these setters discards an already computed closure, so a change only shows after the
     * next addRoot or clear.
     */
    public void setDeep(boolean deep) {
        this.deep = deep;
    }

    public void setMakePersistent(boolean makePersistent) {
        this.makePersistent = makePersistent;
    }

    public void setAddArrayEntries(boolean addArrayEntries) {
        this.addArrayEntries = addArrayEntries;
    }

    public void setAddCollectionEntries(boolean addCollectionEntries) {
        this.addCollectionEntries = addCollectionEntries;
    }

    public void setAddMapEntries(boolean addMapEntries) {
        this.addMapEntries = addMapEntries;
    }

    public PersistentClosure(Transaction transaction, Iterator iterator) {
        this((TransactionAdapter) transaction, iterator);
    }

    public PersistentClosure(TransactionAdapter adapter, Iterator iterator) {
        this(adapter);

        while (iterator.hasNext()) {
            this.addRoot(iterator.next());
        }

    }

    public PersistentClosure(TransactionAdapter adapter, Object[] objects) {
        this(adapter);

        // Adds from the last element to the first and skips nulls; repeated objects are kept once
        // because addRoot ignores duplicates.
        for (int i = objects.length - 1; i >= 0; --i) {
            if (objects[i] != null) {
                this.addRoot(objects[i]);
            }
        }

    }

    private boolean addRoot(Object object) {
        PersistenceCapable capable = (PersistenceCapable) object;
        PersistenceManager persistenceManager = JDOHelper.getPersistenceManager(object);
        // An object whose persistence manager has a different current transaction is rejected as a
        // transaction conflict unless canAwakeWithObjectManager allows it; objects with no
        // persistence manager are accepted.
        if (persistenceManager != null && persistenceManager.currentTransaction() != this.txn && (!(this.txn instanceof LocalTransaction) || !this.txn.canAwakeWithObjectManager(capable))) {
            throw this.txn.bindingSupport().transactionConflict(capable).Throw();
        } else if (this.roots.contains(object)) {
            return false;
        } else {
            this.roots.add(object);
            this.closure = null;
            return true;
        }
    }

    public void clear() {
        this.roots.clear();
        this.closure = null;
    }

    public boolean contains(Object object) {
        this.calculateClosure();
        return this._contains(object);
    }

    public boolean containsAll(Collection collection) {
        boolean result = true;

        Object element;
        // The loop never stops early, so every element is checked even after a miss; an empty
        // collection yields true.
        for (Iterator iterator = collection.iterator(); iterator.hasNext(); result &= this.contains(element)) {
            element = iterator.next();
        }

        return result;
    }

    public Object[] toArray() {
        this.calculateClosure();
        int size = this.closure.size();
        Object[] objects = new Object[size];
        Collection values = this.closure.values();
        Iterator iterator = values.iterator();

        for (int i = 0; i < size; ++i) {
            objects[i] = iterator.next();
        }

        return objects;
    }

    public Object[] toArray(Object[] objects) {
        this.calculateClosure();
        int size = this.closure.size();
        Object[] target;
        // A large enough caller array is filled in place with null just after the last element, as
        // Collection.toArray requires; otherwise a new array of the same component type and exact
        // size is made.
        if (objects.length >= size) {
            target = objects;
            if (objects.length > size) {
                objects[size] = null;
            }
        } else {
            target = (Object[]) Array.newInstance(objects.getClass().getComponentType(), size);
        }

        return this.closure.values().toArray(target);
    }

    public Iterator iterator() {
        this.calculateClosure();
        return this.closure.values().iterator();
    }

    public int size() {
        this.calculateClosure();
        return this.closure.size();
    }

    /**
     * Answers from the roots alone, without computing the closure: no roots means empty,
     * makePersistent means not empty, otherwise non-empty only if some root has a long id above
     * zero. Example: roots with long ids 0 and 7 give false.
     */
    public boolean isEmpty() {
        if (this.roots.size() == 0) {
            return true;
        } else if (this.makePersistent) {
            return false;
        } else {
            Iterator iterator = this.roots.iterator();

            PersistenceCapable capable;
            do {
                if (!iterator.hasNext()) {
                    return true;
                }

                capable = (PersistenceCapable) iterator.next();
            } while (LocalPersistenceManager.getLongId(capable) <= 0L);

            return false;
        }
    }

    public boolean add(Object object) {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object object) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    private final boolean _contains(Object object) {
        // Only PersistenceCapable objects that already have an internal object id can be found;
        // everything else gives false.
        if (object instanceof PersistenceCapable) {
            Referencable internalObjectId = LocalPersistenceManager.getInternalObjectId((PersistenceCapable) object);
            if (internalObjectId != null) {
                return this.closure.containsKey(internalObjectId);
            }
        }

        return false;
    }

    public void start(LocalStateManager manager, PersistenceCapable traversedObject, ClassMetaData data) {
        // When not deep, collections are skipped if addCollectionEntries is off, and maps if
        // addMapEntries is off. The map test is reached only when addCollectionEntries is on, so
        // with both flags off a Map that is not a Collection is still traversed.
        if (!this.deep) {
            if (!this.addCollectionEntries) {
                if (traversedObject instanceof Collection) {
                    return;
                }
            } else if (!this.addMapEntries) {
                boolean isMap = traversedObject instanceof Map || traversedObject.getClass().getName().equals("com.midaza.odmg.util.MapOfStringToObject");
                if (isMap) {
                    return;
                }
            }
        }

        // When no manager is passed, or the object is the one the manager holds, it is checked by
        // assertNonHollowAndPersistant with the makePersistent flag, and a missing manager is
        // fetched from the persistence manager.
        if (manager == null || manager.getPersistenceCapable() == traversedObject) {
            this.assertNonHollowAndPersistant(traversedObject, this.makePersistent);
            if (manager == null) {
                manager = this.getLocalPersistenceManager().getLocalStateManager(traversedObject);
            }
        }

        if (this.traverseObject(traversedObject, data)) {
            this.traversedObject = traversedObject;
            super.start(manager, traversedObject, data);
            this.traversedObject = null;
        }
    }

    /**
     * Returns true only the first time an id is stored, so an object reached twice is reported
     * once. PersistenceCapable objects without an id are never stored and give true each time;
     * anything else gives false.
     */
    protected boolean markAndCheck(Object object) {
        if (object instanceof PersistenceCapable) {
            Referencable internalObjectId = LocalPersistenceManager.getInternalObjectId((PersistenceCapable) object);
            if (internalObjectId != null) {
                return this.closure.put(internalObjectId, object) == null;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public void visitObject(Object object, boolean inserted) {
        // Objects reported as inserted skip these checks; other non-persistent objects are dropped
        // unless makePersistent is set.
        if (!inserted) {
            boolean persistent = JDOHelper.isPersistent(object);
            if (!this.makePersistent && !persistent) {
                return;
            }

            this.assertNonHollowAndPersistant((PersistenceCapable) object, this.makePersistent);
        }

        super.visitObject(object, inserted);
    }

    public void visitObject(FieldMetaData data, Object object) {
        if (!(object instanceof PersistenceCapable)) {
            return;
        }
        if (this.checkTraversal(this.traversedObject, data, object)) {
            boolean deep = this.deep;
            // When not deep and addArrayEntries is off, a field whose type id has bit 256 set is
            // not followed.
            if (!deep && !this.addArrayEntries && data != null && (data.getTypeMetaData().getId() & 256) != 0) {
                return;
            }

            // Objects already in the closure are not visited again. A new object is followed only
            // in deep mode or when the field is marked depend. Example: deep false with depend
            // true visits it; with depend false it does not.
            if (!this._contains(object)) {
                boolean visit = deep;
                if (!deep && data != null && data.getDepend()) {
                    visit = true;
                }

                if (visit) {
                    super.visitObject(data, object);
                }

            }
        }

    }

    public Object[] getRoots() {
        this.calculateClosure();
        int size = this.roots.size();
        Object[] objects = new Object[size];
        Iterator iterator = this.roots.iterator();

        for (int i = 0; i < size; ++i) {
            objects[i] = iterator.next();
        }

        return objects;
    }

    /**
     * Follows a container field always in deep mode; otherwise only when the given flag is on and
     * the field is marked depend. Example: deep false, addEntries true, data null gives false.
     */
    private boolean checkVisit(FieldMetaData data, boolean addEntries) {
        boolean deep = this.deep;
        if (!deep) {
            deep = addEntries && data != null && data.getDepend();
        }

        return deep;
    }

    protected void visitObjects(FieldMetaData data, Object object, boolean inserted) {
        if (this.checkTraversal(this.traversedObject, data, object) && this.checkVisit(data, this.addArrayEntries)) {
            super.visitObjects(data, object, inserted);
        }
    }

    protected void visitMap(FieldMetaData data, Map map, boolean keysInserted, boolean valuesInserted) {
        if (this.checkTraversal(this.traversedObject, data, map) && this.checkVisit(data, this.addMapEntries)) {
            super.visitMap(data, map, keysInserted, valuesInserted);
        }
    }

    protected void visitCollection(FieldMetaData data, Collection collection, boolean inserted) {
        if (this.checkTraversal(this.traversedObject, data, collection) && this.checkVisit(data, this.addCollectionEntries)) {
            super.visitCollection(data, collection, inserted);
        }
    }

    protected void visitSerialized(FieldMetaData data, Object object) {
        // Serialized fields have no entries flag, so true is passed and only deep mode or depend
        // decides.
        if (this.checkTraversal(this.traversedObject, data, object) && this.checkVisit(data, true)) {
            super.visitSerialized(data, object);
        }
    }

    /**
     * Overridable hooks to prune the walk; here every field and object is allowed.
     */
    protected boolean checkTraversal(PersistenceCapable capable, FieldMetaData data, Object object) {
        return true;
    }

    protected boolean traverseObject(PersistenceCapable capable, ClassMetaData data) {
        return true;
    }

    /**
     * Rebuilds only when invalidated. Each root gets a state manager from getOrCreateStateManager,
     * is walked by collect, and is then recorded itself if it has an internal id.
     */
    private final void calculateClosure() {
        if (this.closure == null) {
            this.closure = new HashMap();
            Iterator iterator = this.roots.iterator();
            LocalPersistenceManager localPersistenceManager = this.getLocalPersistenceManager();

            while (iterator.hasNext()) {
                PersistenceCapable capable = (PersistenceCapable) iterator.next();
                LocalStateManager stateManager = localPersistenceManager.getOrCreateStateManager(capable, false);
                this.collect(stateManager, false);
                this.markAndCheck(capable);
            }
        }

    }

    public String toString() {
        this.calculateClosure();
        Collection values = this.closure.values();
        return values.toString();
    }

}
