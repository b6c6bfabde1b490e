package com.id.shared.app.persist;

/**
 * Exception thrown when a user wants to edit an object but does not have 
 * the permission to do so.
 * 
 * 
 */
public class CanNotEditException extends RuntimeException
{
    /** The object that the user attempted to edit. */
    private Object obj;
	
    /**
     * Constructor.
     * 
     * @param obj The object that the user attempted to edit.
     */
	public CanNotEditException(Object obj)
	{
		// The message is fixed. As an unchecked exception, callers need not declare it.
		super("The user does not have the permission to edit the object.");
		// The reference is stored as given, may be null, and getObject returns it unchanged.
		this.obj = obj;
	}
	
    /**
     * Return the object that the user tried to edit.
     * 
     * @return The object that the user tried to edit.
     */
	public Object getObject()
	{
		return this.obj;
	}
}
