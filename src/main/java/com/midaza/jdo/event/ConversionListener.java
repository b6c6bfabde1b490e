package com.midaza.jdo.event;

import java.util.EventListener;

/**
 * Asked to convert an object whose stored fields no longer match its class. A listener that
 * converts it calls setConversionSucceeded(true) on the event.
 */
public interface ConversionListener
    extends EventListener
{
    public void converted(ConversionEvent e)
        throws ConversionException;
}
