package com.midaza.rt.metadata;

/**
 * An exception that occurred during a visitor run.
 * The <code>getNested()</code> call provides 
 * access to the nested exception that caused this 
 * <code>VisitorException</code> to be thrown
 */
public class VisitorException extends Exception
{
    private Exception myNested;
    
    public VisitorException(Exception nested)
    {
        // nested must not be null or this throws NullPointerException. Only its message is passed
        // up, so getCause() is null; the original is kept in myNested instead.
        super(nested.getMessage());
        myNested = nested;
    }

    /**
     * 
     * @return Exception - the exception 
     * that caused this visitor exception.
     */
    public Exception getNested()
    {
        return myNested;
    }

}
