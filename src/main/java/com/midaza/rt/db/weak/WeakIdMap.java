package com.midaza.rt.db.weak;

import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.ObjectMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Maps object ids to LocalStateManagers through weak keys.
 * 1. get: the LocalStateManager may be null if it has already been collected.
 * 2. put: keyed by the object id.
 */
public abstract class WeakIdMap implements ObjectMap
{
	// map keyed by object id with WeakIdKey values
	protected MapOfLongToObject hash;

	protected abstract WeakIdKey createWeakKey(LocalStateManager sm);

	protected abstract void processQueue();

	protected WeakIdMap(MapOfLongToObject hash)
	{
		this.hash = hash;
	}

	/**
	 * Returns null both when no key is stored for the id and when its LocalStateManager has been
	 * collected.
	 */
	public final LocalStateManager get(Identifiable o)
	{
		WeakIdKey k = hash.get(LookupObjectId.toLong(o));
		if (k != null)
		{
			return (LocalStateManager)k.get();
		}
		return null;
	}

	public final void put(LocalStateManager sm)
	{
		// processQueue runs before every change to hash. get and the iterators do not call it, so
		// they can meet keys whose referent is gone.
		processQueue();

		WeakIdKey k = createWeakKey(sm);
		hash.put(k);
	}

	public final void drop(Identifiable o)
	{
		processQueue();
		hash.remove(LookupObjectId.toLong(o));
	}

	public final void clear()
	{
		processQueue();
		hash.clear();
	}

	public final Iterator iterator()
	{
		return new WeakIdMapIterator();
	}

	public final Collection clearAndReturnContent()
	{
		//  take the snapshot first: the collection holds strong references to the
		//  LocalStateManagers, so they survive clearing the weak map
		Collection coll = getSnapshotOfContent();
		hash.clear();
		return coll;
	}

	public final Collection getSnapshotOfContent()
	{
		HashSet result = new HashSet();
		Iterator i = hash.iterator();
		while (i.hasNext())
		{
			WeakIdKey k = (WeakIdKey)i.next();
			result.add(k.get());
		}
		// k.get() is null for collected referents. The HashSet holds at most one null, and it is
		// removed here.
		result.remove(null);
		return result;
	}

	public final Collection getPCSnapshotOfContent()
	{
		HashSet result = new HashSet();
		Iterator i = hash.iterator();
		while (i.hasNext())
		{
			WeakIdKey k = (WeakIdKey)i.next();
			LocalStateManager sm = (LocalStateManager)k.get();
			if (sm != null)
				result.add(sm.getPersistenceCapable());
		}
		// getPersistenceCapable may also return null, so it gets the same removal.
		result.remove(null);
		return result;
	}

	/**
	 * Skips keys whose referent is gone. hasNext stores the next live object in next_, which holds
	 * it strongly until next returns it.
	 */
	private class WeakIdMapIterator implements Iterator
	{
		private Iterator hashIterator = null;
		private Object next_ = null;

		WeakIdMapIterator()
		{
			hashIterator = hash.iterator();
			next_ = null;
		}

		public boolean hasNext()
		{
			if (next_ != null)
				return true;
			while (hashIterator.hasNext())
			{
				Object next = ((WeakIdKey)hashIterator.next()).get(); // a LocalStateManager or null, here we might get null again because of gc
				if (next != null)
				{
					next_ = next;
					return true;
				}
			}
			return false;
		}

		public Object next()
		{
			// Calling next without hasNext still finds the next live object.
			if (next_ == null && !hasNext())
				throw new NoSuchElementException();
			Object next = next_;
			next_ = null;
			return next;
		}

		/**
		 * Call this only right after next, with no hasNext in between. hasNext advances
		 * hashIterator, and remove drops that iterator's last key.
		 */
		public void remove()
		{
			hashIterator.remove();
		}
	}

	public interface WeakIdKey
	{
		Object get();
	}
}
