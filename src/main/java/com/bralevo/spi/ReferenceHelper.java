/*
 * Per-class reference information: which field numbers can hold references, and extraction of
 * those references from a target into a ReferenceCollector.
 */
package com.bralevo.spi;

/**
 * Package-private, visible only within com.bralevo.spi.
 */
interface ReferenceHelper
{
   boolean canContainReferences(int fieldNo);

   int[] getReferencingFieldNums();

   void extractReferences(Object target, int fieldNo, ReferenceCollector collector, OfflineStateManager from);
}
