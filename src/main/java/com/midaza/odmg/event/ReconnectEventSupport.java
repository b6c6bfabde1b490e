/*
 * Registers and unregisters listeners told of disconnects and reconnects.
 */
package com.midaza.odmg.event;

public interface ReconnectEventSupport {

    public void addReconnectListener(ReconnectListener l);

    public void removeReconnectListener(ReconnectListener l);
}
