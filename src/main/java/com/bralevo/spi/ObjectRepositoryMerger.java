/*
 * Callbacks used while merging objects: the object associated with an instance, the slot numbers
 * for a class, and the copy-back of one element.
 */
package com.bralevo.spi;

public interface ObjectRepositoryMerger
{
   Object getAssociatedObject(javax.jdo.spi.PersistenceCapable obj);

   int[] getSlotNums(ClassMetaData cmd, javax.jdo.spi.PersistenceCapable obj);

   Object copyBackElement(Object item);
}
