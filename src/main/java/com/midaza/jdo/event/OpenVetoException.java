package com.midaza.jdo.event;

/**
 * A database listener throws it to veto an open or a create.
 */
public class OpenVetoException
    extends RuntimeException
{
    public OpenVetoException(String message)
    {
        super(message);
    }
}
