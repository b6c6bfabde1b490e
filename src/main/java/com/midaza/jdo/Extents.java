/*
 * Static helpers that expose extent iteration features beyond the standard Extent API. Iterator
 * calls go through JDOExtent either to the local extent behind the iterator (positioning, filters,
 * indexes, key selection, queries, size) or to the extent iterator itself (prefetch and
 * immediate-retrieve settings). Enabling prefetch or immediate retrieve is guarded by
 * assertActiveCacheDisabled, which reads the backend properties of the manager's factory. Extents
 * are obtained from the runtime persistence manager and are cast to JDOExtent before an iterator
 * is requested.
 */
package com.midaza.jdo;

import com.midaza.rt.db.JDOExtent;
import com.midaza.rt.db.LocalPersistenceManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;

public class Extents {

   /**
    * A backend property for the Extent iterator. Unless it has the value
    * "true", PreFetch and ImmediateRetrieve may not be used together with
    * the active cache.
    * Default is "false".
    */
   public static final String KEY_FORCE_PREFETCH = "forcePreFetch";

   private Extents() {
      super();
   }

   public static void advance(Iterator it, int count) {
      JDOExtent.getLocalExtent(it).advance(count);
   }

   /**
    * Throws a retryable runtime exception while the active cache is on, unless forcePreFetch holds
    * a value other than false (case ignored). A missing property therefore blocks, while TRUE
    * passes.
    */
   public static void assertActiveCacheDisabled(LocalPersistenceManager pm) {
      Properties props = PersistenceManagerFactories.getBackendProperties(
         pm.getPersistenceManagerFactory(), "poet"
      );
      if (pm.hasActiveCacheEnabled() &&
          props.getProperty(KEY_FORCE_PREFETCH, "false").equalsIgnoreCase("false")) {
         throw pm.bindingSupport().canRetryRuntime(
            "PreFetch or ImmediateResolve/ImmediateRetrieve may not be used together with Active Cache!"
         ).Throw();
      }
   }

   /**
    * Turns a failed cast into the factory's cast error, which names the extent.
    */
   private static JDOExtent cast(Extent extent) {
      try {
         return (JDOExtent)extent;
      }
      catch (ClassCastException e) {
         throw PersistenceManagerFactories.castException("Extent", extent).Throw();
      }
   }

   public static Object current(Iterator it) {
      return JDOExtent.getLocalExtent(it).current();
   }

   public static boolean findKey(Iterator it, Object key) {
      return JDOExtent.getLocalExtent(it).findKey(key);
   }

   public static boolean findObject(Iterator it, Object obj) {
      return JDOExtent.getLocalExtent(it).findObject(obj);
   }

   public static void finish(Iterator it) {
      JDOExtent.getLocalExtent(it).finish();
   }

   public static Extent getExtent(String className, PersistenceManager pm, boolean subClasses) {
      return PersistenceManagers.cast(pm).getExtent(className, subClasses);
   }

   public static String getFilter(Iterator it) {
      return JDOExtent.getLocalExtent(it).getFilter();
   }

   public static final boolean getImmediateRetrieve(Iterator it) {
      return JDOExtent.getExtentIterator(it).getImmediateRetrieve();
   }

   public static String getIndex(Iterator it) {
      return JDOExtent.getLocalExtent(it).getIndex();
   }

   /**
    * Prefetch and read-ahead are one setting on the extent iterator.
    */
   public static final int getPreFetch(Iterator it) {
      return JDOExtent.getExtentIterator(it).getReadAhead();
   }

   public static boolean isAscending(Iterator it) {
      return JDOExtent.getLocalExtent(it).isAscending();
   }

   public static Iterator iterator(Extent extent, String filter) {
      return cast(extent).iterator(filter, true);
   }

   public static Iterator iterator(Extent extent, String filter, Object lowKey, Object highKey, boolean lowIncl, boolean highIncl, boolean asc) {
      return cast(extent).iterator(filter, lowKey, highKey, lowIncl, highIncl, asc);
   }

   public static Iterator iterator(Extent extent, String filter, Object key, boolean asc) {
      return cast(extent).iterator(filter, key, asc);
   }

   public static Iterator iterator(Extent extent, String field, boolean asc) {
      return cast(extent).iterator(field, asc);
   }

   /**
    * Steps back one position.
    */
   public static void previous(Iterator it) {
      previous(it, 1);
   }

   public static void previous(Iterator it, int i) {
      JDOExtent.getLocalExtent(it).previous(i);
   }

   public static Collection query(Iterator it, String query) {
      return JDOExtent.getLocalExtent(it).query(query);
   }

   public static void reset(Iterator it) {
      JDOExtent.getLocalExtent(it).reset();
   }

   public static Iterator selectKey(Iterator it, Object key, boolean immSelect) {
      return JDOExtent.getLocalExtent(it).selectKey(key, immSelect);
   }

   public static Iterator selectRange(Iterator it, Object lowKey, Object highKey, boolean lowIncl, boolean highIncl, boolean immSelect) {
      return JDOExtent.getLocalExtent(it).selectRange(lowKey, highKey, lowIncl, highIncl, immSelect);
   }

   public static void setFilter(Iterator it, String filter) {
      JDOExtent.getLocalExtent(it).setFilter(filter, false);
   }

   /**
    * Only enabling is guarded; switching immediate retrieve off never consults the cache.
    */
   public static final void setImmediateRetrieve(Iterator it, boolean immediateRetrieve) {
      if (immediateRetrieve) {
         assertActiveCacheDisabled(JDOExtent.getExtentIterator(it).getPersistenceManager());
      }
      JDOExtent.getExtentIterator(it).setImmediateRetrieve(immediateRetrieve);
   }

   public static void setIndex(Iterator it, String index, boolean asc) {
      JDOExtent.getLocalExtent(it).setIndex(index, asc);
   }

   public static void setPreFetch(Iterator it, int readAhead) {
      // The value must fit a non-negative short, from 0 to 32767; 40000, for example, is rejected
      // before the cache check runs.
      if (readAhead < 0 || readAhead > Short.MAX_VALUE) {
         throw JDOExtent.getExtentIterator(it).getPersistenceManager().bindingSupport().canRetryRuntime(
            "Value for readahead must be between 0 and " +
            Short.MAX_VALUE + "!"
         ).Throw();
      }
      assertActiveCacheDisabled(JDOExtent.getExtentIterator(it).getPersistenceManager());
      JDOExtent.getExtentIterator(it).setReadAhead(readAhead);
   }

   /**
    * Same as setPreFetch, including its range and cache checks.
    */
   public static void setReadAhead(Iterator it, int readAhead) {
      setPreFetch(it, readAhead);
   }

   public static Object setUniqueIndex(Iterator it, String index) {
      return JDOExtent.getLocalExtent(it).setUniqueIndex(index);
   }

   /**
    * Opens a fresh iterator only to ask its local extent for the size, and closes it in finally so
    * it is released even if size() throws.
    */
   public static int size(Extent extent) {
      Iterator it = extent.iterator();
      try {
         return JDOExtent.getLocalExtent(it).size();
      }
      finally {
         extent.close(it);
      }
   }

}
