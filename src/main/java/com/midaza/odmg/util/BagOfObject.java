package com.midaza.odmg.util;

import com.midaza.odmg.POETRuntimeException;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.tracked.LazyInitializableCollection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.odmg.DBag;

/**
 * Bag implementation
 */
public final class BagOfObject extends CollectionOfObject implements DBag, Cloneable, LazyInitializableCollection {

  /**
   * The hash table data.
   */
  private SetOrBagEntry table[];

  /**
   * Elements waiting to be loaded into the hash table. While this is non-null the table does not
   * hold the bag's contents, and checkTemps must run before any read or write.
   */
  private transient java.lang.Object[] _tempObjs;

  /**
   * Rehashes the table when count exceeds this threshold.
   */
  private int threshold;

  /**
   * The load factor for the hashtable.
   */
  private static float LOAD_FACTOR = 0.75f;

  /**
   * The assumed capacity for next creates.
   */
  private static int INITIAL_CAPACITY = 31;

  /**
   * The head and tail of the object list.
   */
  private SetOrBagEntry head, tail;

  public BagOfObject() {

    // Default table of 31 slots with threshold 23 (31 * 0.75, truncated).
    initialize(INITIAL_CAPACITY, LOAD_FACTOR);
  }

  private BagOfObject(LocalStateManager sm) {

    super(sm);
    initialize(INITIAL_CAPACITY, LOAD_FACTOR);
  }
  
  public BagOfObject(java.lang.Object[] objs) {
    
    // The table size here is only provisional, because checkTemps rebuilds it on first access. A
    // null array gives a 0-slot table, and the first insert then rehashes it to 0*2+1 = 1 slot.
    initialize(objs != null ? objs.length : 0, LOAD_FACTOR);
    _tempObjs = objs;
  }
  
  private void _append(DBag o) {

    Iterator it = o.iterator();
    while (it.hasNext())
      _insert(it.next());
  }
  
  private boolean _contains(java.lang.Object obj) {

    int hash = obj.hashCode();
    // Masking clears the sign bit so a negative hash still gives a non-negative slot. For example,
    // hash -1 becomes 2147483647, and 2147483647 % 31 = 1.
    int index = (hash & 0x7FFFFFFF) % table.length;

    SetOrBagEntry e = table[index];
    while (e != null) {
      if (e.getHash() == hash && e.getObject().equals(obj))
        return true;
      e = e.getNext();
    }

    return false;
  }

  /**
   * Duplicates are allowed, so this always adds a new entry and returns true. The rehash must come
   * before the index is computed because the index depends on table.length.
   */
  private boolean _insert(java.lang.Object obj) {

    notifyModification();

    if (count >= threshold)
      rehash();

    int hash = obj.hashCode();
    int index = (hash & 0x7FFFFFFF) % table.length;

    // The new entry goes in front of the bucket's chain and is also appended to the
    // insertion-order list.
    SetOrBagEntry e = new SetOrBagEntry(obj, table[index], hash);

    if (head == null) {
      head = e;
      tail = e;
    } else {
      tail.nextInOrder = e;
      e.prevInOrder = tail;
      tail = e;
    }

    table[index] = e;
    count++;

    return true;
  }

  /**
   * Removes only the first equal entry in the chain, which is the most recently inserted one
   * unless a rehash has reordered the chain.
   */
  private boolean _remove(java.lang.Object obj) {

    int hash = obj.hashCode();
    int index = (hash & 0x7FFFFFFF) % table.length;

    SetOrBagEntry e = table[index];
    SetOrBagEntry prev = null;

    while (e != null) {
      if (e.getHash() == hash && e.getObject().equals(obj))
        return _removeEntry(index, prev, e);

      prev = e;
      e = e.getNext();
    }

    return false;
  }

