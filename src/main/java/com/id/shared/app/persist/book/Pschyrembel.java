/*
 * Holds a schlagwort string, up to three wingert strings and a wingertold string in an object
 * whose five string fields a JDO StateManager can track. Every read and write of these fields goes
 * through a private static accessor. The accessor uses the field directly while no StateManager is
 * attached or jdoFlags is zero. Otherwise it asks the StateManager, naming the field by its
 * position 0 to 4 plus jdoInheritedFieldCount. Once a StateManager is attached through
 * jdoReplaceStateManager or jdoNewInstance, it moves values through the replace, provide and copy
 * methods, which switch on those same positions.
 */
package com.id.shared.app.persist.book;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class Pschyrembel implements PersistenceCapable
{
	private String schlagwort;
	private String wingert1;
	private String wingert2;
	private String wingert3;
	private String wingertold;

	public static final long serialVersionUID = -8662972349520807578L;

	
	/**
	 * Starts with all five fields null; jdoStateManager is still null here, so each setter call
	 * writes its field directly.
	 */
	public Pschyrembel()
	{
		jdoSetschlagwort(this,  null);
		jdoSetwingert1(this,  null);
		jdoSetwingert2(this,  null);
		jdoSetwingert3(this,  null);
		jdoSetwingertold(this,  null);
	}

	/**
	 * Clears all five fields, then sets the first four; wingertold stays null until setWingertOld
	 * is called.
	 */
	public Pschyrembel(String aSchlagwort, String aWingert1, String aWingert2, String aWingert3)
	{
		jdoSetschlagwort(this,  null);
		jdoSetwingert1(this,  null);
		jdoSetwingert2(this,  null);
		jdoSetwingert3(this,  null);
		jdoSetwingertold(this,  null);
		jdoSetschlagwort(this,  aSchlagwort);
		jdoSetwingert1(this,  aWingert1);
		jdoSetwingert2(this,  aWingert2);
		jdoSetwingert3(this,  aWingert3);
	}

	public void setSchlagwort(String aSchlagwort)
	{
		jdoSetschlagwort(this,  aSchlagwort);
	}

	public void setWingertOld(String aWingert)
	{
		jdoSetwingertold(this,  aWingert);
	}

	/**
	 * Stores the value in the first null wingert slot and returns that slot's number, 1 to 3, or
	 * returns 0 and stores nothing when all three are taken. Example: with wingert1 set and
	 * wingert2 null, the value goes to wingert2 and 2 is returned. Passing null still returns a
	 * slot number but leaves that slot free for the next call. wingertold is never filled here.
	 */
	public int addWingert(String aWingert)
	{
		if (jdoGetwingert1(this)  == null)
		{
			jdoSetwingert1(this,  aWingert);
			return 1;
		}
		else if (jdoGetwingert2(this)  == null)
		{
			jdoSetwingert2(this,  aWingert);
			return 2;
		}
		else if (jdoGetwingert3(this)  == null)
		{
			jdoSetwingert3(this,  aWingert);
			return 3;
		}
		return 0;
	}

	public String getSchlagwort()
	{
		return jdoGetschlagwort(this);
	}

	public String getWingert1()
	{
		return jdoGetwingert1(this);
	}

	public String getWingert2()
	{
		return jdoGetwingert2(this);
	}

	public String getWingert3()
	{
		return jdoGetwingert3(this);
	}

	public String getWingertOld()
	{
		return jdoGetwingertold(this);
	}

	/**
	 * This and the other jdoIs queries answer false while no StateManager is attached, so a newly
	 * built object reports itself as not persistent, transactional, new, dirty or deleted.
	 */
	public final boolean jdoIsPersistent()
	{
		if (jdoStateManager == null)
			return false;
		else
			return jdoStateManager.isPersistent(this);
	}

	public final boolean jdoIsTransactional()
	{
		if (jdoStateManager == null)
			return false;
		else
			return jdoStateManager.isTransactional(this);
	}

	public final boolean jdoIsNew()
	{
		if (jdoStateManager == null)
			return false;
		else
			return jdoStateManager.isNew(this);
	}

	public final boolean jdoIsDirty()
	{
		if (jdoStateManager == null)
			return false;
		else
			return jdoStateManager.isDirty(this);
	}

	public final boolean jdoIsDeleted()
	{
		if (jdoStateManager == null)
			return false;
		else
			return jdoStateManager.isDeleted(this);
	}

	/**
	 * Does nothing without a StateManager; otherwise fieldName goes to the StateManager as given.
	 */
	public final void jdoMakeDirty(String fieldName)
	{
		if (jdoStateManager == null)
			return;
		else
		{
			jdoStateManager.makeDirty(this,  fieldName);
			return;
		}
	}

	/**
	 * Returns null for a detached object, as the two object-id getters below also do.
	 */
	public final PersistenceManager jdoGetPersistenceManager()
	{
		if (jdoStateManager == null)
			return null;
		else
			return jdoStateManager.getPersistenceManager(this);
	}

	public final Object jdoGetObjectId()
	{
		if (jdoStateManager == null)
			return null;
		else
			return jdoStateManager.getObjectId(this);
	}

	public final Object jdoGetTransactionalObjectId()
	{
		if (jdoStateManager == null)
			return null;
		else
			return jdoStateManager.getTransactionalObjectId(this);
	}

	/**
	 * Takes the flag byte the StateManager hands back; that value decides whether the field
	 * accessors below read and write directly.
	 */
	public final void jdoReplaceFlags()
	{
		if (jdoStateManager == null)
			return;
		else
		{
			jdoFlags = jdoStateManager.replacingFlags(this);
			return;
		}
	}

	/**
	 * Each index is handled in order by jdoReplaceField, so an index outside the five managed
	 * positions throws JDOFatalInternalException partway through, after earlier indexes have
	 * already been replaced.
	 */
	public final void jdoReplaceFields(int args[])
	{
		for (int i = 0; i < args.length; i++)
			jdoReplaceField(args[i]);
	}

	public final void jdoProvideFields(int args[])
	{
		for (int i = 0; i < args.length; i++)
			jdoProvideField(args[i]);

	}

	/**
	 * other must be a Pschyrembel or the cast throws ClassCastException; values are read straight
	 * from other's fields, not through its StateManager.
	 */
	public final void jdoCopyFields(Object other, int args[])
	{
		for (int i = 0; i < args.length; i++)
			jdoCopyField((Pschyrembel)other, args[i]);
	}

	/**
	 * Reads the field directly when jdoFlags is zero or less, or when no StateManager is attached.
	 * Otherwise the position is 0 plus the inherited count, and the StateManager is asked only if
	 * it reports the field as not loaded; it is passed the current value. The other four getters
	 * follow this pattern with positions 1 to 4.
	 */
	private static final String jdoGetschlagwort(com.id.shared.app.persist.book.Pschyrembel x)
	{
		if (x.jdoFlags <= 0 || x.jdoStateManager == null)
		{
			return x.schlagwort;
		} else
		{
			int index = 0 + jdoInheritedFieldCount;
			if (x.jdoStateManager.isLoaded(x, index))
				return x.schlagwort;
			return x.jdoStateManager.getStringField(x, index, x.schlagwort);
		}
	}

	/**
	 * Writes directly only when jdoFlags is exactly zero or no StateManager is attached. Otherwise
	 * it hands the old and new values to the StateManager and leaves the storing to it. The other
	 * setters use positions 1 to 4 the same way.
	 */
	private static final void jdoSetschlagwort(com.id.shared.app.persist.book.Pschyrembel x, String newValue)
	{
		if (x.jdoFlags == 0 || x.jdoStateManager == null)
			x.schlagwort = newValue;
		else
			x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 0, x.schlagwort, newValue);
	}

	private static final String jdoGetwingert1(com.id.shared.app.persist.book.Pschyrembel x)
	{
		if (x.jdoFlags <= 0 || x.jdoStateManager == null)
		{
			return x.wingert1;
		} else
		{
			int index = 1 + jdoInheritedFieldCount;
			if (x.jdoStateManager.isLoaded(x, index))
				return x.wingert1;
			return x.jdoStateManager.getStringField(x, index, x.wingert1);
		}
	}

	private static final void jdoSetwingert1(com.id.shared.app.persist.book.Pschyrembel x, String newValue)
	{
		if (x.jdoFlags == 0 || x.jdoStateManager == null)
			x.wingert1 = newValue;
		else
			x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 1, x.wingert1, newValue);
	}

	private static final String jdoGetwingert2(com.id.shared.app.persist.book.Pschyrembel x)
	{
		if (x.jdoFlags <= 0 || x.jdoStateManager == null)
		{
			return x.wingert2;
		} else
		{
			int index = 2 + jdoInheritedFieldCount;
			if (x.jdoStateManager.isLoaded(x, index))
				return x.wingert2;
			return x.jdoStateManager.getStringField(x, index, x.wingert2);
		}
	}

	private static final void jdoSetwingert2(com.id.shared.app.persist.book.Pschyrembel x, String newValue)
	{
		if (x.jdoFlags == 0 || x.jdoStateManager == null)
			x.wingert2 = newValue;
		else
			x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 2, x.wingert2, newValue);
	}

	private static final String jdoGetwingert3(com.id.shared.app.persist.book.Pschyrembel x)
	{
		if (x.jdoFlags <= 0 || x.jdoStateManager == null)
		{
			return x.wingert3;
		} else
		{
			int index = 3 + jdoInheritedFieldCount;
			if (x.jdoStateManager.isLoaded(x, index))
				return x.wingert3;
			return x.jdoStateManager.getStringField(x, index, x.wingert3);
		}
	}

	private static final void jdoSetwingert3(com.id.shared.app.persist.book.Pschyrembel x, String newValue)
	{
		if (x.jdoFlags == 0 || x.jdoStateManager == null)
			x.wingert3 = newValue;
		else
			x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 3, x.wingert3, newValue);
	}

	private static final String jdoGetwingertold(com.id.shared.app.persist.book.Pschyrembel x)
	{
		if (x.jdoFlags <= 0 || x.jdoStateManager == null)
		{
			return x.wingertold;
		} else
		{
			int index = 4 + jdoInheritedFieldCount;
			if (x.jdoStateManager.isLoaded(x, index))
				return x.wingertold;
			return x.jdoStateManager.getStringField(x, index, x.wingertold);
		}
	}

	private static final void jdoSetwingertold(com.id.shared.app.persist.book.Pschyrembel x, String newValue)
	{
		if (x.jdoFlags == 0 || x.jdoStateManager == null)
			x.wingertold = newValue;
		else
			x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 4, x.wingertold, newValue);
	}

	/**
	 * Synchronized so that two threads cannot swap the manager at once. An attached manager
	 * chooses its own successor through replacingStateManager. A first attachment is checked by
	 * checkAuthorizedStateManager, which can throw SecurityException before the field changes.
	 */
	public final synchronized void jdoReplaceStateManager(StateManager sm)
		throws SecurityException
	{
		if (jdoStateManager != null)
		{
			jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
		}
		else
		{
			javax.jdo.spi.JDOImplHelper.checkAuthorizedStateManager(sm);
			jdoStateManager = sm;
		}
	}

	/**
	 * Index is absolute; subtracting jdoInheritedFieldCount maps it to 0 for schlagwort through 4
	 * for wingertold, the order used in jdoFieldNames. Any other index throws
	 * JDOFatalInternalException. A StateManager must be attached, since it is used without a null
	 * check.
	 */
	public void jdoReplaceField(int index)
	{
		switch (index - jdoInheritedFieldCount)
		{
		case 0: 
			schlagwort = jdoStateManager.replacingStringField(this,  index);
			break;

		case 1: 
			wingert1 = jdoStateManager.replacingStringField(this,  index);
			break;

		case 2: 
			wingert2 = jdoStateManager.replacingStringField(this,  index);
			break;

		case 3: 
			wingert3 = jdoStateManager.replacingStringField(this,  index);
			break;

		case 4: 
			wingertold = jdoStateManager.replacingStringField(this,  index);
			break;

		default:
			throw new JDOFatalInternalException("Illegal Field");
		}
	}

	/**
	 * Passes the chosen field's current value to the StateManager; it uses the same positions,
	 * error case and attached-manager requirement as jdoReplaceField.
	 */
	public void jdoProvideField(int index)
	{
		switch (index - jdoInheritedFieldCount)
		{
		case 0: 
			jdoStateManager.providedStringField(this,  index,  schlagwort);
			break;

		case 1: 
			jdoStateManager.providedStringField(this,  index,  wingert1);
			break;

		case 2: 
			jdoStateManager.providedStringField(this,  index,  wingert2);
			break;

		case 3: 
			jdoStateManager.providedStringField(this,  index,  wingert3);
			break;

		case 4: 
			jdoStateManager.providedStringField(this,  index,  wingertold);
			break;

		default:
			throw new JDOFatalInternalException("Illegal Field");
		}
	}

	/**
	 * Copies one field's value by reference from other, using the same position mapping as
	 * jdoReplaceField.
	 */
	protected void jdoCopyField(Pschyrembel other, int index)
	{
		switch (index - jdoInheritedFieldCount)
		{
		case 0: 
			schlagwort = other.schlagwort;
			break;

		case 1: 
			wingert1 = other.wingert1;
			break;

		case 2: 
			wingert2 = other.wingert2;
			break;

		case 3: 
			wingert3 = other.wingert3;
			break;

		case 4: 
			wingertold = other.wingertold;
			break;

		default:
			throw new JDOFatalInternalException("Illegal Field");
		}
	}

	/**
	 * Gives an attached StateManager a chance to prepare the object before serialization; does
	 * nothing when detached.
	 */
	protected final void jdoPreSerialize()
	{
		if (jdoStateManager == null)
		{
			return;
		} else
		{
			jdoStateManager.preSerialize(this);
			return;
		}
	}

	/**
	 * Any failure from Class.forName, including the checked ClassNotFoundException, is rethrown
	 * unchanged through rethrow rather than wrapped.
	 */
	private static Class jdoClass(String fullClassName)
	{
		try
		{
			return Class.forName(fullClassName);
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	private Object jdoSuperClone()
	{
		try
		{
			Object jdoCloned = super.clone();
			((Pschyrembel)jdoCloned).jdoFlags = 0;
			((Pschyrembel)jdoCloned).jdoStateManager = null;
			return jdoCloned;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Five own fields plus the inherited count, giving 5 here, which matches the five cases in
	 * each switch.
	 */
	protected static int jdoGetManagedFieldCount()
	{
		return 5 + jdoInheritedFieldCount;
	}

	/**
	 * Builds an instance with all fields null, then sets jdoFlags to 1 and attaches sm without the
	 * check in jdoReplaceStateManager. Because the flags are now nonzero, the accessors route
	 * through sm. The oid argument is ignored.
	 */
	public javax.jdo.spi.PersistenceCapable jdoNewInstance(StateManager sm, Object oid)
	{
		Pschyrembel result = new Pschyrembel();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		return result;
	}

	public javax.jdo.spi.PersistenceCapable jdoNewInstance(StateManager sm)
	{
		Pschyrembel result = new Pschyrembel();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		return result;
	}

	/**
	 * No object-id class is used, so both id factories return null and the four key-copy methods
	 * below do nothing.
	 */
	public Object jdoNewObjectIdInstance()
	{
		return null;
	}

	public Object jdoNewObjectIdInstance(String key)
	{
		return null;
	}

	public void jdoCopyKeyFieldsToObjectId(javax.jdo.spi.PersistenceCapable. ObjectIdFieldSupplier fm, Object oid)
	{
	}

	public void jdoCopyKeyFieldsToObjectId(Object oid)
	{
	}

	public void jdoCopyKeyFieldsFromObjectId(
			javax.jdo.spi.PersistenceCapable. ObjectIdFieldConsumer fm, Object oid)
	{
	}

	public void jdoCopyKeyFieldsFromObjectId(Object oid)
	{
	}

	// Throws the given throwable without declaring it as checked.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	public static final long _pt_enhancerVersion = 864691137058766849L;
	/**
	 * Both fields are transient, so a deserialized copy starts with no StateManager and flags of
	 * 0, and its accessors use its fields directly.
	 */
	protected transient StateManager jdoStateManager;
	protected transient byte jdoFlags;
	/**
	 * Set to 0 in the static block below and added to every field position;
	 * jdoPersistenceCapableSuperclass is null to match.
	 */
	private static final int jdoInheritedFieldCount;
	private static final String jdoFieldNames[];

	static
	{
		 jdoInheritedFieldCount = 0;
		 jdoFieldNames = (new String[] {
			"schlagwort", "wingert1", "wingert2", "wingert3", "wingertold"
		});
	}

	private static final Class jdoFieldTypes[];
	private static final byte jdoFieldFlags[];
	private static final Class jdoPersistenceCapableSuperclass = null;
	private static Class stringClass;
	private static Class pschyrembelClass;
    public static final long _pt_persistentClassUID = 8472649348990696869L;

    /**
     * Runs at class load after the block above, which must come first because jdoFieldNames is
     * passed to registerClass here. stringClass is looked up once and then reused, since the later
     * null checks find it already set. The names, types and flags arrays must keep the field order
     * of the switch methods. registerClass also receives an instance built by the no-argument
     * constructor.
     */
    static
	{
		 Class type0;
		type0 = stringClass;
		if (type0 == null) {
			type0 = stringClass = jdoClass("java.lang.String");
		}
		Class type1;
		type1 = stringClass;
		if (type1 == null) {
			type1 = stringClass = jdoClass("java.lang.String");
		}
		Class type2;
		type2 = stringClass;
		if (type2 == null) {
			type2 = stringClass = jdoClass("java.lang.String");
		}
		Class type3;
		type3 = stringClass;
		if (type3 == null) {
			type3 = stringClass = jdoClass("java.lang.String");
		}
		Class type4;
		type4 = stringClass;
		if (type4 == null) {
			type4 = stringClass = jdoClass("java.lang.String");
		}
		 jdoFieldTypes = (new Class[] {
			type0, type1, type2, type3, type4
		});
		 
		
		jdoFieldFlags = (new byte[] {
			5, 5, 5, 5, 5
		});
		Class registeredClass = pschyrembelClass;
		if (registeredClass == null) {
			registeredClass = pschyrembelClass = jdoClass("com.id.shared.app.persist.book.Pschyrembel");
		}
		JDOImplHelper.registerClass(registeredClass, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass,
				new Pschyrembel());
	}
}
