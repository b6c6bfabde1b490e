package com.midaza.rt.db;

/**
 * Self-referencable object.
 * Extension of the Identifiable interface for
 * those types of objects that need to keep track of their own
 * class Id.
 * 
 */
 
public interface Referencable extends Identifiable {

	/**
	 * Class id held by the object itself, as set below.
	 */
	public int _pt_getClassId();


	public void _pt_setClassId(int cls);

}
