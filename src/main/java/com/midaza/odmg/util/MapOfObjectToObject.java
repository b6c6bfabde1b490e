/*
 * A chained hash map from any object to any object that is also a JDO persistence-capable class.
 * Public operations call preRead or preWrite first, then private underscore methods hash the key
 * into an array of buckets, each a singly linked list of entries, and grow the array when the
 * entry count reaches three quarters of its length. For persistence, the state manager exchanges
 * three fields: the count, a key array and a value array, both built by walking the same buckets
 * in the same order. On load the two arrays wait in transient fields until both arrive and are
 * then reinserted. Key, value and entry views share the live table and a modification counter that
 * iterators check.
 */
package com.midaza.odmg.util;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.PersistentObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.odmg.DMap;

public final class MapOfObjectToObject extends PersistentObject
		implements
			Cloneable,
			DMap,
			Serializable {

	/**
	 * Key array from jdoReplaceField field 1, kept until the matching value array arrives;
	 * positions pair index by index with _tempObjs.
	 */
	private transient Object[] _tempKeys;
	private transient Object[] _tempObjs;
	private static final int jdoInheritedFieldCount = 0;
	private static final String[] jdoFieldNames = new String[]{"count", "keys",
			"entries"};
	/**
	 * Types of the three persistent fields, in jdoFieldNames order; the Object[] class is resolved
	 * once through classForName and cached in objectArrayClass, so the third element reuses it.
	 */
	private static final Class[] jdoFieldTypes = new Class[]{int.class,
			MapOfObjectToObject.objectArrayClass != null
					? MapOfObjectToObject.objectArrayClass
					: (objectArrayClass = classForName("[Ljava.lang.Object;")),
			MapOfObjectToObject.objectArrayClass != null
					? MapOfObjectToObject.objectArrayClass
					: (objectArrayClass = classForName("[Ljava.lang.Object;"))};
	private static final byte[] jdoFieldFlags = new byte[]{5, 5, 5};
	private static final Class jdoPersistenceCapableSuperclass = null;
	static final long serialVersionUID = 0;
	/**
	 * Bucket array; each slot heads a chain of entries whose (hash & 0x7fffffff) % table.length
	 * equals that slot.
	 */
	Entry table[];
	int count;
	/**
	 * Entry count at which the next new key triggers rehash: capacity times LOAD_FACTOR,
	 * truncated, so 23 for 31 buckets.
	 */
	private transient int threshold;
	/**
	 * Raised by insertions, removals, clear and rehash but not by replacing a value; iterators
	 * compare it with their own snapshot.
	 */
	transient int modCount = 0;
	/**
	 * Lazily created views bound to this instance; _clone resets them so a clone builds its own.
	 */
	private transient Set keySet = null;
	private transient Set entries = null;
	private transient Collection values = null;
	private static float LOAD_FACTOR;
	private static int INITIAL_CAPACITY;
	/**
	 * These selectors match the type codes MapIterator uses to return a key, a value or the entry.
	 */
	private static final int KEYS = 0;
	private static final int VALUES = 1;
	private static final int ENTRIES = 2;
	static Class objectArrayClass;
	static Class selfClass;

	

	/**
	 * Chain node; hash caches the key's hashCode, or 0 for a null key, so lookups and rehash never
	 * call hashCode again.
	 */
	static class Entry implements Map.Entry {
		int hash;
		Object key;
		Object value;
		Entry next;

		protected Entry(int hash, Object key, Object value, Entry next) {
			this.hash = hash;
			this.key = key;
			this.value = value;
			this.next = next;
		}

		/**
		 * Recursively copies the chain from this node down; the new nodes refer to the same key
		 * and value objects.
		 */
		protected Object clone() {
			return new Entry(hash, key, value,
					(next == null) ? null : (Entry) next.clone());
		}

		/**
		 * Keys and values match when either side's equals accepts the other, or when both are the
		 * same reference, including both null.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof Map.Entry) || (o == null)) {
				return false;
			}
			Map.Entry e = (Map.Entry) o;
			Object tmpKey = e.getKey();
			Object tmpValue = e.getValue();
			if ((key != null) && (tmpKey != null)) {
				if (!key.equals(tmpKey) && !tmpKey.equals(key)) {
					return false;
				}
			} else if (key != tmpKey) {
				return false;
			}
			if ((value != null) && (tmpValue != null)) {
				if (!value.equals(tmpValue) && !tmpValue.equals(value)) {
					return false;
				}
			} else if (value != tmpValue) {
				return false;
			}
			return true;
		}

		protected int getHash() {
			return hash;
		}

		public Object getKey() {
			return key;
		}

		protected Entry getNext() {
			return next;
		}

		public Object getValue() {
			return value;
		}

		/**
		 * Since hash is the key's hashCode, this is key hash XOR value hash, so equal entries give
		 * equal codes.
		 */
		public int hashCode() {
			return hash ^ ((value == null) ? 0 : value.hashCode());
		}

		protected Entry setNext(Entry entry) {
			Entry prev = next;
			next = entry;
			return prev;
		}

		public Object setValue(Object obj) {
			Object prev = value;
			value = obj;
			return prev;
		}

		public String toString() {
			return (new StringBuffer(String.valueOf((new StringBuffer(String
					.valueOf(key))).append("=").append(value)))).toString();
		}
	}

	// Walks the buckets from the last to the first; type selects key, value or entry.
	class MapIterator implements Enumeration, Iterator {

		/**
		 * Captures the table array and modCount; index starts one past the last bucket because the
		 * walk runs downward.
		 */
		MapIterator(int type, boolean iterator) {
			this.table = MapOfObjectToObject.this.table;
			this.index = table.length;
			this.entry = null;
			this.lastReturned = null;
			this.expectedModCount = modCount;
			this.type = type;
			this.iterator = iterator;
		}

		/**
		 * Moves index down to the next non-empty bucket and parks its head in entry, so repeated
		 * calls without next skip nothing.
		 */
		public boolean hasMoreElements() {
			if (entry != null) {
				return true;
			}
			do {
				if (index-- <= 0) {
					break;
				}
				if ((entry = table[index]) != null) {
					return true;
				}
			} while (true);
			return false;
		}

		public boolean hasNext() {
			return hasMoreElements();
		}

		/**
		 * Only this path checks modCount; nextElement, reached through Enumeration, does not.
		 */
		public Object next() {
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			} else {
				return nextElement();
			}
		}

		/**
		 * If hasMoreElements was not called first, finds the next non-empty bucket here, then
		 * returns the parked node and steps to its successor.
		 */
		public Object nextElement() {
			if (entry == null) {
				while (index-- > 0 && ((entry = table[index]) == null)) {
					;
				}
			}
			Entry objEntry;
			if (entry != null) {
				Entry e = entry;
				objEntry = e;
				entry = e.getNext();
				lastReturned = objEntry;
			} else {
				throw new NoSuchElementException("MapOfObjectToObject iterator");
			}
			return (type == 0) ? objEntry.getKey()
					: (type == 1) ? objEntry.getValue() : objEntry;
		}

		/**
		 * Looks up the last returned node in the map's current table by its cached hash and
		 * unlinks it; both counters rise so this iterator stays usable. If the node is not found
		 * in its bucket, the call fails with ConcurrentModificationException.
		 */
		public void remove() {
			if (lastReturned == null) {
				throw new IllegalStateException("MapOfObjectToObject iterator");
			}
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			}
			synchronized (MapOfObjectToObject.this) {
				Entry tab[] = MapOfObjectToObject.this.table;
				int index = (lastReturned.hash & 0x7fffffff) % tab.length;
				Entry e = tab[index];
				for (Entry last = null; e != null; e = e.getNext()) {
					if (e == lastReturned) {
						modCount++;
						expectedModCount++;
						if (last == null) {
							tab[index] = e.getNext();
						} else {
							last.setNext(e.getNext());
						}
						MapOfObjectToObject.this.count--;
						lastReturned = null;
						return;
					}
					last = e;
				}

				throw new ConcurrentModificationException();
			}
		}

		Entry table[];
		int index;
		Entry entry;
		Entry lastReturned;
		int type;
		boolean iterator;
		private int expectedModCount;
	}

	/**
	 * Starts with 31 buckets and threshold 23 from the static settings.
	 */
	public MapOfObjectToObject() {
		initialize(INITIAL_CAPACITY, LOAD_FACTOR);
	}

	private MapOfObjectToObject(LocalStateManager localstatemanager) {
		super(localstatemanager);
		initialize(INITIAL_CAPACITY, LOAD_FACTOR);
	}

	public MapOfObjectToObject(Map t) {
		initialize(INITIAL_CAPACITY, LOAD_FACTOR);
		putAll(t);
	}

	/**
	 * Object.clone copies the fields shallowly, so the copy then gets its own bucket array and
	 * cloned chains; changes to one map's structure don't reach the other, while keys and values
	 * stay shared.
	 */
	private Object _clone() {
		try {
			MapOfObjectToObject t = (MapOfObjectToObject) super.clone();
			t.table = new Entry[table.length];
			for (int i = table.length; i-- > 0;) {
				t.table[i] = (table[i] != null)
						? (Entry) table[i].clone()
						: null;
			}

			t.keySet = null;
			t.entries = null;
			t.values = null;
			t.modCount = 0;
			return t;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	/**
	 * Scans every bucket and chain because values are not hashed; a null argument matches only a
	 * null value.
	 */
	private boolean _containsValue(Object value) {
		Entry tab[] = table;
		int i = tab.length;
		do {
			if (i-- <= 0) {
				break;
			}
			for (Entry e = tab[i]; e != null; e = e.getNext()) {
				Object v = e.getValue();
				if ((v != null) && (value != null)) {
					if (v.equals(value) || value.equals(v)) {
						return true;
					}
					continue;
				}
				if (v == value) {
					return true;
				}
			}

		} while (true);
		return false;
	}

	/**
	 * Picks the bucket from the masked hash; a node matches when its cached hash is equal and the
	 * keys are equal either way or both null. Example: hashCode -1 masks to 2147483647, which is
	 * bucket 1 of 31.
	 */
	private Entry _get(Object key) {
		Entry tab[] = table;
		int hash = (key == null) ? 0 : key.hashCode();
		int index = (hash & 0x7fffffff) % tab.length;
		Entry e = tab[index];
		do {
			if (e == null) {
				break;
			}
			Object k = e.getKey();
			if ((e.getHash() == hash)
					&& ((k != null) && (key != null)
							? k.equals(key) || key.equals(k)
							: k == key)) {
				return e;
			}
			e = e.getNext();
		} while (true);
		return null;
	}

	private Set _keySet() {
		if (keySet == null) {
			keySet = new AbstractSet() {

				public void clear() {
					MapOfObjectToObject.this.clear();
				}

				public boolean contains(Object o) {
					return containsKey(o);
				}

				public Iterator iterator() {
					return MapOfObjectToObject.this.new MapIterator(0, true);
				}

				public boolean remove(Object o) {
					return MapOfObjectToObject.this.remove(o) != null;
				}

				public int size() {
					return MapOfObjectToObject.this.count;
				}

			};
		}
		return keySet;
	}

	public PersistenceCapable _pt_clone() throws CloneNotSupportedException {
		return (PersistenceCapable) clone();
	}

	/**
	 * Replacing the value of an existing key returns the old value and leaves count and modCount
	 * unchanged.
	 */
	private Object _put(Object key, Object value) {
		int hash;
		int index;
		Entry tab[] = table;
		hash = (key == null) ? 0 : key.hashCode();
		index = (hash & 0x7fffffff) % tab.length;
		for (Entry e = tab[index]; e != null; e = e.getNext()) {
			if (e.hash != hash) {
				continue;
			}
			Object k = e.getKey();
			if ((k != null) && (key != null)) {
				if (k.equals(key) || key.equals(k)) {
					return e.setValue(value);
				}
				continue;
			}
			if (k == key) {
				return e.setValue(value);
			}
		}

		modCount++;
		// Growth is checked before inserting, and the bucket index is recomputed for the larger
		// table. Example: with 23 entries in 31 buckets, adding a 24th key first rehashes to 63
		// buckets with threshold 47.
		if (count >= threshold) {
			rehash();
			tab = table;
			index = (hash & 0x7fffffff) % tab.length;
		}
		// New nodes go to the head of their chain.
		tab[index] = new Entry(hash, key, value, tab[index]);
		count++;
		return null;
	}

	private void _putAll(Map t) {
		Iterator i = t.entrySet().iterator();
		do {
			if (!i.hasNext()) {
				break;
			}
			java.util.Map.Entry e = (java.util.Map.Entry) i.next();
			_put(e.getKey(), e.getValue());
		} while (true);
	}

	/**
	 * Tracks the previous node so the match can be unlinked; the removed node's key and value are
	 * cleared and the old value returned, or null when the key is absent.
	 */
	private Object _remove(Object key) {
		Entry tab[] = table;
		int hash = (key == null) ? 0 : key.hashCode();
		int index = (hash & 0x7fffffff) % tab.length;
		Entry e = tab[index];
		Entry last = null;
		for (; e != null; e = e.getNext()) {
			Object k = e.getKey();
			if (e.getHash() == hash) {
				if ((k != null) && (key != null)) {
					if (k.equals(key) || key.equals(k)) {
						break;
					}
				} else if (k == key) {
					break;
				}
			}
			last = e;
		}

		if (e != null) {
			modCount++;
			if (last != null) {
				last.setNext(e.getNext());
			} else {
				tab[index] = e.getNext();
			}
			count--;
			Object oldValue = e.getValue();
			e.value = null;
			e.key = null;
			return oldValue;
		} else {
			return null;
		}
	}

	/**
	 * Value view; with no remove override, removal falls back to AbstractCollection, which goes
	 * through the iterator's remove.
	 */
	private synchronized Collection _values() {
		if (values == null) {
			values = new AbstractCollection() {

				public void clear() {
					MapOfObjectToObject.this.clear();
				}

				public boolean contains(Object o) {
					return containsValue(o);
				}

				public Iterator iterator() {
					return MapOfObjectToObject.this.new MapIterator(1, true);
				}

				public int size() {
					return MapOfObjectToObject.this.count;
				}

			};
		}
		return values;
	}

	// Rebuilds the table from the key and value arrays delivered by jdoReplaceField.
	private void checkTemps() {
		// Returns until both arrays are present; preRead calls this again later.
		if (_tempObjs == null || _tempKeys == null) {
			return;
		}
		// Capacity follows the value count: 100 values give 100 buckets and threshold 75, so the
		// 76th insert rehashes to 201. initialize also zeroes count, so the final count is the
		// number of distinct keys inserted.
		initialize(Math.max(_tempObjs.length, INITIAL_CAPACITY), LOAD_FACTOR);
		for (int ii = 0; ii < _tempKeys.length; ii++) {
			_put(_tempKeys[ii], _tempObjs[ii]);
		}

		// Both are cleared, so a later key array is never paired with these values.
		_tempKeys = null;
		_tempObjs = null;
	}

	/**
	 * Turns a missing class into an Error so it can run inside static field initializers.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Discards the old table for a fresh 31-bucket one instead of unlinking nodes.
	 */
	public void clear() {
		preWrite();
		modCount++;
		initialize(INITIAL_CAPACITY, LOAD_FACTOR);
	}

	public Object clone() {
		preRead();
		return _clone();
	}

	public boolean containsKey(Object key) {
		preRead();
		Entry tab[] = table;
		int hash = (key == null) ? 0 : key.hashCode();
		int index = (hash & 0x7fffffff) % tab.length;
		for (Entry e = tab[index]; e != null; e = e.getNext()) {
			Object k = e.getKey();
			if (e.getHash() == hash) {
				if ((k != null) && (key != null)) {
					if (k.equals(key) || key.equals(k)) {
						return true;
					}
				} else if (k == key) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean containsValue(Object value) {
		preRead();
		return _containsValue(value);
	}

	/**
	 * Entry view; contains and remove search only the bucket of the given entry's key and use
	 * Entry.equals, so key and value must both match.
	 */
	public synchronized Set entrySet() {
		preRead();
		if (entries == null) {
			entries = new AbstractSet() {

				public void clear() {
					MapOfObjectToObject.this.clear();
				}

				public boolean contains(Object o) {
					if (!(o instanceof java.util.Map.Entry)) {
						return false;
					} else {
						java.util.Map.Entry entry = (java.util.Map.Entry) o;
						Object key = entry.getKey();
						Entry tab[] = table;
						int hash = (key == null) ? 0 : key.hashCode();
						Entry e = tab[(hash & 0x7fffffff) % tab.length];
						return check(e, hash, entry);
					}
				}

				public Iterator iterator() {
					return MapOfObjectToObject.this.new MapIterator(2, true);
				}

				public boolean remove(Object o) {
					if (!(o instanceof java.util.Map.Entry)) {
						return false;
					}
					java.util.Map.Entry entry = (java.util.Map.Entry) o;
					Object key = entry.getKey();
					Entry tab[] = table;
					int hash = (key == null) ? 0 : key.hashCode();
					int index = (hash & 0x7fffffff) % tab.length;
					Entry e = tab[index];
					for (Entry last = null; e != null; e = e.getNext()) {
						if (e.getHash() == hash && e.equals(entry)) {
							modCount++;
							if (last != null) {
								last.setNext(e.getNext());
							} else {
								tab[index] = e.getNext();
							}
							count--;
							e.value = null;
							e.key = null;
							return true;
						}
						last = e;
					}

					return false;
				}

				public int size() {
					return MapOfObjectToObject.this.count;
				}

				boolean check(Entry e, int hash, java.util.Map.Entry entry) {
					do {
						if (e == null) {
							break;
						}
						if ((e.hash == hash) && e.equals(entry)) {
							return true;
						}
						e = e.getNext();
					} while (true);
					return false;
				}

			};
		}
		return entries;
	}

	/**
	 * After the sizes match, looks up each own key in the other map; a null from get is accepted
	 * only if that map contains the key and this value is null too.
	 */
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o == this) {
			return true;
		}
		if (!(o instanceof Map)) {
			return false;
		}
		Map t = (Map) o;
		if (t.size() != size()) {
			return false;
		}
		Iterator i = entrySet().iterator();
		do {
			if (!i.hasNext()) {
				break;
			}
			Entry e = (Entry) i.next();
			Object tmpKey = e.getKey();
			Object tmpValue = e.getValue();
			Object objOther = t.get(tmpKey);
			if (objOther == null && !t.containsKey(tmpKey)) {
				return false;
			}
			boolean diff;
			if (objOther == null || tmpValue == null) {
				if (objOther != tmpValue) {
					return false;
				}
				diff = false;
			} else {
				diff = !objOther.equals(tmpValue) && !tmpValue.equals(objOther);
			}
			if (!diff) {
				continue;
			}
			return false;
		} while (true);
		return true;
	}

	public Object get(Object key) {
		preRead();
		Entry e = _get(key);
		return (e == null) ? null : e.getValue();
	}

	/**
	 * Sum of entry hash codes, so the result doesn't depend on bucket order.
	 */
	public int hashCode() {
		int h = 0;
		for (Iterator i = entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			h += entry.hashCode();
		}

		return h;
	}

	/**
	 * Resets count along with the table; threshold truncates, so 31 * 0.75 = 23.25 becomes 23.
	 */
	private void initialize(int initialCapacity, float loadFactor) {
		count = 0;
		table = new Entry[initialCapacity];
		threshold = (int) ((float) initialCapacity * loadFactor);
	}

	public boolean isEmpty() {
		preRead();
		return count == 0;
	}

	public PersistenceCapable jdoNewInstance(StateManager statemanager) {
		MapOfObjectToObject o = new MapOfObjectToObject();
		o.jdoStateManager = statemanager;
		o.jdoFlags = 1;
		return o;
	}

	public PersistenceCapable jdoNewInstance(StateManager statemanager,
			Object obj) {
		throw ((LocalPersistenceManager) statemanager
				.getPersistenceManager(null)).bindingSupport()
				.notImplemented("").Throw();
	}

	/**
	 * Keys and values are each gathered by walking buckets from last to first, so position i in
	 * both arrays belongs to the same entry as long as the map is not changed between the two
	 * fields.
	 */
	public void jdoProvideField(int i) {
		switch (i) {
			case 0 :
				jdoStateManager.providedIntField(this, i, count);
				break;
			case 1 :
				Object tempKeys[] = new Object[count];
				Object keys[] = _keySet().toArray(tempKeys);
				System.arraycopy(keys, 0, tempKeys, 0, count);
				jdoStateManager.providedObjectField(this, i, tempKeys);
				break;
			case 2 :
				Object[] tmp = new Object[count];
				jdoStateManager.providedObjectField(this, i,
						_values().toArray(tmp));
				break;
			default :
				illArg(i);
				break;
		}
	}

	/**
	 * Values are expected after keys; the value array triggers checkTemps, which rebuilds the
	 * table from both arrays and so replaces the count set through field 0.
	 */
	public void jdoReplaceField(int i) {
		switch (i) {
			case 0 :
				count = jdoStateManager.replacingIntField(this, i);
				break;
			case 1 :
				_tempKeys = (Object[]) jdoStateManager.replacingObjectField(
						this, i);
				break;
			case 2 :
				_tempObjs = (Object[]) jdoStateManager.replacingObjectField(
						this, i);
				checkTemps();
				break;
			default :
				illArg(i);
				break;
		}
	}

	public Set keySet() {
		preRead();
		return _keySet();
	}

	public void preRead() {
		super.preRead();
		checkTemps();
	}

	public Object put(Object key, Object value) {
		preWrite();
		return _put(key, value);
	}

	public void putAll(Map t) {
		preWrite();
		_putAll(t);
	}

	/**
	 * Reads back what writeObject wrote; Java evaluates the two arguments left to right, so the
	 * first object read is the key.
	 */
	private void readObject(ObjectInputStream s) throws IOException {
		int count = s.readInt();
		clear();
		for (int i = 0; i < count; i++)
			try {
				put(s.readObject(), s.readObject());
			} catch (ClassNotFoundException e) {
				throw new IOException(e.toString());
			}

	}

	/**
	 * Grows to twice plus one (31, 63, 127) and relinks each existing node instead of copying it;
	 * nodes are pushed onto chain heads, so order within a chain can reverse.
	 */
	private void rehash() {
		int oldCapacity = table.length;
		Entry oldTable[] = table;
		int newCapacity = oldCapacity * 2 + 1;
		Entry newTable[] = new Entry[newCapacity];
		modCount++;
		threshold = (int) ((float) newCapacity * LOAD_FACTOR);
		table = newTable;
		int i = oldCapacity;
		do {
			if (i-- <= 0) {
				break;
			}
			for (Entry old = oldTable[i]; old != null;) {
				Entry e = old;
				old = old.getNext();
				int index = (e.hash & 0x7fffffff) % newCapacity;
				e.setNext(newTable[index]);
				newTable[index] = e;
			}

		} while (true);
	}

	public Object remove(Object key) {
		preWrite();
		return _remove(key);
	}

	public int size() {
		preRead();
		return count;
	}

	/**
	 * max counts down the remaining entries so no separator follows the last one; a map holding
	 * a=1 and b=2 prints like MapOfObjectToObject ( [a=1, b=2][2]), in bucket-walk order.
	 */
	public String toString() {
		int max = size();
		Iterator i = entrySet().iterator();
		StringBuffer buf = new StringBuffer();
		while (i.hasNext()) {
			Entry e = (Entry) i.next();
			buf.append((new StringBuffer(String.valueOf(String.valueOf(e
					.getKey())))).append("=").append(e.getValue()).toString());
			max--;
			if (max > 0) {
				buf.append(", ");
			}
		}
		return (new StringBuffer(
				"MapOfObjectToObject ( [")).append(buf).append("][")
						.append(size()).append("])").toString();
	}

	public Collection values() {
		preRead();
		return _values();
	}

	/**
	 * The loop body writes a key and the update clause then writes its value, so the stream
	 * alternates key, value; both views walk the buckets in the same order.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		s.writeInt(size());
		Iterator ki = keySet().iterator();
		for (Iterator vi = values().iterator(); vi.hasNext(); s.writeObject(vi
				.next())) {
			s.writeObject(ki.next());
		}

	}

	static {
		// Registers field names, types and flags with JDOImplHelper together with a prototype
		// instance.
		JDOImplHelper.registerClass(
				selfClass != null
						? selfClass
						: (selfClass = classForName(
								"com.midaza.odmg.util.MapOfObjectToObject")),
				jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null,
				new MapOfObjectToObject());
		// Read by every constructor, by clear and, for the load factor, by rehash.
		LOAD_FACTOR = 0.75F;
		INITIAL_CAPACITY = 31;
	}

}