  /**
   * Removes an object from the bag.
   */
  private boolean _removeEntry(int slot, SetOrBagEntry prev,
                               SetOrBagEntry entry) {

    // The entry is unlinked from both the bucket chain and the doubly linked insertion-order list.
    // The head and tail checks cover an entry that is first, last or the only one.
    notifyModification();

    if (prev != null)
      prev.setNext(entry.getNext());
    else
      table[slot] = entry.getNext();

    if (entry == tail)
      tail = entry.prevInOrder;
    else
      entry.nextInOrder.prevInOrder = entry.prevInOrder;

    if (entry == head)
      head = entry.nextInOrder;
    else
      entry.prevInOrder.nextInOrder = entry.nextInOrder;

    count--;

    return true;
  }
  
  /**
   * Adds an object to the bag.
   */
  public synchronized boolean add(java.lang.Object obj) {

    // Nulls are rejected because hashing calls obj.hashCode().
    if (obj == null)
      throw new NullPointerException();

    // preWrite must run first. checkTemps reinitializes the table, so an insert made before it
    // would be lost.
    preWrite();
    return _insert(obj);
  }

  /**
   * Adds all objects to the bag.
   */
  public synchronized boolean addAll(Collection objs) {

    boolean added=false;
    // Each element goes through add, so a null in objs throws after the earlier elements have
    // already been added.
    for(java.util.Iterator i=objs.iterator();i.hasNext();)
      if (add(i.next()))
        added=true;

    return added;
  }
  
  private void checkTemps() {
        
    if(_tempObjs != null) {
                
      // create the hash table
      initialize(Math.max(_tempObjs.length,INITIAL_CAPACITY)+2,1);

      for(int i=0;i<_tempObjs.length;i++)
        if(_tempObjs[i] != null)
          _insert(_tempObjs[i]);
            
      // Cleared before tracking starts so the pending array is not loaded a second time.
      _tempObjs = null;
                        
      initModificationTracking();
    }
  }
  
