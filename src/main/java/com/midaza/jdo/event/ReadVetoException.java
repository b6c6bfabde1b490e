package com.midaza.jdo.event;

/**
 * A persistent object listener throws it to veto a read.
 */
public class ReadVetoException
    extends RuntimeException
{
    public ReadVetoException(String message)
    {
        super(message);
    }
}
