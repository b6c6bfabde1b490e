package com.bralevo.spi;

/**
 * Package-private: only types in com.bralevo.spi can name it.
 */
interface ReferenceCollector
{
   void Add(javax.jdo.spi.PersistenceCapable target, int id, boolean add_sc, OfflineStateManager sm);
}
