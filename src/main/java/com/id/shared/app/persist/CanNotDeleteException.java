package com.id.shared.app.persist;

/**
 * Exception thrown when a user wants to delete an object but does not have
 * the permission to do so.
 *
 */
public class CanNotDeleteException extends RuntimeException
{
    /** The object that the user attempted to delete. */
    private Object obj;

    /**
     * Constructor.
     *
     * @param obj The object that the user attempted to delete.
     */
    public CanNotDeleteException(Object obj)
    {
        // The message is fixed. The object is kept so handlers can tell which one was refused.
        super("The user does not have the permission to delete the object.");
        // The reference is stored as given, may be null, and getObject returns that same
        // reference.
        this.obj = obj;
    }

    /**
     * Return the object that the user tried to delete.
     *
     * @return The object that the user tried to delete.
     */
    public Object getObject()
    {
        return this.obj;
    }
}
