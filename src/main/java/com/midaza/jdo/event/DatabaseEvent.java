/*
 * Describes one step of opening or closing a database, either before or after it, identified by a
 * connection URL and one of four type codes. It can be built from a PersistenceManagerFactory,
 * which supplies the URL, or from a bare URL.
 */
package com.midaza.jdo.event;

import java.util.EventObject;

import javax.jdo.PersistenceManagerFactory;

public class DatabaseEvent
    extends EventObject
{
    public final static int PRE_OPEN           = 0;
    public final static int POST_OPEN          = 1;
    public final static int PRE_CLOSE          = 2;
    public final static int POST_CLOSE         = 3;

    private int        eventType;
    private String     url;

    public DatabaseEvent(String url,
                         int eventType)
    {
        // EventObject needs a non-null source, so the factory class object is used here;
        // getPersistenceManagerFactory then returns null, because a Class is not a factory
        // instance.
        super(PersistenceManagerFactory.class);
        this.url = url;
        this.eventType = eventType;
    }

    public DatabaseEvent(PersistenceManagerFactory source,
                         int eventType)

    {
        super(source);
        url = source.getConnectionURL();
        this.eventType = eventType;
    }

    public String getURL()
    {
        return url;
    }

    public PersistenceManagerFactory getPersistenceManagerFactory()
    {
        Object          s   = getSource();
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
        case DatabaseEvent.PRE_OPEN:
            des = "before open ";
            break;
        case DatabaseEvent.POST_OPEN:
            des = "opened ";
            break;
        case DatabaseEvent.PRE_CLOSE:
            des = "before close ";
            break;
        case DatabaseEvent.POST_CLOSE:
            des = "closed ";
            break;
        }

        // A type outside 0 to 3 leaves the prefix empty, so only the URL is returned.
        return des + url;
    }
}
