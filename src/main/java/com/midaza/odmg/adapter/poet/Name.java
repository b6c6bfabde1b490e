/*
 * Persistent record pairing a name string with an arbitrary referenced object. It registers with
 * the JDO helper when the class loads, so a state manager can read and write its two fields by
 * index. The getters call preRead before returning a field. The state manager moves values through
 * jdoReplaceField and jdoProvideField, which use index 0 for name and 1 for ref, matching the
 * order of jdoFieldNames.
 */
package com.midaza.odmg.adapter.poet;

import com.midaza.rt.db.PersistentObject;

public class Name extends PersistentObject {
	/**
	 * Set to 0 in the static block because the superclass contributes no managed fields, so
	 * absolute and local field indexes coincide.
	 */
	private static final int jdoInheritedFieldCount;
	private java.lang.Object ref;
	private java.lang.String name;

	public java.lang.Object getRef() {
		preRead();
		return ref;
	}

	public java.lang.String getName() {
		preRead();
		return name;
	}

	private static final java.lang.String[] jdoFieldNames = {
		"name", "ref"};
	private static final java.lang.Class[] jdoFieldTypes = {
		java.lang.String.class, java.lang.Object.class}
	;
	private static final byte[] jdoFieldFlags = {
		5, 5}
	;
	private static final java.lang.Class jdoPersistenceCapableSuperclass = com.midaza.rt.db.PersistentObject.class;
	static {
		jdoInheritedFieldCount = 0;

		// The prototype instance registered here is built with a null state manager.
		javax.jdo.spi.JDOImplHelper.registerClass(
			Name.class,
			jdoFieldNames,
			jdoFieldTypes,
			jdoFieldFlags,
			jdoPersistenceCapableSuperclass,
			new Name((javax.jdo.spi.StateManager) null));
	}

	public Name() {
	}

	public Name(javax.jdo.spi.StateManager sm) {
		super(sm);
	}

	public Name(java.lang.Object ref, java.lang.String name) {
		super();

		this.ref = ref;

		this.name = name;
	}

	@Override
	public void jdoReplaceField(int index) {
		// Subtracting the inherited count maps an absolute index to a local one; for example,
		// index 1 gives 1 - 0 = 1 and selects ref, while any index other than 0 or 1 throws.
		switch (index - jdoInheritedFieldCount) {
			case 0:
				name = jdoStateManager.replacingStringField(this, index);
				break;
			case 1:
				ref = jdoStateManager.replacingObjectField(this, index);
				break;
			default:
				throw ((com.midaza.rt.db.LocalStateManager) jdoStateManager).bindingSupport().internal("Illegal Field", null).Throw();
		}
	}

	@Override
	public void jdoProvideField(int index) {
		switch (index - jdoInheritedFieldCount) {
			case 0:
				jdoStateManager.providedStringField(this, index, name);
				break;
			case 1:
				jdoStateManager.providedObjectField(this, index, ref);
				break;
			default:
				throw ((com.midaza.rt.db.LocalStateManager) jdoStateManager).bindingSupport().internal("Illegal Field", null).Throw();
		}
	}

	protected void jdoCopyField(Name org, int index) {
		switch (index - jdoInheritedFieldCount) {
			case 0:
				this.name = org.name;
				break;
			case 1:
				this.ref = org.ref;
				break;
			default:
				throw ((com.midaza.rt.db.LocalStateManager) jdoStateManager).bindingSupport().internal("Illegal Field", null).Throw();
		}
	}

	protected static int jdoGetManagedFieldCount() {
		// With two names and no inherited fields, this yields 2.
		return jdoFieldNames.length + jdoInheritedFieldCount;
	}

	@Override
	public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager sm) {
		Name result = new Name(sm);
		result.jdoFlags = 1;
		return result;
	}

	@Override
	public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager sm, Object oid) {
		return null;
	}
}
