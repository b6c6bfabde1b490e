/*
 * Looks up, binds and unbinds object names through a name extent ordered by a name index. The
 * extent is created on the first lookup, set to that index and reset; findKey positions it, then
 * candidates are scanned until one whose name equals the query exactly. A lookup returns the
 * reference of the named object's state manager, and terminate drops the extent so it is rebuilt
 * on next use.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.ExtentAdapter;
import com.midaza.rt.db.LocalPersistenceManager;

import java.util.Iterator;

import javax.jdo.spi.PersistenceCapable;

/*
 * Title:        POETNameManager
 */

/**
 * Name manager that finds names through an index on the name extent
 * and then compares each candidate's name.
 */

public class POETNameManager
    extends NameManager
{
  private ExtentAdapter names;
  private LocalPersistenceManager pcManager;

  public POETNameManager(LocalPersistenceManager pcManager)
  {
    this.pcManager = pcManager;
  }

  /**
   * Synchronized with terminate because both use the single shared extent cursor; returns null
   * when the key is not found or no candidate matches exactly.
   */
  private synchronized Object findName(String name)
  {
    if (names == null)
    {
      names = pcManager.getAdapterFactory().makeExtent(pcManager, "com.midaza.odmg.adapter.poet.Name", true);
      names.setIndex("PtName_nameIdx", true);
      names.reset();
    }

    if (names.findKey(name))
    {
      // Candidates are compared one by one and the cursor moves by one each time, so the first
      // exact match wins.
      while (names.hasNext())
      {
        Object nm = names.current();
        String n = pcManager.bindingSupport().getNameOfName(nm);

        if (n != null && n.equals(name))
        {
          return nm;
        }

        names.advance(1);
      }
    }

    return null;
  }

  synchronized void terminate()
  {
    names = null;
  }

  protected Object _lookup(String name)
  {
    Object nm = findName(name);

    // A missing name yields null rather than an exception.
    if (nm == null)
    {
      return null;
    }

    PersistenceCapable pc
        = (PersistenceCapable) pcManager.bindingSupport().getRefOfName(nm);
    return pcManager.getOrCreateStateManager(pc, false).getRef();
  }

  protected void _bind(PersistenceCapable pc, String name)
  {
    bind(pcManager.bindingSupport().makeName(pc, name), null);
  }

  protected void _unbind(String name)
  {
    Object nm = findName(name);
    // The Name object found is deleted.
    getPersistenceManager().deletePersistent(nm);
  }

  protected LocalPersistenceManager getPersistenceManager()
  {
    return pcManager;
  }

  public java.util.Iterator getObjectNames()
  {
    return new NameIterator(pcManager);
  }

}
