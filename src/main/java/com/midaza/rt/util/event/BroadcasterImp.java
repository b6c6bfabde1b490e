package com.midaza.rt.util.event;

import com.midaza.rt.library.JVMCapabilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The implementation that can be used to register mulitple listeners
 * for similar events that allows an efficient dispatching of these.<p>
 *
 * Listeners removed while a dispatch is running are only removed
 * after the last running dispatch has finished.
 */
class BroadcasterImp extends Broadcaster
{
  /**
   * Created on the first addListener call. Null means no listener was ever added.
   */
  private Set listeners;
  /**
   * Non-null exactly while at least one dispatch runs. Removals made during that time are queued
   * here so the set being iterated is not changed.
   */
  private Set removedListeners;
  /**
   * Number of dispatches in progress, which can be nested or on several threads.
   */
  private int dispatchCount = 0;

  /**
   * Returns true if there are currently listeners.
   */
  public boolean hasListener()
    {return listeners != null && listeners.size() > 0;}

  /**
   * Adds a listener.
   */
  public synchronized void addListener(EventListener listener)
  {
    if (listeners == null || removedListeners != null)
    {
      listeners = listeners == null ? new HashSet() : new HashSet(listeners);
    }

    listeners.add(listener);
  }

  /**
   * Removes a listener.
   */
  public synchronized void removeListener(EventListener listener)
  {
    // While a dispatch runs, the listener can still receive events until the last running dispatch
    // finishes.
    if (removedListeners == null)
    {
      if (listeners != null) {listeners.remove(listener);}
    }
    else
    {
      removedListeners.add(listener);
    }
  }

  /**
   * Removes all listeners.
   */
  public synchronized void removeAllListeners()
  {
    if (removedListeners != null)
    {
      listeners = new HashSet();
    }
    else if (listeners != null)
    {
      listeners.clear();
    }
  }

  /**
   * Dispatches the broadcast to all listeners.<p>
   *
   * If the JVM has the method invoke bug, the method is fetched
   * again from the class of each listener before invoking it.
   *
   * @see JVMCapabilities#hasMethodInvokeBug
   */
  public void dispatch(Method method, java.util.EventObject event)
  {
    if (method == null || listeners == null)
    {
      return;
    }

    // The set is iterated outside the lock so listeners can call back into this broadcaster. The
    // counter is raised first so that removals made meanwhile are queued.
    synchronized (this)
    {
      if (removedListeners == null)
      {
        removedListeners = new HashSet();
      }
      dispatchCount++;
    }
    try
    {
      Iterator i = listeners.iterator();
      final Object a[] = new Object[] {event};
      // When the JVM has the bug, the method is looked up again by name and parameter types on
      // each listener's runtime class.
      if (!JVMCapabilities.hasMethodInvokeBug())
      {
        while (i.hasNext())
        {
          method.invoke(i.next(), a);
        }
      }
      else
      {
        while (i.hasNext())
        {
          Object l = i.next();
          try
          {
            l.
              getClass().
              getMethod(method.getName(), method.getParameterTypes()).
              invoke(l, a);
          }
          catch (NoSuchMethodException ex)
          {
            // A listener without a public method of that signature stops the dispatch.
            throw new
              IllegalArgumentException(
                "Event broadcast failed " +
                "because broadcaster cannot refetch " +
                "method '" + method.getName() + "' in " +
                l.getClass());
          }
        }
      }
    }
    catch (InvocationTargetException ex)
    {
      // The first listener that throws ends the dispatch for the rest. Errors and runtime
      // exceptions are rethrown as they are, and checked ones are wrapped.
      Throwable cause = ex.getTargetException();
      if (cause instanceof Error)
      {
        throw (Error)cause;
      }
      else if (cause instanceof RuntimeException)
      {
        throw (RuntimeException)cause;
      }
      else
      {
        throw new RuntimeException("Event broadcast failed because of " + cause);
      }
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalArgumentException("Event broadcast failed because of " + e);
    }
    finally
    {
      // This runs in finally so the counter drops even when a listener throws. Otherwise queued
      // removals would never be applied.
      synchronized (this)
      {
        dispatchCount--;

        if (dispatchCount == 0 && removedListeners != null)
        {
          // Only the last dispatch to finish applies the queued removals.
          listeners.removeAll(removedListeners);
          removedListeners.clear();
          removedListeners = null;
        }
      }
    }
  }
}
