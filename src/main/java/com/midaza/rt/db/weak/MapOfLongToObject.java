/*
 * Stores WeakIdMap.WeakIdKey values that are fetched and removed by long key or by value; put
 * takes only the value.
 */
package com.midaza.rt.db.weak;

import java.util.Iterator;

public interface MapOfLongToObject
{
	WeakIdMap.WeakIdKey get (long key);
	void put (WeakIdMap.WeakIdKey value);
	void remove(long key);
	void remove(WeakIdMap.WeakIdKey value);
	void clear();
	Iterator iterator();
}
