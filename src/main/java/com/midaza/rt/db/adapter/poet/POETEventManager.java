/*
 * Creates watch and progress resources for a database, with a private constructor so only the
 * static methods are used. Operation and concurrency watches differ only in the mode value passed
 * on. Each creator lets the database's reconnect adapter build the resource when one is set, and
 * otherwise constructs it directly.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.util.resource.Resource;

/*
 * Title:        instances to handle different kinds of POET specific events
 */

public final class POETEventManager
{
  public static final int OPERATION_WATCH_MODE = 13;
  public static final int CONCURRENCY_WATCH_MODE = 48;

  private POETEventManager()
  {
  }

  static final Resource enableOperationEvent(POETDatabase db, Object owner)
  {
    return createWatch(db, owner, OPERATION_WATCH_MODE);
  }

  static final Resource enableConcurrencyEvent(POETDatabase db, Object owner)
  {
    return createWatch(db, owner, CONCURRENCY_WATCH_MODE);
  }

  static final Resource enableProgressEvent(POETDatabase db, Object owner)
  {
    return createProgress(db, owner);
  }

  private static Watch createWatch(POETDatabase db, Object owner, int mode)
  {
    // let the reconnect adapter create the watch if there is one
    ReconnectAdapter adapter = db.getReconnectAdapter();

    // With a reconnect adapter present, the adapter builds the watch instead of a plain Watch.
    if (adapter != null)
    {
      return adapter.makeWatch(db, owner, mode);
    }

    return new Watch(db, owner, mode);
  }

  private static Progress createProgress(POETDatabase db, Object owner)
  {
    ReconnectAdapter adapter = db.getReconnectAdapter();

    if (adapter != null)
    {
      return adapter.makeProgress(db, owner);
    }

    return new Progress(db, owner);
  }
}
