/*
 * An integer set stored as a plain int array that a JDO persistence layer can manage. Every read
 * and write of the two stored fields goes through the static jdoGet/jdoSet accessors, which either
 * touch the field directly or defer to an attached StateManager. Each mutator rebuilds the array,
 * keeps idsLength equal to its length, and then reports the change through
 * DatabaseHolder.markModified. The lower half implements the PersistenceCapable callbacks: the
 * StateManager uses them to attach itself, read and replace fields by number, and create new
 * instances.
 */
package com.id.shared.app.persist;

import com.id.shared.app.DatabaseHolder;
import com.id.shared.app.version.Copyable;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class PersistentIntSet implements Copyable, PersistenceCapable
{
	/**
	 * Backing array in insertion order; clear sets it to null, so readers such as size, isEmpty,
	 * contains and addID treat null as empty.
	 */
	private int[] ids;
	@Deprecated
	private int idsLength;

	public PersistentIntSet()
	{
		jdoSetidsLength(this, 0);
		jdoSetids(this, new int[0]);
	}
	public PersistentIntSet(int[] array)
	{
		jdoSetidsLength(this, 0);
		// setIDs copies the array, so later changes to the caller's array do not reach this set.
		setIDs(array);
	}
	public PersistentIntSet(PersistentIntSet other)
	{
		jdoSetidsLength(this, 0);
		if(other == null)
			jdoSetids(this, new int[0]);
		else
			setIDs(other.getIDs());
	}

	public void maintain(int dep)
	{
		// Records the current length first, then calls removeID for each pair of equal values at
		// different positions, which drops the first occurrence of that value.
		jdoSetidsLength(this, jdoGetids(this).length);
		for(int i = 0; i < jdoGetids(this).length; i++)
		{
			for(int i2 = 0; i2 < jdoGetids(this).length; i2++)
			{
				if(i != i2 && jdoGetids(this)[i] == jdoGetids(this)[i2])
					removeID(jdoGetids(this)[i2]);
			}
		}
	}

	public int[] getIDs()
	{
		return jdoGetids(this);
	}
	public int size()
	{
		return jdoGetids(this) == null ? 0 : jdoGetids(this).length;
	}
	public boolean isEmpty()
	{
		return jdoGetids(this) == null || jdoGetids(this).length == 0;
	}
	@Deprecated
	public int getFrequency()
	{
		return jdoGetidsLength(this);
	}
	
	public boolean contains(int obj)
	{
		if(jdoGetids(this) == null)
			return false;
		for(int i = 0; i < jdoGetids(this).length; i++)
		{
			if(jdoGetids(this)[i] == obj)
				return true;
		}
		return false;
	}

	public void clear()
	{
		// Leaves ids as null rather than an empty array; idsLength is reset so getFrequency
		// reports 0.
		jdoSetids(this, null);
		jdoSetidsLength(this, 0);
		DatabaseHolder.sharedInstance().markModified(this);
	}

	public boolean addID(int nableu)
	{
		// Duplicates are rejected, so a value appears once when added only through addID.
		if(contains(nableu))
			return false;
		if(jdoGetids(this) == null)
		{
			jdoSetids(this, new int[1]);
			jdoGetids(this)[0] = nableu;
		}
		else
		{
			// Grows the array by one and copies the old entries, e.g. {3,5} plus 9 gives {3,5,9}
			// and idsLength 3.
			final int[] newIDs = new int[jdoGetids(this).length + 1];
			System.arraycopy(jdoGetids(this), 0, newIDs, 0, jdoGetids(this).length);
			newIDs[newIDs.length - 1] = nableu;
			jdoSetids(this, newIDs);
		}
		jdoSetidsLength(this, jdoGetids(this).length);
		DatabaseHolder.sharedInstance().markModified(this);
		return true;
	}

	public void setIDs(int[] newIDs)
	{
		if(newIDs == null)
			newIDs = new int[0];
		// A fresh array is allocated and filled, so the stored array is never the caller's; a null
		// input becomes an empty set.
		jdoSetids(this, new int[newIDs.length]);
		System.arraycopy(newIDs, 0, jdoGetids(this), 0, newIDs.length);
		jdoSetidsLength(this, newIDs.length);
		DatabaseHolder.sharedInstance().markModified(this);
	}

	/**
	 * Returns the index the value was removed from, or -1 if it was absent.
	 */
	public int removeID(int id)
	{
		if(contains(id) == false)
			return -1;

		// Sized for exactly one removed entry; only the first occurrence of id is removed.
		final int[] newSet = new int[jdoGetids(this).length - 1];
		int i2 = 0;
		int i3 = -1;
		// Example with {4,7,4} and id 4: index 0 matches and sets i3 to 0, then 7 and the second 4
		// are copied because i3 is no longer -1, giving {7,4} and a return value of 0.
		for(int i = 0; i < jdoGetids(this).length; i++)
		{
			if(jdoGetids(this)[i] != id || i3 != -1)
			{
				newSet[i2] = jdoGetids(this)[i];
				i2++;
			}
			else
				i3 = i;
		}
		jdoSetids(this, newSet);
		jdoSetidsLength(this, jdoGetids(this).length);

		DatabaseHolder.sharedInstance().markModified(this);
		
		return i3;
	}

	@Override
	public Object clone()
	{
		// The constructor copies the array, so the clone shares no storage with this set.
		return new PersistentIntSet(jdoGetids(this));
	}

	public PersistentIntSet intersect(PersistentIntSet p)
	{
		// The result keeps this set's order, and it is empty when p is null.
		final PersistentIntSet result = new PersistentIntSet();
		if(p != null)
		{
			for(int i = 0; i < size(); i++)
			{
				if(p.contains(jdoGetids(this)[i]))
					result.addID(jdoGetids(this)[i]);
			}
		}

		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof PersistentIntSet)
		{
			final PersistentIntSet other = (PersistentIntSet) obj;
			if(size() != other.size())
				return false;
			else
			{
				// Sizes already match, so checking that every element of this set is in the other
				// is enough.
				for(int i = 0; i < size(); i++)
				{
					if(other.contains(jdoGetids(this)[i]) == false)
						return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Depends only on the size, the one property equals requires to match exactly.
	 */
	@Override
	public int hashCode()
	{
		return size();
	}

	public String toString()
	{
		// Example output for {1,2} is "{ 1, 2 }"; an empty set prints "{  }".
		String s = "{ ";
		for(int i = 0; i < size(); i++)
		{
			if(i > 0)
				s += ", ";
			s += jdoGetids(this)[i] + "";
		}
		return s + " }";
	}
	
	public Object copy()
	{
		// Builds a detached copy through the array constructor, the same way clone does.
		return new PersistentIntSet(jdoGetids(this));
	}

	
	public static final long		serialVersionUID				= 6666029542911001709L;
	
	
	
	/**
	 * Null while the object is not managed; every accessor falls back to the raw fields in that
	 * case.
	 */
	protected transient StateManager	jdoStateManager;
	/**
	 * Set to 1 by jdoNewInstance and reset to 0 by jdoSuperClone; a nonzero value makes the
	 * accessors consult the StateManager.
	 */
	protected transient byte			jdoFlags;
	public static final long			_pt_enhancerVersion				= 864691137058766849L;
	private static Class			intArrayClass					= null;
	private static Class			persistentIntSetClass			= null;
	/**
	 * Offset added to every field number; the value is 0 because jdoPersistenceCapableSuperclass
	 * is null, so ids is field 0 and idsLength is field 1.
	 */
	private static final int			jdoInheritedFieldCount			= 0 + 0;
	/**
	 * Order must match the field numbers used in jdoReplaceField, jdoProvideField and
	 * jdoCopyField.
	 */
	private static final String[]	jdoFieldNames					= { "ids",
			"idsLength"										};
	private static final Class[]	jdoFieldTypes					= {
			(intArrayClass != null ? intArrayClass
					: (intArrayClass = loadClass("[I"))),
			int.class												};
	private static final byte[]		jdoFieldFlags					= { 5, 5 };
	private static final Class		jdoPersistenceCapableSuperclass	= null;
	public static final long			_pt_persistentClassUID			= -5032954359591338222L;
	static
	{
		// Runs when the class loads and gives JDOImplHelper the field metadata plus a prototype
		// built by the no-arg constructor; that constructor writes the raw fields because the
		// prototype's flags are 0.
		JDOImplHelper.registerClass(
				(persistentIntSetClass != null ? persistentIntSetClass
						: (persistentIntSetClass = loadClass("com.id.shared.app.persist.PersistentIntSet"))),
				jdoFieldNames, jdoFieldTypes, jdoFieldFlags,
				jdoPersistenceCapableSuperclass, new PersistentIntSet());
	}

	private static final int[] jdoGetids(PersistentIntSet set)
	{
		if((set.jdoFlags > 0)
				&& (set.jdoStateManager != null))
		{
			// Asks the StateManager for the value only when field 0 is not yet loaded; otherwise
			// the raw field is returned.
			if(!set.jdoStateManager.isLoaded(
					set, 0 + jdoInheritedFieldCount))
				return (int[]) set.jdoStateManager
						.getObjectField(set,
								0 + jdoInheritedFieldCount,
								set.ids);
		}
		return set.ids;
	}

	private static final void jdoSetids(PersistentIntSet set,
			int[] newIds)
	{
		if(set.jdoFlags != 0)
		{
			if(set.jdoStateManager != null)
			{
				// The StateManager takes over the write and updates the field through
				// jdoReplaceField, so the direct assignment below is skipped.
				set.jdoStateManager.setObjectField(
						set, 0 + jdoInheritedFieldCount,
						set.ids, newIds);
				return;
			}
		}
		set.ids = newIds;
	}

	private static final int jdoGetidsLength(PersistentIntSet set)
	{
		if((set.jdoFlags > 0)
				&& (set.jdoStateManager != null))
		{
			if(!set.jdoStateManager.isLoaded(
					set, 1 + jdoInheritedFieldCount))
				return set.jdoStateManager.getIntField(
						set, 1 + jdoInheritedFieldCount,
						set.idsLength);
		}
		return set.idsLength;
	}

	private static final void jdoSetidsLength(
			PersistentIntSet set, int newLength)
	{
		if(set.jdoFlags != 0)
		{
			if(set.jdoStateManager != null)
			{
				set.jdoStateManager.setIntField(
						set, 1 + jdoInheritedFieldCount,
						set.idsLength, newLength);
				return;
			}
		}
		set.idsLength = newLength;
	}

	public final synchronized void jdoReplaceStateManager(
			StateManager stateManager) throws SecurityException
	{
		// An attached manager decides its own replacement; only when none is attached is the new
		// one checked for authorization and stored.
		if(this.jdoStateManager != null)
		{
			this.jdoStateManager = this.jdoStateManager
					.replacingStateManager(this, stateManager);
			return;
		}
		JDOImplHelper.checkAuthorizedStateManager(stateManager);
		this.jdoStateManager = stateManager;
	}

	public final boolean jdoIsPersistent()
	{
		if(this.jdoStateManager == null)
			return false;
		return this.jdoStateManager.isPersistent(this);
	}

	public final boolean jdoIsTransactional()
	{
		if(this.jdoStateManager == null)
			return false;
		return this.jdoStateManager.isTransactional(this);
	}

	public final boolean jdoIsNew()
	{
		if(this.jdoStateManager == null)
			return false;
		return this.jdoStateManager.isNew(this);
	}

	public final boolean jdoIsDirty()
	{
		if(this.jdoStateManager == null)
			return false;
		return this.jdoStateManager.isDirty(this);
	}

	public final boolean jdoIsDeleted()
	{
		if(this.jdoStateManager == null)
			return false;
		return this.jdoStateManager.isDeleted(this);
	}

	public final void jdoMakeDirty(String fieldName)
	{
		if(this.jdoStateManager == null)
			return;
		this.jdoStateManager.makeDirty(this, fieldName);
	}

	public final PersistenceManager jdoGetPersistenceManager()
	{
		if(this.jdoStateManager == null)
			return null;
		return this.jdoStateManager.getPersistenceManager(this);
	}

	public final Object jdoGetObjectId()
	{
		if(this.jdoStateManager == null)
			return null;
		return this.jdoStateManager.getObjectId(this);
	}

	public final Object jdoGetTransactionalObjectId()
	{
		if(this.jdoStateManager == null)
			return null;
		return this.jdoStateManager.getTransactionalObjectId(this);
	}

	private Object jdoSuperClone()
	{
		try
		{
			PersistentIntSet copy = (PersistentIntSet) super
					.clone();
			// Detaches the copy by clearing its flags and manager, so its accessors read the
			// copied raw fields.
			copy.jdoFlags = 0;
			copy.jdoStateManager = null;
			return copy;
		}
		catch(Throwable t)
		{
			throw rethrowUnchecked(t);
		}
	}

	protected static int jdoGetManagedFieldCount()
	{
		return 0 + jdoInheritedFieldCount + 2;
	}

	public void jdoReplaceField(int fieldNumber)
	{
		// Field numbers are shifted by the inherited count; any number other than 0 or 1 throws
		// JDOFatalInternalException.
		switch(fieldNumber - jdoInheritedFieldCount)
		{
			case 0:
				this.ids = (int[]) this.jdoStateManager.replacingObjectField(
						this, fieldNumber);
				return;
			case 1:
				this.idsLength = this.jdoStateManager.replacingIntField(this,
						fieldNumber);
				return;
		}
		throw new JDOFatalInternalException("Illegal Field");
	}

	public void jdoProvideField(int fieldNumber)
	{
		switch(fieldNumber - jdoInheritedFieldCount)
		{
			case 0:
				this.jdoStateManager.providedObjectField(this, fieldNumber,
						this.ids);
				return;
			case 1:
				this.jdoStateManager.providedIntField(this, fieldNumber,
						this.idsLength);
				return;
		}
		throw new JDOFatalInternalException("Illegal Field");
	}

	protected void jdoCopyField(PersistentIntSet other,
			int fieldNumber)
	{
		switch(fieldNumber - jdoInheritedFieldCount)
		{
			case 0:
				// Assigns the reference, so both instances then share the same ids array.
				this.ids = other.ids;
				return;
			case 1:
				this.idsLength = other.idsLength;
				return;
		}
		throw new JDOFatalInternalException("Illegal Field");
	}

	public final void jdoReplaceFlags()
	{
		if(this.jdoStateManager == null)
			return;
		this.jdoFlags = this.jdoStateManager.replacingFlags(this);
	}

	public final void jdoReplaceFields(int[] fieldNumbers)
	{
		// Each field number is handled in turn by jdoReplaceField, so an unknown number stops the
		// loop with an exception.
		for(int i = 0; i < fieldNumbers.length; i++)
		{
			jdoReplaceField(fieldNumbers[i]);
		}
	}

	public final void jdoProvideFields(int[] fieldNumbers)
	{
		for(int i = 0; i < fieldNumbers.length; i++)
		{
			jdoProvideField(fieldNumbers[i]);
		}
	}

	public final void jdoCopyFields(Object other, int[] fieldNumbers)
	{
		for(int i = 0; i < fieldNumbers.length; i++)
		{
			// The cast fails with ClassCastException if other is not a PersistentIntSet.
			jdoCopyField((PersistentIntSet) other, fieldNumbers[i]);
		}
	}

	protected final void jdoPreSerialize()
	{
		if(this.jdoStateManager == null)
			return;
		this.jdoStateManager.preSerialize(this);
	}

	public PersistenceCapable jdoNewInstance(StateManager stateManager)
	{
		PersistentIntSet instance = new PersistentIntSet();
		// A flag of 1 routes later field access on the new instance through stateManager.
		instance.jdoFlags = 1;
		instance.jdoStateManager = stateManager;
		return instance;
	}

	public PersistenceCapable jdoNewInstance(StateManager stateManager,
			Object oid)
	{
		// The oid argument is ignored, so this overload behaves like the single-argument one.
		PersistentIntSet instance = new PersistentIntSet();
		instance.jdoFlags = 1;
		instance.jdoStateManager = stateManager;
		return instance;
	}

	public Object jdoNewObjectIdInstance()
	{
		// No object id instance is built here; callers always receive null.
		return null;
	}

	public Object jdoNewObjectIdInstance(String key)
	{
		return null;
	}

	public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier supplier,
			Object oid)
	{
	}

	public void jdoCopyKeyFieldsToObjectId(Object oid)
	{
	}

	public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer consumer,
			Object oid)
	{
	}

	public void jdoCopyKeyFieldsFromObjectId(Object oid)
	{
	}

	private static Class loadClass(String className)
	{
		try
		{
			// A ClassNotFoundException from the lookup is rethrown unchanged through
			// rethrowUnchecked rather than wrapped.
			return Class.forName(className);
		}
		catch(Throwable t)
		{
			throw rethrowUnchecked(t);
		}
	}

	// Rethrows any throwable without wrapping it, bypassing checked-exception rules.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e)
			throws T
	{
		throw (T) e;
	}

}
