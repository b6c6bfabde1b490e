/*
 * Carries one implicit conversion of an object: the destination object, a map of source fields, a
 * map of conversion failures, and a success flag. The flag starts false and changes only through
 * setConversionSucceeded. The source is a PersistenceManager, either passed in or looked up from
 * the object.
 */
package com.midaza.jdo.event;

import java.util.EventObject;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

/** This class represents event for notification of
 *  implicit database object conversions.
 */
public class ConversionEvent
    extends EventObject
{
    private Object     obj;
    private Map        dbMembers;
    private boolean    conversionSucceeded;
    private Map        convFailures;

    public ConversionEvent(PersistenceManager source,
                           Object             obj,
                           Map                dbFields,
                           Map                convFailures)
    {
        super(source);
        this.obj = obj;
        dbMembers = dbFields;
        this.convFailures = convFailures;
        this.conversionSucceeded = false;
    }

    public ConversionEvent(Object obj, Map dbFields, Map convFailures)
    {
        // JDOHelper.getPersistenceManager returns null for an object with no manager, and
        // EventObject rejects a null source with IllegalArgumentException, so obj must be managed
        // when this constructor is used.
        this(JDOHelper.getPersistenceManager(obj),
             obj,
             dbFields,
             convFailures);
    }

    public boolean getConversionSucceeded()
    {
        return conversionSucceeded;
    }

    public Object getDestinationObject()
    {
        return obj;
    }

    /** Returns the map of implicit conversion failures given
     *  when this event was created.
     */
    public Map getImplicitConversionFailures()
    {
        return convFailures;
    }

    public Map getSourceFields()
    {
        return dbMembers;
    }

    public void setConversionSucceeded(boolean success)
    {
        this.conversionSucceeded = success;
    }

    public String toString()
    {
        String          des   = "converted: ";
        // Throws NullPointerException when obj is null.
        return des + obj.toString();
    }
}
