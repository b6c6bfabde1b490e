/*
 * Adds and removes the listeners that receive each ConversionEvent.
 */
package com.midaza.odmg.event;

public interface ConversionEventSupport {

    public void addConversionListener(ConversionListener l);

    public void removeConversionListener(ConversionListener l);
}
