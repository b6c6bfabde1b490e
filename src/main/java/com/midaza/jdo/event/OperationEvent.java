/*
 * Records one operation on a persisted object, using the object id as the event source together
 * with a type code; toString gives the type word followed by the id.
 */
package com.midaza.jdo.event;

import java.util.EventObject;

public class OperationEvent
    extends EventObject
{
    /**
     * The codes are distinct bits, but toString matches exact values, so a combined code such as
     * UPDATED | LOCKED (17) gets no type word and prints just the id.
     */
    public static final int    UPDATED  = 1;
    public static final int    DELETED  = 4;
    public static final int    INSERTED = 8;
    public static final int    LOCKED   = 16;
    public static final int    UNLOCKED = 32;

    private int        eventType;

    public OperationEvent(Object object, int eventType)
    {
        super(object);
        this.eventType = eventType;
    }

    public Object getObjectId()
    {
        return getSource();
    }

    public int getEventType()
    {
        return eventType;
    }

    public String toString()
    {
        String          des   = "";

        switch (getEventType())
        {
        case OperationEvent.UPDATED:
            des = "update ";
            break;
        case OperationEvent.DELETED:
            des = "delete ";
            break;
        case OperationEvent.INSERTED:
            des = "insert ";
            break;
        case OperationEvent.LOCKED:
            des = "lock ";
            break;
        case OperationEvent.UNLOCKED:
            des = "unlock ";
            break;
        }

        return des + getSource();
    }
}
