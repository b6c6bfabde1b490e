/*
 * Writes a single value into a single field of a managed instance through the JDO replace
 * protocol. Each replace overload stores the value in the slot for its type and calls update.
 * update installs this manager on the instance and calls jdoReplaceField, so the instance asks
 * back through the matching replacingXXX method, which returns the stored slot. The finally block
 * then reinstalls the delegee. One field is replaced per call, and all calls share the per-type
 * slots.
 */
package com.midaza.rt.db;

import javax.jdo.spi.PersistenceCapable;

class FieldUpdateStateManager extends DelegatingStateManager {

	// holds the value to be handed to the instance through the replacingXXX methods
	// while a single field is replaced

	private boolean booleanValue;
	/**
	 * Only the slot written by the overload just called holds meaningful data during update, and
	 * primitive slots keep their last value afterwards.
	 */
	private byte byteValue;
	private short shortValue;
	private int intValue;
	private long longValue;
	private float floatValue;
	private double doubleValue;
	private char charValue;
	private Object objectValue;
	private String stringValue;

	FieldUpdateStateManager(LocalStateManager sm) {
		setDelegee(sm);
	}

	/**
	 * sm is read before the swap so that the finally block can put it back on the instance. The
	 * finally block also sets the delegee back to that same object, even when jdoReplaceField
	 * throws.
	 */
	private void update(PersistenceCapable pc, int fieldNo) {
		ExtendedStateManager sm = getDelegee();
		try {
			pc.jdoReplaceStateManager(this);
			// The instance calls the replacingXXX method for its field's declared type. If the
			// overload used does not match that type, the field receives another slot's value,
			// which may be stale.
			pc.jdoReplaceField(fieldNo);
		} finally {
			pc.jdoReplaceStateManager(sm);
			setDelegee(sm);
		}

	}

	public void replace(char val, PersistenceCapable pc, int fieldNo) {
		charValue = val;
		update(pc, fieldNo);
	}

	public void replace(byte val, PersistenceCapable pc, int fieldNo) {
		byteValue = val;
		update(pc, fieldNo);
	}

	public void replace(boolean val, PersistenceCapable pc, int fieldNo) {
		booleanValue = val;
		update(pc, fieldNo);
	}

	public void replace(short val, PersistenceCapable pc, int fieldNo) {
		shortValue = val;
		update(pc, fieldNo);
	}

	public void replace(int val, PersistenceCapable pc, int fieldNo) {
		intValue = val;
		update(pc, fieldNo);
	}

	public void replace(long val, PersistenceCapable pc, int fieldNo) {
		longValue = val;
		update(pc, fieldNo);
	}

	public void replace(float val, PersistenceCapable pc, int fieldNo) {
		floatValue = val;
		update(pc, fieldNo);
	}

	public void replace(double val, PersistenceCapable pc, int fieldNo) {
		doubleValue = val;
		update(pc, fieldNo);
	}

	public void replace(Object val, PersistenceCapable pc, int fieldNo) {
		// the reference is released after the update
		objectValue = val;
		update(pc, fieldNo);
		// Cleared after the update so that this manager does not keep the object alive; the String
		// overload does the same.
		objectValue = null;
	}

	public void replace(String val, PersistenceCapable pc, int fieldNo) {
		// the reference is released after the update
		stringValue = val;
		update(pc, fieldNo);
		stringValue = null;
	}

	/**
	 * Returns the slot set by the last char replace. fieldNo is not consulted, and neither is it
	 * in any replacingXXX method here.
	 */
	public char replacingCharField(PersistenceCapable pc, int fieldNo) {
		return charValue;
	}

	public byte replacingByteField(PersistenceCapable pc, int fieldNo) {
		return byteValue;
	}

	public boolean replacingBooleanField(PersistenceCapable pc, int fieldNo) {
		return booleanValue;
	}

	public short replacingShortField(PersistenceCapable pc, int fieldNo) {
		return shortValue;
	}

	public int replacingIntField(PersistenceCapable pc, int fieldNo) {
		return intValue;
	}

	public long replacingLongField(PersistenceCapable pc, int fieldNo) {
		return longValue;
	}

	public float replacingFloatField(PersistenceCapable pc, int fieldNo) {
		return floatValue;
	}

	public double replacingDoubleField(PersistenceCapable pc, int fieldNo) {
		return doubleValue;
	}

	public String replacingStringField(PersistenceCapable pc, int fieldNo) {
		return stringValue;
	}

	public Object replacingObjectField(PersistenceCapable pc, int fieldNo) {
		return objectValue;
	}

}
