/*
 * Extends the JDO StateManager so the managed instance, its persistence manager, a short state
 * code and the object id can be read.
 */
package com.bralevo.spi;

public interface ExtendedStateManager extends javax.jdo.spi.StateManager
{
   javax.jdo.spi.PersistenceCapable getPersistenceCapable();

   ExtendedPersistenceManager getPersistenceManager();

   short getState();

   Object getObjectId();
}
