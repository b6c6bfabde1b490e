/*
 * Adds the NavigableMap operations to TrackedTreeMap, each one calling the inherited preRead or
 * preWrite hook before delegating to the superclass. The poll methods use preWrite because they
 * remove an entry; every other method here uses preRead. Entries that come back are wrapped by
 * wrapEntry in a TrackedMapEntry tied to this map. Key sets, the descending map and range views
 * are wrapped in TrackedNavigableSet or TrackedNavigableMap with this map as owner, while bare
 * keys are only cast.
 */
package com.midaza.rt.db.tracked.jdk16;

import com.midaza.rt.db.tracked.TrackedMapEntry;
import com.midaza.rt.db.tracked.TrackedTreeMap;

import java.util.NavigableMap;
import java.util.NavigableSet;

public class TrackedTreeMap16<K, V> extends TrackedTreeMap implements NavigableMap
{

	private static final long serialVersionUID = -650390821537021308L;

	/**
	 * Null passes through unwrapped, so a lookup with no match, such as firstEntry on an empty
	 * map, still returns null as NavigableMap requires.
	 */
	private Entry<K, V> wrapEntry(Entry entry)
	{
		return entry == null ? null : new TrackedMapEntry(this, entry);
	}
	
	@Override
	public Entry<K, V> firstEntry()
	{
		preRead();
		return wrapEntry(super.firstEntry());
	}

	@Override
	public Entry<K, V> lastEntry()
	{
		preRead();
		return wrapEntry(super.lastEntry());
	}

	@Override
	public Entry<K, V> pollFirstEntry()
	{
		// preWrite, not preRead, since polling removes the first entry from the map.
		preWrite();
		return wrapEntry(super.pollFirstEntry());
	}
	@Override
	public Entry<K, V> pollLastEntry()
	{
		preWrite();
		return wrapEntry(super.pollLastEntry());
	}
	@Override
	public Entry<K, V> lowerEntry(Object key)
	{
		preRead();
		return wrapEntry(super.lowerEntry(key));
	}

	/**
	 * The key is returned as it is, with only an unchecked cast to K; null means no lower key
	 * exists.
	 */
	@Override
	public K lowerKey(Object key)
	{
		preRead();
		return (K)super.lowerKey(key);
	}

	@Override
	public Entry<K, V> floorEntry(Object key)
	{
		preRead();
		return wrapEntry(super.floorEntry(key));
	}

	@Override
	public K floorKey(Object key)
	{
		preRead();
		return (K)super.floorKey(key);
	}

	@Override
	public Entry<K, V> ceilingEntry(Object key)
	{
		preRead();
		return wrapEntry(super.ceilingEntry(key));
	}

	@Override
	public K ceilingKey(Object key)
	{
		preRead();
		return (K)super.ceilingKey(key);
	}

	@Override
	public Entry<K, V> higherEntry(Object key)
	{
		preRead();
		return wrapEntry(super.higherEntry(key));
	}

	@Override
	public K higherKey(Object key)
	{
		preRead();
		return (K)super.higherKey(key);
	}
	
	
	@Override
	public NavigableSet<K> navigableKeySet()
	{
		preRead();
		return (NavigableSet<K>)new TrackedNavigableSet(this, super.navigableKeySet());
	}

	@Override
	public NavigableSet<K> descendingKeySet()
	{
		preRead();
		return (NavigableSet<K>)new TrackedNavigableSet(this, super.descendingKeySet());
	}

	@Override
	public NavigableMap<K, V> descendingMap()
	{
		preRead();
		return (NavigableMap<K, V>) new TrackedNavigableMap(this, super.descendingMap());
	}
	
	@Override
	public NavigableMap<K, V> subMap(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive)
	{
		preRead();
		return (NavigableMap<K, V>)new TrackedNavigableMap(this, super.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}

	@Override
	public NavigableMap<K, V> headMap(Object toKey, boolean inclusive)
	{
		preRead();
		return (NavigableMap<K, V>)new TrackedNavigableMap(this, super.headMap(toKey, inclusive));
	}

	@Override
	public NavigableMap<K, V> tailMap(Object fromKey, boolean inclusive)
	{
		preRead();
		return (NavigableMap<K, V>)new TrackedNavigableMap(this, super.tailMap(fromKey, inclusive));
	}
}
