/*
 * Keeps a per-name integer counter as a JDO persistence-capable object: getNextIndex returns the
 * current count and stores count plus one, so a fresh instance yields 0, 1, 2 on successive calls.
 * Every read and write of the two fields goes through static accessors. These use the fields
 * directly when jdoFlags allow it or no state manager is attached, and otherwise defer to the
 * StateManager. The state manager reaches the fields by absolute number through the replace,
 * provide and copy methods, and field metadata plus a prototype instance are registered with
 * JDOImplHelper once at class load.
 */
package com.id.shared.app.persist;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class AutoIndex implements PersistenceCapable
{
	/**
	 * Managed field number 0 (jdoInheritedFieldCount + 0); its position must match jdoFieldNames,
	 * jdoFieldTypes and the switch cases below.
	 */
	private String clazzname;
	/**
	 * Managed field number 1; an int starts at 0, so the first index handed out is 0.
	 */
	private int count;

	// -- constructor
	public AutoIndex()
	{
	}
	public AutoIndex(String cls)
	{
		// Uses the mediated setter; a newly constructed object has jdoFlags 0, so this simply
		// assigns the field.
		jdoSetclazzname(this, cls);
	}
	
	// -- other methods
	public int getNextIndex()
	{
		// The value is read before incrementing: with count 4 the caller gets 4 and the stored
		// count becomes 5, passed through the state manager when one mediates writes.
		int idx = jdoGetcount(this);
		jdoSetcount(this, idx + 1);
		return idx;
	}
	
	// -- property accessors
	public int getCount()
	{
		return jdoGetcount(this);
	}
	
	public void setCount(int count)
	{
		jdoSetcount(this, count);
	}
	
	public String getName()
	{
		return jdoGetclazzname(this);
	}
	
	public void setName(String clazz)
	{
		jdoSetclazzname(this, clazz);
	}
	
	public String toString()
	{
		return jdoGetclazzname(this) + " = " + jdoGetcount(this);
	}
	
	// -- methods added by enhancer
	public static final long serialVersionUID = -6755686063807859023L;
	/**
	 * Set through jdoReplaceStateManager or jdoNewInstance; while it is null every jdoIs* query
	 * returns false and the other state queries return null.
	 */
	protected transient StateManager jdoStateManager;
	/**
	 * Access mode read by the accessors: values of 0 or below let reads skip the state manager,
	 * and exactly 0 lets writes skip it.
	 */
	protected transient byte jdoFlags;
	public static final long _pt_enhancerVersion = 864691137058766849L;
	public static final long _pt_persistentClassUID = -5803545505285498652L;

	public final boolean jdoIsPersistent() {
		if (jdoStateManager == null)
			return false;
		return jdoStateManager.isPersistent(this);
	}

	public final boolean jdoIsTransactional() {
		if (jdoStateManager == null)
			return false;
		return jdoStateManager.isTransactional(this);
	}

	public final boolean jdoIsNew() {
		if (jdoStateManager == null)
			return false;
		return jdoStateManager.isNew(this);
	}

	public final boolean jdoIsDirty() {
		if (jdoStateManager == null)
			return false;
		return jdoStateManager.isDirty(this);
	}

	public final boolean jdoIsDeleted() {
		if (jdoStateManager == null)
			return false;
		return jdoStateManager.isDeleted(this);
	}

	public final void jdoMakeDirty(String fieldName) {
		if (jdoStateManager == null)
			return;
		jdoStateManager.makeDirty(this, fieldName);
	}

	public final PersistenceManager jdoGetPersistenceManager() {
		if (jdoStateManager == null)
			return null;
		return jdoStateManager.getPersistenceManager(this);
	}

	public final Object jdoGetObjectId() {
		if (jdoStateManager == null)
			return null;
		return jdoStateManager.getObjectId(this);
	}

	public final Object jdoGetTransactionalObjectId() {
		if (jdoStateManager == null)
			return null;
		return jdoStateManager.getTransactionalObjectId(this);
	}

	public final void jdoReplaceFlags() {
		if (jdoStateManager == null)
			return;
		else
			jdoFlags = jdoStateManager.replacingFlags(this);
	}

	/**
	 * Each number is handed to jdoReplaceField, so an unknown number throws partway through and
	 * the fields already replaced stay replaced.
	 */
	public final void jdoReplaceFields(int[] fieldNumbers) {
		for (int i = 0; i < fieldNumbers.length; i++)
			jdoReplaceField(fieldNumbers[i]);
	}

	public final void jdoProvideFields(int[] fieldNumbers) {
		for (int i = 0; i < fieldNumbers.length; i++)
			jdoProvideField(fieldNumbers[i]);
	}

	public final void jdoCopyFields(Object other, int[] fieldNumbers) {
		for (int i = 0; i < fieldNumbers.length; i++)
			jdoCopyField((AutoIndex) other, fieldNumbers[i]);
	}

	private static final String jdoGetclazzname(AutoIndex ac) {
		// Flags of 0 or below mean the field counts as readable, so it is returned directly.
		if (ac.jdoFlags <= 0)
			return ac.clazzname;
		StateManager jdoStateManager = ac.jdoStateManager;
		if (jdoStateManager == null)
			return ac.clazzname;
		// A field already loaded is read directly; otherwise the state manager fetches it, given
		// the current value as the default.
		if (jdoStateManager.isLoaded(ac, jdoInheritedFieldCount + 0))
			return ac.clazzname;
		return jdoStateManager.getStringField(ac, jdoInheritedFieldCount + 0,
				ac.clazzname);
	}

	private static final void jdoSetclazzname(AutoIndex ac, String s) {
		// Only flags exactly 0 bypass the state manager; a negative flag still sends writes
		// through it so the change can be tracked.
		if (ac.jdoFlags == 0) {
			ac.clazzname = s;
			return;
		}
		StateManager jdoStateManager = ac.jdoStateManager;
		if (jdoStateManager == null) {
			ac.clazzname = s;
			return;
		}
		// The state manager receives both the old and the new value and decides how the field is
		// updated.
		jdoStateManager.setStringField(ac, jdoInheritedFieldCount + 0,
				ac.clazzname, s);
	}

	private static final int jdoGetcount(AutoIndex ac) {
		if (ac.jdoFlags <= 0)
			return ac.count;
		StateManager jdoStateManager = ac.jdoStateManager;
		if (jdoStateManager == null)
			return ac.count;
		if (jdoStateManager.isLoaded(ac, jdoInheritedFieldCount + 1))
			return ac.count;
		return jdoStateManager.getIntField(ac, jdoInheritedFieldCount + 1,
				ac.count);
	}

	private static final void jdoSetcount(AutoIndex ac, int i) {
		if (ac.jdoFlags == 0) {
			ac.count = i;
			return;
		}
		StateManager jdoStateManager = ac.jdoStateManager;
		if (jdoStateManager == null) {
			ac.count = i;
			return;
		}
		jdoStateManager.setIntField(ac, jdoInheritedFieldCount + 1, ac.count, i);
	}

	public final synchronized void jdoReplaceStateManager(StateManager sm)
			throws SecurityException {
		// An attached manager decides whether sm may take over and returns the manager to keep.
		if (jdoStateManager != null) {
			jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
			return;
		}
		// A first attachment must pass the authorization check; if it is refused,
		// SecurityException is thrown before the field is assigned.
		JDOImplHelper.checkAuthorizedStateManager(sm);
		jdoStateManager = sm;
	}

	// -- unimplemented methods
	public Object jdoNewObjectIdInstance() {
		// No object-id class is declared, so the id methods return null or leave oid untouched.
		return null;
	}

	public Object jdoNewObjectIdInstance(String oid) {
		return null;
	}

	public void jdoCopyKeyFieldsFromObjectId(
			PersistenceCapable.ObjectIdFieldConsumer fc, Object oid) {
	}

	public void jdoCopyKeyFieldsFromObjectId(Object oid) {
	}

	public void jdoCopyKeyFieldsToObjectId(
			PersistenceCapable.ObjectIdFieldSupplier fs, Object oid) {
	}

	public void jdoCopyKeyFieldsToObjectId(Object oid) {
	}

	public void jdoReplaceField(int index) {
		// Field numbers are absolute, so the inherited count is subtracted: index 1 minus 0
		// selects count, and any number other than 0 or 1 throws JDOFatalInternalException.
		switch (index - jdoInheritedFieldCount) {
		case 0:
			clazzname = jdoStateManager.replacingStringField(this, index);
			return;
		case 1:
			count = jdoStateManager.replacingIntField(this, index);
			return;
		default:
			throw new JDOFatalInternalException("Illegal Field");
		}
	}

	public void jdoProvideField(int index) {
		switch (index - jdoInheritedFieldCount) {
		case 0:
			jdoStateManager.providedStringField(this, index, clazzname);
			return;
		case 1:
			jdoStateManager.providedIntField(this, index, count);
			return;
		default:
			throw new JDOFatalInternalException("Illegal Field");
		}
	}

	protected void jdoCopyField(AutoIndex other, int index) {
		switch (index - jdoInheritedFieldCount) {
		case 0:
			clazzname = other.clazzname;
			return;
		case 1:
			count = other.count;
			return;
		default:
			throw new JDOFatalInternalException("Illegal Field");
		}
	}

	protected final void jdoPreSerialize() {
		if (jdoStateManager == null)
			return;
		jdoStateManager.preSerialize(this);
	}

	private static final int jdoInheritedFieldCount = 0;

	private static final String[] jdoFieldNames = { "clazzname", "count", };
	private static final Class[] jdoFieldTypes;
	private static Class stringClass;
	static {
		// Types follow the order of jdoFieldNames: String for clazzname, primitive int for count.
		jdoFieldTypes = new Class[2];
		
		if (stringClass == null)
			stringClass = classForName("java.lang.String");
		jdoFieldTypes[0] = stringClass;
		
		jdoFieldTypes[1] = Integer.TYPE;
	};

	private static final byte[] jdoFieldFlags = { 5, 5 };
	private static final Class jdoPersistenceCapableSuperclass;
	static {
		jdoPersistenceCapableSuperclass = null;
	}
	private static Class autoIndexClass;

	static {
		// Static initializers run in text order, and this block follows the name, type and flag
		// arrays, so they are filled before registration reads them.
		if (autoIndexClass == null)
			autoIndexClass = classForName("com.id.shared.app.persist.AutoIndex");
		JDOImplHelper.registerClass(autoIndexClass, jdoFieldNames,
				jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass,
				new AutoIndex());
	}

	/**
	 * A failed lookup is rethrown unchanged through sneakyThrow instead of being wrapped.
	 */
	private static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	private Object jdoSuperClone() {
		try {
			AutoIndex autoIndex = (AutoIndex) super.clone();
			// When the copy is made, its flags and manager are cleared, so its accessors use the
			// fields directly.
			autoIndex.jdoFlags = 0;
			autoIndex.jdoStateManager = null;
			return autoIndex;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	protected static int jdoGetManagedFieldCount() {
		return 2 + jdoInheritedFieldCount;
	}

	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
		AutoIndex ac = new AutoIndex();
		// Flags of 1 make the accessors consult sm for both reads and writes until the state
		// manager replaces the flags.
		ac.jdoFlags = 1;
		ac.jdoStateManager = sm;
		return ac;
	}

	public PersistenceCapable jdoNewInstance(StateManager sm) {
		AutoIndex ac = new AutoIndex();
		ac.jdoFlags = 1;
		ac.jdoStateManager = sm;
		return ac;
	}

	/**
	 * The cast to the inferred type T lets any Throwable escape without a throws clause; the
	 * RuntimeException return type only lets callers write throw sneakyThrow(t).
	 */
	@SuppressWarnings("unused")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable t) throws T {
		throw (T) t;
	}

}
