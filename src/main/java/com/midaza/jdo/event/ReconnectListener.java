/*
 * Reacts to reconnect phases; disconnected and reconnectFailed return a boolean to the caller,
 * while reconnectSucceeded returns nothing.
 */
package com.midaza.jdo.event;

import java.util.EventListener;

public interface ReconnectListener
    extends EventListener
{
    public boolean disconnected(ReconnectEvent e);
    public void reconnectSucceeded(ReconnectEvent e);
    public boolean reconnectFailed(ReconnectEvent e);
}
