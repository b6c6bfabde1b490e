package com.midaza.jdo.event;

/**
 * A persistent object listener throws it to veto a write.
 */
public class WriteVetoException
    extends RuntimeException
{
    public WriteVetoException(String message)
    {
        super(message);
    }
}
