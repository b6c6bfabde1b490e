package com.midaza.odmg.event;

import java.util.EventObject;

/**
 * Progress of a long operation, taken over from the JDO event with its source. Types are those of
 * com.midaza.jdo.event.ProgressEvent.
 */
public class ProgressEvent extends EventObject {

    private com.midaza.jdo.event.ProgressEvent jdoEvent;

    public ProgressEvent(com.midaza.jdo.event.ProgressEvent jdoEvent) {
        super(jdoEvent.getSource());
        this.jdoEvent = jdoEvent;
    }

    public int getEventType() {
        return jdoEvent.getEventType();
    }

    public int getPercentage() {
        return jdoEvent.getPercentage();
    }

    public String getText() {
        return jdoEvent.getText();
    }

    public int getErrorCode() {
        return jdoEvent.getErrorCode();
    }

    public String toString() {
        return jdoEvent.toString();
    }
}
