/*
 * JDO state manager whose field data lives apart from the instance inside an ObjectRepository. It
 * tracks the object id, proxy status, clean or dirty state, added and deleted marks, optimistic
 * lock info and which fields are loaded. Its data array and managed field numbers can be read, and
 * referenced objects are reported to a ReferenceCollector. It fills new objects, fills fields
 * between begin and end calls, and creates copies of selected fields for a persistence manager.
 */
package com.bralevo.spi;

public interface OfflineStateManager extends ExtendedStateManager
{
   void setObjectId(Object oid);

   boolean isProxy();

   void markDeleted();

   void markAdded();

   void markPersistentDeleted();

   boolean isClean();

   void setClean();

   void setDirty();

   boolean isLoaded(int fieldNumber);

   Object getOptLockInfo();

   void setOptLockInfo(Object toopt_lock_info);

   void getReferencedObjects(ReferenceCollector collector, javax.jdo.spi.PersistenceCapable obj);

   Object[] getData();

   int[] getManagedFields();

   void FillNewObject(javax.jdo.spi.PersistenceCapable dst_object, ObjectRepositoryMerger merge, javax.jdo.spi.StateManager sm);

   javax.jdo.spi.StateManager BeginFillFields(javax.jdo.spi.StateManager sm, javax.jdo.spi.PersistenceCapable src_obj, ObjectRepositoryMerger merge);

   void EndFillFields(javax.jdo.spi.StateManager sm);

   void CreateCopy(javax.jdo.spi.PersistenceCapable obj, javax.jdo.spi.StateManager sm, ExtendedPersistenceManager pm, int[] fieldNos);

   javax.jdo.spi.PersistenceCapable getPCNoCreate();

   void setRepository(ObjectRepository repo);

   ObjectRepository getRepository();
}
