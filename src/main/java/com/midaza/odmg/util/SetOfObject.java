/*
 * Keeps a persistent set in a chained hash table of SetOrBagEntry objects. Each entry is also
 * linked, through nextInOrder and prevInOrder, into an insertion-order list, which iteration,
 * toArray, wrap and jdoProvideField follow. Elements delivered from storage by jdoReplaceField,
 * the array constructor, unwrap or tempSet first wait in _tempObjs. checkTemps loads them into the
 * table, and preRead and both preWrite methods call it, so most reads and writes see the full set.
 * Writes go through preWrite and then _insert or _remove, which call notifyModification before
 * changing the table; SetOrBagIterator checks the owner's modification count on each next.
 */
package com.midaza.odmg.util;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.tracked.LazyInitializableCollection;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.odmg.DSet;

/**
 * Set implementation: the hash table of BagOfObject, holding each element once, iterated in
 * insertion order.
 */
public final class SetOfObject extends CollectionOfObject implements DSet, Cloneable, LazyInitializableCollection {

  /**
   * The hash table data.
   */
  private SetOrBagEntry table[];

  /**
   * Elements waiting to be loaded into the hash table; see BagOfObject.
   */
  private transient java.lang.Object[] _tempObjs;

  /**
   * Rehashes the table when count exceeds this threshold.
   */
  private int threshold;

  /**
   * Used by the default sizing and by rehash; checkTemps loads with a factor of 1 instead.
   */
  private static float LOAD_FACTOR = 0.75f;

  /**
   * With LOAD_FACTOR the first threshold is (int)(31 * 0.75) = 23, so the 24th insertion rehashes
   * to 63 slots.
   */
  private static int INITIAL_CAPACITY = 31;

  /**
   * The head and tail of the object list.
   */
  private SetOrBagEntry head, tail;

  /**
   * Starts empty, with 31 slots and nothing pending.
   */
  public SetOfObject() {

    initialize(INITIAL_CAPACITY, LOAD_FACTOR);
  }

  /**
   * A null array leaves a table of no slots and nothing pending; _find and _remove test count
   * first, so they never take a modulo by zero.
   */
  public SetOfObject(java.lang.Object[] objs) {

    // As in BagOfObject the table is rebuilt from the pending array on first access.
    initialize(objs != null ? objs.length : 0, LOAD_FACTOR);
    _tempObjs = objs;
  }

  /**
   * Inserts each element through _insert, skipping those already present; used to fill new result
   * sets without calling preWrite.
   */
  private void _append(Collection c) {

    for (Iterator it = c.iterator(); it.hasNext(); )
      _insert(it.next());
  }

  /**
   * Walks the bucket of obj's hash and returns the matching entry or null; obj must not be null,
   * because its hashCode is called.
   */
  private SetOrBagEntry _find(java.lang.Object obj) {

    // An empty set may have a table of no slots (see the array constructor).
    if (count == 0)
      return null;

    int hash = obj.hashCode();
    // The mask clears the sign bit so the index is never negative: hash -5 gives 2147483643, and
    // 2147483643 % 31 = 28.
    SetOrBagEntry e = table[(hash & 0x7FFFFFFF) % table.length];
    // The stored hash is compared first, so equals runs only on entries whose hash matches.
    while (e != null && !(e.getHash() == hash && e.getObject().equals(obj)))
      e = e.getNext();
    return e;
  }

