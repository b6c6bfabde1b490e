/*
 * Static entry point that hands out WeakSet, WeakIdMap and WeakQueue instances built by a
 * WeakAdapter. The default adapter is chosen on first use by findAdapter and then kept.
 * createStrongIdMap always uses the strong AdapterImpl created at class load, and createWeakIdMap
 * with a name uses only that named adapter.
 */
package com.midaza.rt.db.weak;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.weak.strong.AdapterImpl;

import java.util.HashMap;

/**
 * Loads WeakAdapters by name from com.midaza.rt.db.weak.<name>.AdapterImpl and caches each one that
 * loads.
 */
public final class WeakReferences
{
	private static HashMap adapterByName = new HashMap();
	private static WeakAdapter adapter = null;
	private static WeakAdapter strongAdapter = new AdapterImpl();
	private static final boolean DEBUG = false;

	public static WeakSet createWeakSet()
	{
		checkAdapter();
		return adapter.createWeakSet();
	}

	public static WeakIdMap createWeakIdMap(String cacheRefType)
	{
		if (cacheRefType != null)
		{
			WeakAdapter a = _findAdapter(cacheRefType);
			if (a != null)
			{
				// Named adapters always get capacity 11 and load factor 0.75.
				return a.createWeakIdMap(11, 0.75f);
			}
			else
			{
				throw BindingSupport.getBindingSupport().runtime("cacheRefType '" + cacheRefType + "' not available").Throw();
			}
		}
		else
		{
			// A null name means the default adapter with capacity 11.
			return createWeakIdMap();
		}
	}

	public static WeakIdMap createWeakIdMap()
	{
		return createWeakIdMap(11);
	}

	public static WeakIdMap createStrongIdMap()
	{
		return strongAdapter.createWeakIdMap(11, 0.75f);
	}

	public static WeakIdMap createWeakIdMap(int capacity)
	{
		checkAdapter();
		return adapter.createWeakIdMap(capacity, 0.75f);
	}

	public static WeakQueue createWeakQueue()
	{
		checkAdapter();
		return adapter.createWeakQueue();
	}

	private static void checkAdapter()
	{
		if (adapter == null)
			adapter = findAdapter();
	}

	private static WeakAdapter _findAdapter(String key)
	{
		synchronized (adapterByName)
		{
			WeakAdapter a = (WeakAdapter)adapterByName.get(key);
			if (a != null)
				return a;
			// For example, key "jdk12" loads com.midaza.rt.db.weak.jdk12.AdapterImpl.
			String cname = "com.midaza.rt.db.weak." + key + ".AdapterImpl";
			try
			{
				// Any Throwable gives null, whether from a missing class, a class that is not a
				// WeakAdapter or a failing constructor. A failure is not cached, so later calls
				// retry the load.
				a = (WeakAdapter)Class.forName(cname).newInstance();
				adapterByName.put(key, a);
			}
			catch (Throwable t)
			{
				return null;
			}
			return a;
		}
	}

	private static WeakAdapter findAdapter()
	{
		WeakIdMap.class.getName();
		WeakAdapter a;
		// The first name that loads wins; strong is tried only after all three fail.
		String[] tries = new String[]{"jdk12", "jdk11", "tao"};
		int i = 0;
		while (i < tries.length)
		{
			a = _findAdapter(tries[i]);
			if (a != null)
				return a;
			i++;
		}
		a = _findAdapter("strong");
		return a;
	}

	public interface WeakAdapter
	{
		WeakSet createWeakSet();

		WeakIdMap createWeakIdMap(int initialCapacity, float loadFactor);

		WeakQueue createWeakQueue();
	}
}