  static Class classForName(String name) {
    
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnf) {
      // Turns the checked lookup failure into an unchecked error so this can be called from static
      // field initializers.
      throw new java.lang.NoClassDefFoundError(cnf.getMessage());
    }
  }
  
  /**
   * Clears the bag.
   */
  public synchronized void clear() {

    preWrite();
    notifyModification();
    // Replaces the table with a fresh default-size one, which also drops count, head and tail.
    initialize(INITIAL_CAPACITY, LOAD_FACTOR);
  }

  /**
   * Clones the bag.
   */
  public synchronized java.lang.Object clone() {

    // The clone gets the same pending array reference, not a copy.
    if(_tempObjs != null)
      return new BagOfObject(_tempObjs);

    return new BagOfObject(toArray());
  }

  /**
   * Does the bag contain the specified Object.
   */
  public synchronized boolean contains(java.lang.Object obj) {

    if (obj == null)
      return false;

    preRead();
    return _contains(obj);
  }

  /**
   * Does the bag contain all objects represented by the specified collection?
   */
  public synchronized boolean containsAll(Collection c) {

    if (this == c)
      return true;

    for (Iterator i = c.iterator(); i.hasNext(); )
      if (!contains(i.next()))
        return false;

    return true;
  }
  
  /**
   * Copies each object into the specified array. This is an
   * extension to the proposed standard.
   */
  public synchronized void copyInto(java.lang.Object[] arg) {

    // Elements are copied in insertion order. Slots of arg beyond size() are left untouched.
    if (arg.length < size())
      throw new ArrayIndexOutOfBoundsException("size of target to small");

    int i = 0;
    for (Iterator e = new SetOrBagIterator(this, head); e.hasNext(); )
      arg[i++] = e.next();
  }
  
  /**
   * Returns a new bag containing entries that are this bag but not the elements
   * of the argument. The result is equivalent to subtracting a bag from
   * another bag. Duplicate entries are eliminated only if each corresponding
   * entry is removed in the source bag.
   */
  public DBag difference(DBag b) {

    // Only a BagOfObject is accepted. Any other DBag, and null, throws here.
    if (!(b instanceof BagOfObject))
      throw new POETRuntimeException("incompatible types in bag");

    preRead();
    
    BagOfObject n = new BagOfObject();
    // Copies this bag, then removes one occurrence for each element of b, so multiplicities
    // subtract: {a,a,b} minus {a} gives {a,b}.
    synchronized (this) {
      n._append(this);
    }
    
    if (b == null) {
      n.initModificationTracking();
      return n;
    }

    BagOfObject sb = (BagOfObject) b;
    synchronized (sb) {
      for (Iterator i = sb.iterator(); i.hasNext(); )
        n._remove(i.next());
    }

    n.initModificationTracking();
    return n;
  }

  /**
   * Is the bag equivalent to the specified argument. Can only be true for
   * another bag.
   */
  public boolean equals(java.lang.Object obj) {

    if (obj == null)
      return false;

    if (obj == this)
      return true;

    if (obj instanceof DBag) {

      DBag map = (DBag) obj;

      if (size() != map.size())
        return false;
      
      // With equal sizes, an empty difference means every element of this bag was matched by one
      // in map, so the multiplicities agree. Another DBag is first copied into a BagOfObject.
      if (!(map instanceof BagOfObject))
        map = new BagOfObject(map.toArray());
      if (difference(map).isEmpty())
        return true;
    }

    return false;
  }

  /**
   * Returns the sum of the element hash codes, or 0 when the bag is empty.
   */
  public synchronized int hashCode() {

    preRead();
    int h = 0;
    for (Iterator e = new SetOrBagIterator(this, head); e.hasNext(); )
      h += e.next().hashCode();

    return h;
  }
  
  private void initialize(int num, float factor) {
  
    count = 0;
    head = tail = null;
    table = new SetOrBagEntry[num];
    // The threshold is truncated, so 31 * 0.75 = 23.25 gives 23.
    threshold = (int) (num * factor);
  }

  /**
   * Intersects the bag with another bag. The result is equivalent to an
   * embedded selection from another bag.
   */
  public synchronized DBag intersection(DBag b) {

    BagOfObject n = new BagOfObject();
        
    if (b == null || size() == 0) {
      return n;
    }

    // Working on a clone keeps this bag unchanged. Each element of b consumes at most one
    // occurrence, giving the smaller multiplicity: {a,a,b} intersected with {a,c} gives {a}.
    BagOfObject c = (BagOfObject)clone();
    // size() runs preRead, which loads the clone's pending array before _remove reads its table.
    c.size();
    
    for (Iterator i = b.iterator(); i.hasNext(); ) {
      
      java.lang.Object obj = i.next();
      if(c._remove(obj))
        n._insert(obj);
    }

    n.initModificationTracking();
    return n;
  }

  /**
   * Does the bag contain elements?
   */
  public synchronized boolean isEmpty() {

    preRead();
    return count == 0;
  }

  /**
   * Return an iterator over the bags values.
   */
  public Iterator iterator() {

    preRead();
    return new SetOrBagIterator(this, head);
  }

  public PersistenceCapable jdoNewInstance(StateManager sm) {

    BagOfObject pc = new BagOfObject();
    pc.jdoStateManager = sm;
    pc.jdoFlags = 1;
    return pc;
  }

  public PersistenceCapable jdoNewInstance(StateManager sm, java.lang.Object oid) {

    LocalPersistenceManager lpm = (LocalPersistenceManager) sm.getPersistenceManager(null);
    throw lpm.bindingSupport().notImplemented("").Throw();
  }

  public void jdoProvideField(int param) {

    switch(param) {
    // Field 0 ("objects") is provided as an array of count elements in insertion order.
    case 0 + jdoInheritedFieldCount:
      checkTemps();
      jdoStateManager.providedObjectField(this, param + jdoInheritedFieldCount,
        new SetOrBagIterator(this, head).toObjectArray(count));
      break;

    default:
      illArg(param);
    }
  }

  public void jdoReplaceField(int param) {

    switch(param) {
    case 0 + jdoInheritedFieldCount: /* objects */
      // The stored array becomes pending and is loaded into the table at once by checkTemps.
      _tempObjs =
        (java.lang.Object[]) jdoStateManager.replacingObjectField(this, param + jdoInheritedFieldCount);
      checkTemps();
      break;

    default:
      illArg(param);
    }
  }
  
  /**
   * Returns the number of occurrences of the specified element within the bag.
   * Returns 0 if the argument is not present.
   */
  public synchronized int occurrences(java.lang.Object obj) {

    preRead();
    
    int occ = 0;
    
    int hash = obj.hashCode();
    // Equal objects share a hash, so all occurrences lie in this one bucket.
    int index = (hash & 0x7FFFFFFF) % table.length;

    SetOrBagEntry e = table[index];
    while (e != null) {
      if (e.getHash() == hash && e.getObject().equals(obj))
        occ++;
        
      e = e.getNext();
    }

    return occ;
  }

  /**
   * Selects an object from the bag (the first one found in the hash table).
   */
  public synchronized java.lang.Object pick() {

    // Returns the first element in slot order, not in insertion order.
    if (size() == 0)
      return null;

    for (int i = 0; i < table.length; i++)
      if (table[i] != null)
        return table[i].getObject();

    return null;
  }

  /**
   * Loads any pending temporary objects into the hash table before reading.
   */
  public void preRead() {

    super.preRead();
    checkTemps();
  }
  
  public void preWrite() {

    super.preRead();
    checkTemps();
    super.preWrite();
  }

  public void preWrite(java.lang.Object arg) {

    super.preRead();
    checkTemps();
    super.preWrite(arg);
  }

  private void readObject(ObjectInputStream out) throws IOException {
  }
  
  /**
   * Increases size and re-organizes.
   */
  private void rehash() {
    
    int oldCapacity = table.length;
    SetOrBagEntry oldMap[] = table;

    // Capacity grows to 2n+1, so 31 becomes 63 with threshold 47.
    int newCapacity = (oldCapacity << 1) + 1;
    table = new SetOrBagEntry[newCapacity];
    threshold = (int) (newCapacity * LOAD_FACTOR);

    // Entries are relinked using their stored hash. The insertion-order list is not touched, so
    // iteration order survives a rehash.
    for (int i = oldCapacity; i-- > 0; ) {
      for (SetOrBagEntry old = oldMap[i]; old != null; ) {
        SetOrBagEntry e = old;
        old = old.getNext();

        int index = (e.getHash() & 0x7FFFFFFF) % newCapacity;
        e.setNext(table[index]);
        table[index] = e;
      }
    }
  }
  
  /**
   * Removes an object from the bag.
   */
  public synchronized boolean remove(java.lang.Object obj) {

    if (obj == null)
      throw new NullPointerException();

    preWrite();
    return _remove(obj);
  }
  
  /**
   * Removes all objects from the bag.
   */
  public synchronized boolean removeAll(Collection objs) {
    boolean removed=false;
    
    for(java.util.Iterator i=objs.iterator();i.hasNext();)
      if (remove(i.next()))
        removed=true;

    return removed;
  }
  
  /**
   * Retains all objects in the bag.
   */
  public synchronized boolean retainAll(Collection objs) {

    SetOrBagIterator i = (SetOrBagIterator)iterator();
    boolean removed=false;
    
    while(i.hasNext()) 
      if(!objs.contains(i.next())) {
        i.remove();
        removed = true;
      }    
    
    return removed;
  }

  /**
   * The size of the bag.
   */
  public synchronized int size() {

    preRead();
    return count;
  }
  
  public final java.lang.Object[] tempGet() {
    
    return _tempObjs;
  }
  
  public final void tempSet(java.lang.Object[] m) {

    _tempObjs = m;
  }
  
  /**
   * The bags items as an array.
   */
  public synchronized java.lang.Object[] toArray() {

    java.lang.Object[] a = new java.lang.Object[size()];
    int i = 0;

    for (Iterator e = new SetOrBagIterator(this, head); e.hasNext(); )
      a[i++] = e.next();

    return a;
  }

  /**
   * The bags items as an array.
   */
  public synchronized java.lang.Object[] toArray(java.lang.Object a[]) {

    // A new array of the argument's component type is made when a is too small. When a has room, a
    // single null follows the last element.
    if (a.length < size())
      a = (java.lang.Object[])Array.newInstance(a.getClass().getComponentType(), size());

    int i = 0;
    for (Iterator e = iterator(); e.hasNext(); ) 
      a[i++] = e.next();

    if (i < a.length)
      a[i++] = null;

    return a;
  }

  public String toString() {

    return "BagOfObject (" + super.toString() + ")"; 
  }
  
  /** 
   * Forms a union of two bags. The result consists of the union of the two bags, with duplicate
   * entries retained.
   */
  public synchronized DBag union(DBag b) {
    
    BagOfObject n = new BagOfObject();
    
    preRead();
    // This lock is already held by the synchronized method, so reentering it is allowed.
    synchronized(this) {
      n._append(this);
    }

    // A null argument yields a plain copy of this bag.
    if (b != null)
      synchronized (b) {
        n._append(b);
      }
    
    n.initModificationTracking();
    return n;
  }
    
  public void unwrap(java.lang.Object wr, LocalPersistenceManager lpm) {

    java.lang.Object[] a = (java.lang.Object[]) wr;

    // create the hash table
    initialize(a.length, LOAD_FACTOR);

    // Only _tempObjs is filled here. The table is built from it on first access by checkTemps.
    _tempObjs = new java.lang.Object[a.length];
    
    // load source objects
    for(int i=0;i<a.length;i++)
      _tempObjs[i] = unwrapRef(a[i], lpm);

    initModificationTracking();
  }

  public java.lang.Object wrap() {
    
    java.lang.Object[] ret;

    // Pending elements are wrapped directly, so wrapping does not force them to be loaded.
    if(_tempObjs != null) {
      
      ret = new java.lang.Object[_tempObjs.length];
      for (int i=0;i<ret.length;i++)
        ret[i] = wrapRef(_tempObjs[i]);
      return ret;
    }

    int size = count;
    ret = new java.lang.Object[count];

    if (size > 0) {
      
      int i = 0;
      for (Iterator e = new SetOrBagIterator(this, head); e.hasNext(); )
        ret[i++] = wrapRef(e.next());
    }
       
    return ret;
  }
    
  static Class objectArrayClass;
  static Class collectionOfObjectClass;
  static Class bagOfObjectClass;
  private static final int jdoInheritedFieldCount = 0;
  private static final String[] jdoFieldNames = {"objects"};
  /**
   * The Class values are resolved lazily through classForName. The bag registers one persistent
   * field, "objects", of type Object[].
   */
  private static final Class[] jdoFieldTypes = {objectArrayClass != null ? objectArrayClass : (objectArrayClass = classForName("[Ljava.lang.Object;"))};
  private static final byte[] jdoFieldFlags = {5};
  private static final Class jdoPersistenceCapableSuperclass = collectionOfObjectClass != null ? collectionOfObjectClass : (collectionOfObjectClass = classForName("com.midaza.odmg.util.CollectionOfObject"));
  static {
    // This block comes after the field initializers because it reads them.
    JDOImplHelper.registerClass((bagOfObjectClass != null ? bagOfObjectClass : (bagOfObjectClass = classForName("com.midaza.odmg.util.BagOfObject"))), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new BagOfObject());
  }
}