  /**
   * Adds the element unless an equal one is there; false if it was there.
   */
  private boolean _insert(java.lang.Object obj) {

    // A duplicate changes nothing and reports no modification.
    if (_find(obj) != null)
      return false;

    notifyModification();

    // Growing before the index is taken keeps the index valid for the new table length.
    if (count >= threshold)
      rehash();

    int hash = obj.hashCode();
    int index = (hash & 0x7FFFFFFF) % table.length;
    // The new entry becomes the first entry of its bucket chain.
    SetOrBagEntry e = new SetOrBagEntry(obj, table[index], hash);

    // The first element both starts and ends the order list; any later one is appended at the
    // tail, keeping insertion order.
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
   * Unlinks the element from its bucket and from the insertion-order list.
   */
  private boolean _remove(java.lang.Object obj) {

    // Guards the modulo against a table of no slots; an empty set cannot hold obj anyway.
    if (count == 0)
      return false;

    int hash = obj.hashCode();
    int index = (hash & 0x7FFFFFFF) % table.length;

    // prev trails e so that e can be unlinked from the singly linked bucket chain.
    SetOrBagEntry prev = null;
    for (SetOrBagEntry e = table[index]; e != null; prev = e, e = e.getNext()) {
      if (e.getHash() == hash && e.getObject().equals(obj)) {
        notifyModification();
        if (prev != null)
          prev.setNext(e.getNext());
        else
          table[index] = e.getNext();

        // Unlinks e from the order list at each end; removing the only element sets both tail and
        // head to null. e keeps its own nextInOrder, so an iterator whose last entry is e still
        // reaches the following one.
        if (e == tail)
          tail = e.prevInOrder;
        else
          e.nextInOrder.prevInOrder = e.prevInOrder;

        if (e == head)
          head = e.nextInOrder;
        else
          e.prevInOrder.nextInOrder = e.nextInOrder;

        count--;
        return true;
      }
    }

    return false;
  }

  /**
   * null is refused here; preWrite loads any pending elements before _insert looks for a
   * duplicate.
   */
  public synchronized boolean add(java.lang.Object obj) {

    if (obj == null)
      throw new NullPointerException();

    preWrite();
    return _insert(obj);
  }

  /**
   * True if at least one element was added; each goes through add, so a null throws only after the
   * earlier elements were added.
   */
  public synchronized boolean addAll(Collection objs) {

    boolean added = false;
    for (Iterator i = objs.iterator(); i.hasNext(); )
      if (add(i.next()))
        added = true;

    return added;
  }

  /**
   * Loads the pending array, if any, into a fresh table and then drops it. The table gets
   * max(length, 31) + 2 slots with load factor 1, so loading never rehashes: 100 elements get 102
   * slots and a threshold of 102. null entries are skipped and duplicates are kept once.
   */
  private void checkTemps() {

    if (_tempObjs != null) {

      initialize(Math.max(_tempObjs.length, INITIAL_CAPACITY) + 2, 1);

      for (int i = 0; i < _tempObjs.length; i++)
        if (_tempObjs[i] != null)
          _insert(_tempObjs[i]);

      _tempObjs = null;

      initModificationTracking();
    }
  }

  /**
   * preWrite runs first and loads pending elements; initialize then drops every entry and returns
   * to 31 slots.
   */
  public synchronized void clear() {

    preWrite();
    notifyModification();
    initialize(INITIAL_CAPACITY, LOAD_FACTOR);
  }

  /**
   * Pending elements are copied as they stand, without loading them; otherwise the copy is built
   * from toArray in insertion order.
   */
  public synchronized java.lang.Object clone() {

    if (_tempObjs != null)
      return new SetOfObject(_tempObjs);

    return new SetOfObject(toArray());
  }

  /**
   * null is never an element, so it is answered false without loading pending elements.
   */
  public synchronized boolean contains(java.lang.Object obj) {

    if (obj == null)
      return false;

    preRead();
    return _find(obj) != null;
  }

  /**
   * Stops at the first element not found; an empty c gives true.
   */
  public synchronized boolean containsAll(Collection c) {

    for (Iterator i = c.iterator(); i.hasNext(); )
      if (!contains(i.next()))
        return false;

    return true;
  }

  /**
   * Copies each element, in insertion order, into the array.
   */
  public synchronized void copyInto(java.lang.Object[] arg) {

    // size() runs preRead, so pending elements are loaded before the length check and the walk
    // from head.
    if (arg.length < size())
      throw new ArrayIndexOutOfBoundsException("size of target to small");

    int i = 0;
    for (Iterator e = new SetOrBagIterator(this, head); e.hasNext(); )
      arg[i++] = e.next();
  }

  /**
   * The elements of this set that are not in the argument.
   */
  public synchronized DSet difference(DSet s) {

    // Copies this set, then removes each element of s; a null s gives a plain copy. Example: {a,
    // b, c} minus {b, d} is {a, c}.
    preRead();
    SetOfObject n = new SetOfObject();
    n._append(this);
    if (s != null)
      for (Iterator i = s.iterator(); i.hasNext(); )
        n._remove(i.next());

    n.initModificationTracking();
    return n;
  }

  /**
   * The elements of this set that are also in the argument.
   */
  public synchronized DSet intersection(DSet s) {

    // The result follows the order of s, not of this set; a null s adds nothing, and so do null
    // elements of s, since contains answers false for null.
    SetOfObject n = new SetOfObject();
    if (s != null)
      for (Iterator i = s.iterator(); i.hasNext(); ) {
        java.lang.Object obj = i.next();
        if (contains(obj))
          n._insert(obj);
      }

    n.initModificationTracking();
    return n;
  }

  /**
   * The elements of both sets, each once.
   */
  public synchronized DSet union(DSet s) {

    // This set's elements come first, then those of s not yet present; a null s gives a copy.
    preRead();
    SetOfObject n = new SetOfObject();
    n._append(this);
    if (s != null)
      n._append(s);

    n.initModificationTracking();
    return n;
  }

  public boolean subsetOf(DSet s) {

    return s.containsAll(this);
  }

  /**
   * Strictly smaller and contained: {a} against {a, b} is true, while {a, b} against {a, b} is
   * false.
   */
  public boolean properSubsetOf(DSet s) {

    return size() < s.size() && subsetOf(s);
  }

  public boolean supersetOf(DSet s) {

    return containsAll(s);
  }

  /**
   * Strictly larger and containing every element of s.
   */
  public boolean properSupersetOf(DSet s) {

    return size() > s.size() && supersetOf(s);
  }

  /**
   * Equal to any set with the same elements.
   */
  public boolean equals(java.lang.Object obj) {

    if (obj == this)
      return true;

    // Any java.util.Set qualifies, whatever its class; equal size plus containment means the same
    // elements.
    if (!(obj instanceof java.util.Set))
      return false;

    java.util.Set s = (java.util.Set) obj;
    return s.size() == size() && containsAll(s);
  }

  /**
   * The sum of the hash codes of the elements, as for every Set.
   */
  public synchronized int hashCode() {

    // The sum wraps on int overflow, keeping it equal to the hash that another Set computes for
    // the same elements.
    int h = 0;
    for (Iterator i = iterator(); i.hasNext(); )
      h += i.next().hashCode();

    return h;
  }

  /**
   * Drops every entry and the order list, and sets threshold to num * factor truncated, so 31
   * slots at 0.75 give 23; _tempObjs is left as it is.
   */
  private void initialize(int num, float factor) {

    count = 0;
    head = tail = null;
    table = new SetOrBagEntry[num];
    threshold = (int) (num * factor);
  }

  public synchronized boolean isEmpty() {

    preRead();
    return count == 0;
  }

  /**
   * preRead loads pending elements so that the iterator starts at the real head.
   */
  public Iterator iterator() {

    preRead();
    return new SetOrBagIterator(this, head);
  }

  /**
   * A new empty instance bound to the given state manager, for the runtime to fill through
   * jdoReplaceField.
   */
  public PersistenceCapable jdoNewInstance(StateManager sm) {

    SetOfObject pc = new SetOfObject();
    pc.jdoStateManager = sm;
    pc.jdoFlags = 1;
    return pc;
  }

  public PersistenceCapable jdoNewInstance(StateManager sm, java.lang.Object oid) {

    LocalPersistenceManager lpm = (LocalPersistenceManager) sm.getPersistenceManager(null);
    throw lpm.bindingSupport().notImplemented("").Throw();
  }

  /**
   * jdoInheritedFieldCount is 0, so the only field is number 0, the objects array; any other
   * number goes to illArg.
   */
  public void jdoProvideField(int param) {

    switch (param) {
    case 0 + jdoInheritedFieldCount: /* objects */
      // Loads pending elements first so that the array provided holds them; toObjectArray(count)
      // lists the elements in insertion order.
      checkTemps();
      jdoStateManager.providedObjectField(this, param + jdoInheritedFieldCount,
        new SetOrBagIterator(this, head).toObjectArray(count));
      break;

    default:
      illArg(param);
    }
  }

  public void jdoReplaceField(int param) {

    switch (param) {
    case 0 + jdoInheritedFieldCount: /* objects */
      // checkTemps loads the stored array at once, replacing the table.
      _tempObjs =
        (java.lang.Object[]) jdoStateManager.replacingObjectField(this, param + jdoInheritedFieldCount);
      checkTemps();
      break;

    default:
      illArg(param);
    }
  }

  public void preRead() {

    super.preRead();
    checkTemps();
  }

  /**
   * Pending elements are loaded before the superclass's write step, so the write applies to the
   * full table.
   */
  public void preWrite() {

    super.preRead();
    checkTemps();
    super.preWrite();
  }

  /**
   * Same order as preWrite(), for the superclass's preWrite with an argument.
   */
  public void preWrite(java.lang.Object arg) {

    super.preRead();
    checkTemps();
    super.preWrite(arg);
  }

  /**
   * Doubles the capacity and adds one, 31 to 63 to 127, and sets threshold from LOAD_FACTOR (63
   * gives 47). Entries are relinked by their stored hash, so hashCode is not called again, and the
   * order list is untouched, so iteration order does not change.
   */
  private void rehash() {

    int oldCapacity = table.length;
    SetOrBagEntry oldMap[] = table;

    int newCapacity = (oldCapacity << 1) + 1;
    table = new SetOrBagEntry[newCapacity];
    threshold = (int) (newCapacity * LOAD_FACTOR);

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
   * null is refused; preWrite loads pending elements so that one not yet loaded can still be
   * removed.
   */
  public synchronized boolean remove(java.lang.Object obj) {

    if (obj == null)
      throw new NullPointerException();

    preWrite();
    return _remove(obj);
  }

  public synchronized boolean removeAll(Collection objs) {

    boolean removed = false;
    for (Iterator i = objs.iterator(); i.hasNext(); )
      if (remove(i.next()))
        removed = true;

    return removed;
  }

  /**
   * i.remove() goes through this set's remove, so each removal is a write; true if anything was
   * removed.
   */
  public synchronized boolean retainAll(Collection objs) {

    boolean removed = false;
    for (Iterator i = iterator(); i.hasNext(); )
      if (!objs.contains(i.next())) {
        i.remove();
        removed = true;
      }

    return removed;
  }

  public synchronized int size() {

    preRead();
    return count;
  }

  /**
   * Returns the pending array, or null once it has been loaded.
   */
  public final java.lang.Object[] tempGet() {

    return _tempObjs;
  }

  /**
   * Sets the pending array without loading it; the next preRead or preWrite replaces the table
   * with it.
   */
  public final void tempSet(java.lang.Object[] m) {

    _tempObjs = m;
  }

  public synchronized java.lang.Object[] toArray() {

    java.lang.Object[] a = new java.lang.Object[size()];
    copyInto(a);
    return a;
  }

  /**
   * A too-short a is replaced by a new array of its component type. A longer a gets null right
   * after the last element: size 2 in length 5 sets a[2] to null.
   */
  public synchronized java.lang.Object[] toArray(java.lang.Object a[]) {

    if (a.length < size())
      a = (java.lang.Object[]) Array.newInstance(a.getClass().getComponentType(), size());

    copyInto(a);
    if (count < a.length)
      a[count] = null;

    return a;
  }

  public String toString() {

    return "SetOfObject (" + super.toString() + ")";
  }

  /**
   * wr must be an Object[]. The unwrapped references wait as pending elements and are loaded by
   * the next preRead or preWrite; until then the table is sized to the array.
   */
  public void unwrap(java.lang.Object wr, LocalPersistenceManager lpm) {

    java.lang.Object[] a = (java.lang.Object[]) wr;

    initialize(a.length, LOAD_FACTOR);
    _tempObjs = new java.lang.Object[a.length];
    for (int i = 0; i < a.length; i++)
      _tempObjs[i] = unwrapRef(a[i], lpm);

    initModificationTracking();
  }

  /**
   * Pending elements are wrapped as they stand, nulls included, without loading them; otherwise
   * the elements are wrapped in insertion order.
   */
  public java.lang.Object wrap() {

    java.lang.Object[] ret;
    if (_tempObjs != null) {
      ret = new java.lang.Object[_tempObjs.length];
      for (int i = 0; i < ret.length; i++)
        ret[i] = wrapRef(_tempObjs[i]);
      return ret;
    }

    ret = new java.lang.Object[count];
    int i = 0;
    for (Iterator e = new SetOrBagIterator(this, head); e.hasNext(); )
      ret[i++] = wrapRef(e.next());

    return ret;
  }

  /**
   * One persistent field, objects, of type Object[]; with nothing inherited, field numbers start
   * at 0.
   */
  private static final int jdoInheritedFieldCount = 0;
  private static final String[] jdoFieldNames = {"objects"};
  private static final Class[] jdoFieldTypes = {java.lang.Object[].class};
  private static final byte[] jdoFieldFlags = {5};
  private static final Class jdoPersistenceCapableSuperclass = CollectionOfObject.class;
  static {
    // Registers the field layout with the JDO helper when the class loads, with a new empty set as
    // the prototype instance.
    JDOImplHelper.registerClass(SetOfObject.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new SetOfObject());
  }
}
