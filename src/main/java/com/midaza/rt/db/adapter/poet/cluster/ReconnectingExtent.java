/*
 * Runs each overridden extent operation through a retry loop. The superclass call executes between
 * sharedLockBegin and sharedLockEnd on the database's POETReconnect, and any RuntimeException is
 * handed to tryReconnect. If the binding support classifies it as a disconnect, handleDisconnect
 * is called and the loop repeats the same call with the same arguments; otherwise the original
 * exception is rethrown. There is no retry limit, so a loop ends only on success, on a
 * non-disconnect exception, or on an exception thrown by handleDisconnect.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.adapter.poet.NativeReference;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETExtent;

import java.util.List;

/**
 * Extent which retries its operations after a reconnect when the connection is lost.
 */
public final class ReconnectingExtent extends POETExtent {
  /**
   * Reconnect coordinator used both to bracket each call and to handle disconnects.
   */
  private POETReconnect reconnectContext;

  /**
   * Creates a new reconnectable extent.
   * @param pm the persistence manager that this extent will use
   * @param aCm the class this extent will work for
   * @param subclasses <code>true</code> if the extent contains instances of subclasses, otherwise,
   *                   <code>false</code>
   */
  public ReconnectingExtent(LocalPersistenceManager pm, String aCm, boolean subclasses) {
    super(pm, aCm, subclasses);
    // Reached through the persistence manager's database; a database that is not a POETDatabase,
    // or an adapter that is not a POETReconnect, fails here with a ClassCastException.
    reconnectContext = (POETReconnect) ((POETDatabase) getPersistenceManager().
      getDatabase()).getReconnectAdapter();
  }

  /**
   * Looked up from the persistence manager on every call rather than cached.
   */
  private BindingSupport bindingSupport() {
    return getPersistenceManager().bindingSupport();
  }

  @Override
  public int size() {
    // The inner finally ends the shared section before the catch runs, so handleDisconnect is
    // always called outside it. A RuntimeException thrown by sharedLockBegin itself is caught as
    // well and goes through tryReconnect without a matching sharedLockEnd.
    while (true) {
      try {
        reconnectContext.sharedLockBegin();
        try {
          return super.size();
        } finally {
          reconnectContext.sharedLockEnd();
        }
      } catch (RuntimeException e) {
        tryReconnect(e);
      }
    }
  }

  /**
   * A retry calls super.seek again with the same param and dir; nothing here restores earlier
   * state first.
   */
  @Override
  public boolean seek(int param, int dir) {
    while (true) {
      try {
        reconnectContext.sharedLockBegin();
        try {
          return super.seek(param, dir);
        } finally {
          reconnectContext.sharedLockEnd();
        }
      } catch (RuntimeException e) {
        tryReconnect(e);
      }
    }
  }

  @Override
  protected NativeReference currentRef() {
    while (true) {
      try {
        reconnectContext.sharedLockBegin();
        try {
          return super.currentRef();
        } finally {
          reconnectContext.sharedLockEnd();
        }
      } catch (RuntimeException e) {
        tryReconnect(e);
      }
    }
  }

  @Override
  public boolean internalSelectRange(Object min, Object max, boolean minIncl,  boolean maxIncl) {
    while (true) {
      try {
        reconnectContext.sharedLockBegin();
        try {
          return super.internalSelectRange(min, max, minIncl, maxIncl);
        } finally {
          reconnectContext.sharedLockEnd();
        }
      } catch (RuntimeException e) {
        tryReconnect(e);
      }
    }
  }

  @Override
  public List lookup(Object[] keys,  int[] args) {
    while (true) {
      try {
        reconnectContext.sharedLockBegin();
        try {
          return super.lookup(keys, args);
        } finally {
          reconnectContext.sharedLockEnd();
        }
      } catch (RuntimeException e) {
        tryReconnect(e);
      }
    }
  }

  @Override
  public void setIndex(String expr, boolean ascent) {
    while (true) {
      try {
        reconnectContext.sharedLockBegin();
        try {
          // The return inside the inner try leaves the loop once the finally has ended the shared
          // section; without it a void call would repeat forever.
          super.setIndex(expr, ascent);
          return;
        } finally {
          reconnectContext.sharedLockEnd();
        }
      } catch (RuntimeException e) {
        tryReconnect(e);
      }
    }
  }

  @Override
  public boolean findKey(Object key) {
    while (true) {
      try {
        reconnectContext.sharedLockBegin();
        try {
          return super.findKey(key);
        } finally {
          reconnectContext.sharedLockEnd();
        }
      } catch (RuntimeException e) {
        tryReconnect(e);
      }
    }
  }

  @Override
  public boolean findObject(Object obj) {
    while (true) {
      try {
        reconnectContext.sharedLockBegin();
        try {
          return super.findObject(obj);
        } finally {
          reconnectContext.sharedLockEnd();
        }
      } catch (RuntimeException e) {
        tryReconnect(e);
      }
    }
  }

  @Override
  public void setFilter(String aFilter, boolean isParametrizedQuery) {
    while (true) {
      try {
        reconnectContext.sharedLockBegin();
        try {
          super.setFilter(aFilter, isParametrizedQuery);
          return;
        } finally {
          reconnectContext.sharedLockEnd();
        }
      } catch (RuntimeException e) {
        tryReconnect(e);
      }
    }
  }

  /**
   * A query interrupted by a disconnect is run again in full after handleDisconnect.
   */
  @Override
  public long executeQuery(String query) {
    while (true) {
      try {
        reconnectContext.sharedLockBegin();
        try {
          return super.executeQuery(query);
        } finally {
          reconnectContext.sharedLockEnd();
        }
      } catch (RuntimeException e) {
        tryReconnect(e);
      }
    }
  }

  /**
   * Disposal is retried too, so a disconnect during dispose triggers handleDisconnect and then a
   * second dispose.
   */
  @Override
  public void dispose() {
    while (true) {
      try {
        reconnectContext.sharedLockBegin();
        try {
          super.dispose();
          return;
        } finally {
          reconnectContext.sharedLockEnd();
        }
      } catch (RuntimeException e) {
        tryReconnect(e);
      }
    }
  }

  @Override
  public void setReadAhead(int nObjects) {
    while (true) {
      try {
        reconnectContext.sharedLockBegin();
        try {
          super.setReadAhead(nObjects);
          return;
        } finally {
          reconnectContext.sharedLockEnd();
        }
      } catch (RuntimeException e) {
        tryReconnect(e);
      }
    }
  }

  /**
   * Returning normally makes the caller's loop retry; throw e rethrows the original exception
   * unchanged, and because it is thrown from the catch block it also leaves the loop. Errors are
   * never caught and pass straight through.
   */
  private void tryReconnect(RuntimeException e) {
    if (bindingSupport().isDisconnected(e)) {
      reconnectContext.handleDisconnect(e);
    } else {
      throw e;
    }
  }
}
