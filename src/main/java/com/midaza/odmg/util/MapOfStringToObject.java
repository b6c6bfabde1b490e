package com.midaza.odmg.util;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.PersistentObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.odmg.DMap;

/**
 * A persistent map from strings to objects, stored like MapOfObjectToObject as its count, its
 * keys and its values. The views are read-only: the map changes through put, putAll, remove and
 * clear, which tell the runtime that it is to be written.
 */
public final class MapOfStringToObject extends PersistentObject implements Cloneable, DMap, Serializable {

	private transient Object[] _tempKeys;
	private transient Object[] _tempObjs;
	private static final String[] jdoFieldNames = new String[]{"count", "keys", "entries"};
	private static final Class[] jdoFieldTypes = new Class[]{int.class, String[].class, Object[].class};
	private static final byte[] jdoFieldFlags = new byte[]{5, 5, 5};
	static final long serialVersionUID = 0;
	private HashMap map = new HashMap();

	public MapOfStringToObject() {
	}

	public MapOfStringToObject(Map t) {
		putAll(t);
	}

	/**
	 * Rebuilds the map from the key and value arrays delivered by jdoReplaceField, which pairs
	 * _tempKeys[i] with _tempObjs[i].
	 */
	private void checkTemps() {
		if (_tempObjs == null || _tempKeys == null) {
			return;
		}
		map = new HashMap();
		for (int i = 0; i < _tempKeys.length; i++) {
			map.put((String) _tempKeys[i], _tempObjs[i]);
		}
		_tempKeys = null;
		_tempObjs = null;
	}

	public void preRead() {
		super.preRead();
		checkTemps();
	}

	public void clear() {
		preWrite();
		map.clear();
	}

	public Object clone() {
		preRead();
		return new MapOfStringToObject(map);
	}

	public boolean containsKey(Object key) {
		preRead();
		return map.containsKey(key);
	}

	public boolean containsValue(Object value) {
		preRead();
		return map.containsValue(value);
	}

	public Set entrySet() {
		preRead();
		return Collections.unmodifiableMap(map).entrySet();
	}

	public boolean equals(Object o) {
		preRead();
		return o == this || map.equals(o);
	}

	public Object get(Object key) {
		preRead();
		return map.get(key);
	}

	public int hashCode() {
		preRead();
		return map.hashCode();
	}

	public boolean isEmpty() {
		preRead();
		return map.isEmpty();
	}

	public Set keySet() {
		preRead();
		return Collections.unmodifiableSet(map.keySet());
	}

	/**
	 * @param key a String; any other key throws ClassCastException
	 */
	public Object put(Object key, Object value) {
		preWrite();
		return map.put((String) key, value);
	}

	public void putAll(Map t) {
		preWrite();
		for (Object o : t.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			map.put((String) e.getKey(), e.getValue());
		}
	}

	public Object remove(Object key) {
		preWrite();
		return map.remove(key);
	}

	public int size() {
		preRead();
		return map.size();
	}

	public String toString() {
		preRead();
		return "MapOfStringToObject ( " + map + "[" + map.size() + "])";
	}

	public Collection values() {
		preRead();
		return Collections.unmodifiableCollection(map.values());
	}

	public PersistenceCapable jdoNewInstance(StateManager statemanager) {
		MapOfStringToObject o = new MapOfStringToObject();
		o.jdoStateManager = statemanager;
		o.jdoFlags = 1;
		return o;
	}

	public PersistenceCapable jdoNewInstance(StateManager statemanager, Object obj) {
		throw ((LocalPersistenceManager) statemanager.getPersistenceManager(null)).bindingSupport()
				.notImplemented("").Throw();
	}

	/**
	 * The keys of field 1 and the values of field 2 come from the same map in the same order.
	 */
	public void jdoProvideField(int i) {
		switch (i) {
			case 0 :
				jdoStateManager.providedIntField(this, i, map.size());
				break;
			case 1 :
				jdoStateManager.providedObjectField(this, i, map.keySet().toArray(new String[map.size()]));
				break;
			case 2 :
				jdoStateManager.providedObjectField(this, i, map.values().toArray());
				break;
			default :
				illArg(i);
				break;
		}
	}

	/**
	 * Field 1 (keys) must be replaced before field 2 (values); the values start the rebuild.
	 */
	public void jdoReplaceField(int i) {
		switch (i) {
			case 0 :
				jdoStateManager.replacingIntField(this, i);
				break;
			case 1 :
				_tempKeys = (Object[]) jdoStateManager.replacingObjectField(this, i);
				break;
			case 2 :
				_tempObjs = (Object[]) jdoStateManager.replacingObjectField(this, i);
				checkTemps();
				break;
			default :
				illArg(i);
				break;
		}
	}

	static {
		JDOImplHelper.registerClass(MapOfStringToObject.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null,
				new MapOfStringToObject());
	}
}
