package com.midaza.odmg.event;

import com.midaza.odmg.Database;

import java.util.EventObject;

/**
 * Open and close of a database. Before the open the source is the Database class and only
 * getURL names the database.
 */
public class DatabaseEvent extends EventObject {

    public final static int PRE_OPEN   = 0;
    public final static int POST_OPEN  = 1;
    public final static int PRE_CLOSE  = 2;
    public final static int POST_CLOSE = 3;

    private int eventType;
    private String url;

    /**
     * EventObject needs a non-null source, so the Database class object stands in;
     * getDatabase then returns null.
     */
    public DatabaseEvent(String url, int eventType) {
        super(Database.class);
        this.url = url;
        this.eventType = eventType;
    }

    public DatabaseEvent(Database source, int eventType) {
        super(source);
        this.url = source.getURL();
        this.eventType = eventType;
    }

    public String getURL() {
        return url;
    }

    public Database getDatabase() {
        Object s = getSource();
        return s instanceof Database ? (Database) s : null;
    }

    public int getEventType() {
        return eventType;
    }
}
