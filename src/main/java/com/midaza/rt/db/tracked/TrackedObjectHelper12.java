/*
 * Replaces the base helper's no-op checks so that sorted maps and sorted sets carrying their own
 * Comparator are rejected through the persistence manager's binding support. Naturally ordered
 * ones, with a null comparator, pass, as do all other maps and collections.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.LocalPersistenceManager;

import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

public class TrackedObjectHelper12 extends TrackedObjectHelper
{
  public void checkMap(Map map, LocalPersistenceManager pm)
  {
    if (map instanceof SortedMap && ((SortedMap)map).comparator() != null)
    {
      throw pm.bindingSupport().unsupported("SortedMaps sorted by Comparator").Throw();
    }
  }

  public void checkCollection(Collection col, LocalPersistenceManager pm)
  {
    if (col instanceof SortedSet && ((SortedSet)col).comparator() != null)
    {
      throw pm.bindingSupport().unsupported("SortedSets sorted by Comparator").Throw();
    }
  }

 }
