package com.midaza.jdo.event;

/**
 * A conversion listener throws it when it cannot convert an object.
 */
public class ConversionException
    extends RuntimeException
{
    public ConversionException(String message)
    {
        super(message);
    }
}
