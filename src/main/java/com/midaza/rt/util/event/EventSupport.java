package com.midaza.rt.util.event;

import java.util.EventListener;

/**
 * Interface of components that allow event listeners to be
 * registered and removed.
 */
public interface EventSupport
{
  /**
   * Returns true if there are currently listeners.
   */
  boolean hasListener();

  /**
   * Adds a listener.
   */
  void addListener(EventListener listener);

  /**
   * Removes a listener.
   */
  void removeListener(EventListener listener);

  /**
   * Removes all listeners.
   */
  void removeAllListeners();
}
