/*
 * Hands conversion listeners an object whose stored fields no longer match its class. It also
 * carries the stored fields and the conversion failures, as the maps given at construction, which
 * the getters return unchanged, and a success flag that a listener sets.
 */
package com.midaza.odmg.event;

import com.midaza.odmg.Database;

import java.util.EventObject;
import java.util.Map;

/**
 * An object of a database was read with stored fields that no longer match its class.
 */
public class ConversionEvent extends EventObject {

    private Object obj;
    private Map dbFields;
    private Map convFailures;
    /**
     * False from construction until a listener calls setConversionSucceeded(true).
     */
    private boolean conversionSucceeded;

    public ConversionEvent(Database source, Object obj, Map dbFields, Map convFailures) {
        super(source);
        this.obj = obj;
        this.dbFields = dbFields;
        this.convFailures = convFailures;
    }

    public Object getDestinationObject() {
        return obj;
    }

    public Map getSourceFields() {
        return dbFields;
    }

    public Map getImplicitConversionFailures() {
        return convFailures;
    }

    public boolean getConversionSucceeded() {
        return conversionSucceeded;
    }

    public void setConversionSucceeded(boolean success) {
        conversionSucceeded = success;
    }
}
