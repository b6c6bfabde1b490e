/*
 * Bundles an array of OperationEvent objects under one source so a group of operations travels as
 * a single event; toString prints "{", then each member on its own tab-indented line, then "}".
 */
package com.midaza.jdo.event;

import java.util.EventObject;

public class CompoundOperationEvent
    extends EventObject
{
    private OperationEvent[] events;

    public CompoundOperationEvent(Object object,
                                  OperationEvent[] events)
    {
        super(object);
        // The array is kept by reference, so getEvents returns this same array and changes made
        // through it show up in toString.
        this.events = events;
    }

    public OperationEvent[] getEvents()
    {
        return events;
    }

    public String toString()
    {
        String     str
            = System.getProperty("line.separator");
        String     des = "{"+str;
        for (int i=0; i<events.length; i++)
            des += "\t"+events[i]+str;
        des += "}";
        return des;
    }
}
