/*
 * Shared static versions of the JDO PersistenceCapable methods for tracked collections, working
 * only through TrackedObject's getStateManager and setStateManager. Status and identity queries
 * return false or null when no manager is attached; otherwise they ask the manager about the
 * object. Field transfer, new-instance and object-id methods all throw through unsupp. The
 * instance methods checkMap and checkCollection accept any input here and are overridden in
 * TrackedObjectHelper12.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.TrackedObject;

import java.util.Collection;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class TrackedObjectHelper
{
  /**
   * jdoStateManager is the caller's current manager. When one is attached, the new one, null
   * included, replaces it without a check. When none is attached, a non-null newcomer must pass
   * JDOImplHelper.checkAuthorizedStateManager, which throws SecurityException if it is not
   * authorized. Two nulls change nothing.
   */
  static void jdoReplaceStateManager(TrackedObject trackedObj, StateManager newManager, StateManager jdoStateManager) throws SecurityException
  {
    if (jdoStateManager != null)
    {
      trackedObj.setStateManager(newManager);
    }
    else if (newManager != null)
    {
      JDOImplHelper.checkAuthorizedStateManager(newManager);
      trackedObj.setStateManager(newManager);
    }
  }

  static void jdoProvideFields(TrackedObject trackedObj, int[] fieldnums)
  {
    unsupp();
  }

  static void jdoProvideField(TrackedObject trackedObj, int fieldnum)
  {
    unsupp();
  }

  static void jdoReplaceFields(TrackedObject trackedObj, int[] fieldnums)
  {
    unsupp();
  }

  static void jdoReplaceField(TrackedObject trackedObj, int fieldnum)
  {
    unsupp();
  }

  static void jdoCopyFields(TrackedObject trackedObj, Object obj, int[] fieldnums)
  {
    unsupp();
  }

  static PersistenceCapable jdoNewInstance(TrackedObject trackedObj, StateManager sm)
  {
    unsupp();
    // unsupp always throws, so this return never runs; the same holds for the other null returns
    // below.
    return null;
  }

  static PersistenceCapable jdoNewInstance(TrackedObject trackedObj, StateManager sm, Object oid)
  {
    unsupp();
    return null;
  }

  static Object jdoNewObjectIdInstance(TrackedObject trackedObj)
  {
    unsupp();
    return null;
  }

  static Object jdoNewObjectIdInstance(TrackedObject trackedObj, String key)
  {
    unsupp();
    return null;
  }

  static void jdoCopyKeyFieldsToObjectId(TrackedObject trackedObj, Object oid)
  {
    unsupp();
  }

  static void jdoCopyKeyFieldsToObjectId(TrackedObject trackedObj, PersistenceCapable.ObjectIdFieldSupplier fs, Object oid)
  {
    unsupp();
  }

  static void jdoCopyKeyFieldsFromObjectId(TrackedObject trackedObj, PersistenceCapable.ObjectIdFieldConsumer fc, Object oid)
  {
    unsupp();
  }

  /**
   * Changes made while no manager is attached are not recorded anywhere; TrackedLinkedList.clone
   * relies on this when it fills a copy with the manager detached. The field name goes to
   * makeDirty unchanged, and the collections pass null.
   */
  static void jdoMakeDirty(TrackedObject trackedObj, String fieldname)
  {
    StateManager jdoStateManager = trackedObj.getStateManager();
    if (jdoStateManager != null)
    {
      jdoStateManager.makeDirty(trackedObj, fieldname);
    }
  }

  static Object jdoGetObjectId(TrackedObject trackedObj)
  {
    StateManager jdoStateManager = trackedObj.getStateManager();
    return jdoStateManager == null ? null : jdoStateManager.getObjectId(trackedObj);
  }

  static Object jdoGetTransactionalObjectId(TrackedObject trackedObj)
  {
    StateManager jdoStateManager = trackedObj.getStateManager();
    return jdoStateManager == null ? null : jdoStateManager.getTransactionalObjectId(trackedObj);
  }

  static boolean jdoIsDirty(TrackedObject trackedObj)
  {
    StateManager jdoStateManager = trackedObj.getStateManager();
    // An unmanaged object answers false to every state query here, including isPersistent and
    // isNew.
    return jdoStateManager == null ? false : jdoStateManager.isDirty(trackedObj);
  }

  static boolean jdoIsTransactional(TrackedObject trackedObj)
  {
    StateManager jdoStateManager = trackedObj.getStateManager();
    return jdoStateManager == null ? false : jdoStateManager.isTransactional(trackedObj);
  }

  static boolean jdoIsPersistent(TrackedObject trackedObj)
  {
    StateManager jdoStateManager = trackedObj.getStateManager();
    return jdoStateManager == null ? false : jdoStateManager.isPersistent(trackedObj);
  }

  static boolean jdoIsNew(TrackedObject trackedObj)
  {
    StateManager jdoStateManager = trackedObj.getStateManager();
    return jdoStateManager == null ? false : jdoStateManager.isNew(trackedObj);
  }

  static boolean jdoIsDeleted(TrackedObject trackedObj)
  {
    StateManager jdoStateManager = trackedObj.getStateManager();
    return jdoStateManager == null ? false : jdoStateManager.isDeleted(trackedObj);
  }

  static PersistenceManager jdoGetPersistenceManager(TrackedObject trackedObj)
  {
    StateManager jdoStateManager = trackedObj.getStateManager();
    return jdoStateManager == null ? null : jdoStateManager.getPersistenceManager(trackedObj);
  }

  /**
   * Every unsupported operation ends here with a RuntimeException carrying a fixed message.
   */
  private static void unsupp()
  {
    throw new RuntimeException("not supported");
  }

  /**
   * The base check accepts any map; TrackedObjectHelper12 replaces it with a comparator check.
   */
  public void checkMap(Map map, LocalPersistenceManager pm)
  {
  }

  public void checkCollection(Collection col, LocalPersistenceManager pm)
  {
  }

}
