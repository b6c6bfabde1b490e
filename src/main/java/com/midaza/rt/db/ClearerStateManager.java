/*
 * Makes every field of a persistence-capable instance read back as the Java default when the
 * instance asks to replace it: false, the null character, zero or null. A JDO jdoReplaceFields
 * call routed through this state manager therefore clears those fields, while other calls keep the
 * inherited behaviour.
 */
package com.midaza.rt.db;

import javax.jdo.spi.PersistenceCapable;

public class ClearerStateManager extends DelegatingStateManager {
	public boolean replacingBooleanField(PersistenceCapable pc, int fieldNumber) {
		return false;
	}
	
	public char replacingCharField(PersistenceCapable pc, int fieldNumber) {
		return '\0';
	}
	
	public byte replacingByteField(PersistenceCapable pc, int fieldNumber) {
		return 0;
	}
	
	public short replacingShortField(PersistenceCapable pc, int fieldNumber) {
		return 0;
	}
	
	public int replacingIntField(PersistenceCapable pc, int fieldNumber) {
		return 0;
	}
	
	public long replacingLongField(PersistenceCapable pc, int fieldNumber) {
		return 0;
	}
	
	public float replacingFloatField(PersistenceCapable pc, int fieldNumber) {
		return 0;
	}
	
	public double replacingDoubleField(PersistenceCapable pc, int fieldNumber) {
		return 0;
	}
	
	public String replacingStringField(PersistenceCapable pc, int fieldNumber) {
		return null;
	}
	
	/**
	 * Object references, including collections, become null rather than empty.
	 */
	public Object replacingObjectField(PersistenceCapable pc, int fieldNumber) {
		return null;
	}
}
