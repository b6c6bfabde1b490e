package com.midaza.odmg.event;

import java.util.EventListener;

/**
 * disconnected and reconnectFailed answer whether to (go on trying to) reconnect.
 */
public interface ReconnectListener extends EventListener {

    public boolean disconnected(ReconnectEvent e);

    public void reconnectSucceeded(ReconnectEvent e);

    public boolean reconnectFailed(ReconnectEvent e);
}
