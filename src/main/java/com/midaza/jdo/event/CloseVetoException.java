package com.midaza.jdo.event;

/**
 * A database listener throws it to veto a close or a destroy.
 */
public class CloseVetoException
    extends RuntimeException
{
    public CloseVetoException(String message)
    {
        super(message);
    }
}
