/*
 * Extends the JDO PersistenceManager with an extra transaction accessor, state manager lookup by
 * object or object id, conversion to PersistenceCapable, retrieval of Identifiable objects and
 * class metadata by identity string.
 */
package com.bralevo.spi;

public interface ExtendedPersistenceManager extends javax.jdo.PersistenceManager
{
   ExtendedTransaction getTransactionNoAssert();

   ExtendedStateManager getStateManagerById(java.lang.Object oid);

   javax.jdo.spi.PersistenceCapable cast2persistent(java.lang.Object obj);

   ExtendedStateManager getStateManager(Object obj);

   javax.jdo.spi.PersistenceCapable retrieve(com.midaza.rt.db.Identifiable obj);

   ClassMetaData getClassMetaData(String jdoIdentity);
}
