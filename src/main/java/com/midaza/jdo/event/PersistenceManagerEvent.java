/*
 * Reports the creation or destruction of a PersistenceManager, either before or after it. The
 * owning PersistenceManagerFactory is the event source and the manager is held separately;
 * toString combines the phase, the manager and the factory's connection URL.
 */
package com.midaza.jdo.event;

import java.util.EventObject;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

public class PersistenceManagerEvent
    extends EventObject
{
    private PersistenceManager pm;

    /**
     * The codes 0 to 3 run PRE_CREATE, POST_CREATE, PRE_DESTROY, POST_DESTROY; toString matches
     * them exactly and leaves the prefix empty for any other value.
     */
    public final static int  PM_PRE_CREATE   = 0;
    public final static int  PM_POST_CREATE  = 1;

    public final static int  PM_PRE_DESTROY  = 2;
    public final static int  PM_POST_DESTROY = 3;

    private int        eventType;

    public PersistenceManagerEvent(PersistenceManagerFactory source,
                                   PersistenceManager pm,
                                   int eventType)
    {
        super(source);
        this.eventType = eventType;
        this.pm = pm;
    }

    public PersistenceManager getPersistenceManager()
    {
        return pm;
    }

    public PersistenceManagerFactory getPersistenceManagerFactory()
    {
        Object          s   = getSource();
        // The constructor accepts only a PersistenceManagerFactory source, and EventObject refuses
        // null, so this check returns the factory for every event built here.
        return s instanceof PersistenceManagerFactory
            ? (PersistenceManagerFactory)s
            : null;
    }

    public int getEventType()
    {
        return eventType;
    }

    public String toString()
    {
        String          des   = "";

        switch (eventType)
        {
        case PersistenceManagerEvent.PM_PRE_CREATE:
            des = "before opening ";
            break;
        case PersistenceManagerEvent.PM_POST_CREATE:
            des = "opened ";
            break;
        case PersistenceManagerEvent.PM_PRE_DESTROY:
            des = "before closing ";
            break;
        case PersistenceManagerEvent.PM_POST_DESTROY:
            des = "closed ";
            break;
        }

        // The cast holds for the same reason; a null pm prints as the word null.
        return des + "PersistenceManager: " + pm + " on PersistenceManagerFactory for " +
			((PersistenceManagerFactory)getSource()).getConnectionURL();
    }
}
