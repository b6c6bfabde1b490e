package com.midaza.odmg.event;

import com.midaza.odmg.ObjectId;

import java.util.EventObject;

/**
 * An object of a database was inserted, updated, deleted, locked or unlocked; the source is the
 * database.
 */
public class OperationEvent extends EventObject {

    public static final int UPDATED  = 1;
    public static final int DELETED  = 4;
    public static final int INSERTED = 8;
    public static final int LOCKED   = 16;
    public static final int UNLOCKED = 32;

    private ObjectId objectId;
    private int eventType;

    public OperationEvent(Object source, ObjectId objectId, int eventType) {
        super(source);
        this.objectId = objectId;
        this.eventType = eventType;
    }

    public ObjectId getObjectId() {
        return objectId;
    }

    public int getEventType() {
        return eventType;
    }
}
