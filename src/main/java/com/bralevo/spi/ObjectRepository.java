/*
 * Store of offline objects that creates OfflineStateManagers, for an FCO by class and id and for
 * an SCO under a parent state manager and field number. It looks up or inserts PersistenceCapable
 * samples, copies mutable field values, tells temporary ids apart, and supplies a ReferenceHelper
 * per class.
 */
package com.bralevo.spi;

public interface ObjectRepository
{
   Object copyMutable(Object obj, OfflineStateManager sm, int fieldNo);

   OfflineStateManager createSM4FCO(Class klass, Object theId);

   OfflineStateManager createSM4SCO(Class klass, OfflineStateManager HH, int fieldNo);

   OfflineStateManager lookupAndCreate(ExtendedPersistenceManager pm, javax.jdo.spi.PersistenceCapable sample, Object key);

   void insertObject(javax.jdo.spi.PersistenceCapable sample, boolean mark_modified);

   boolean isTemporaryId(Object theId);

   void setModified();

   void hello(javax.jdo.spi.PersistenceCapable sample);

   ReferenceHelper referenceHelper(Class theClass);
}
