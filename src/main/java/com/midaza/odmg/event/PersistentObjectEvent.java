package com.midaza.odmg.event;

import java.util.EventObject;

/**
 * A step in the life of a persistent object, taken over from the JDO event; the source is the
 * object. Type and reason are those of com.midaza.jdo.event.PersistentObjectEvent.
 */
public class PersistentObjectEvent extends EventObject {

    private int eventType;
    private int reason;

    public PersistentObjectEvent(com.midaza.jdo.event.PersistentObjectEvent e) {
        super(e.getPersistentObject());
        eventType = e.getEventType();
        reason = e.getReason();
    }

    public Object getPersistentObject() {
        return getSource();
    }

    public int getEventType() {
        return eventType;
    }

    public int getReason() {
        return reason;
    }
}
