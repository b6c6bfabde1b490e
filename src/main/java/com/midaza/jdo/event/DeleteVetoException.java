package com.midaza.jdo.event;

/**
 * A persistent object listener throws it to veto a delete.
 */
public class DeleteVetoException
    extends RuntimeException
{
    public DeleteVetoException(String message)
    {
        super(message);
    }
}
