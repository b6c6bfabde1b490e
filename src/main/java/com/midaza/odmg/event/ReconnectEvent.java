package com.midaza.odmg.event;

/**
 * A disconnect or reconnect of a database, taken over from the JDO event; types are those of
 * com.midaza.jdo.event.ReconnectEvent.
 */
public class ReconnectEvent {

    private com.midaza.jdo.event.ReconnectEvent jdoEvent;

    public ReconnectEvent(com.midaza.jdo.event.ReconnectEvent jdoEvent) {
        this.jdoEvent = jdoEvent;
    }

    public int getType() {
        return jdoEvent.getType();
    }

    public Exception getFailureException() {
        return jdoEvent.getFailureException();
    }

    public Exception getDisconnectException() {
        return jdoEvent.getDisconnectException();
    }
}
