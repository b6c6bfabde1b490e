/*
 * Extends the JDO Transaction with registration and removal of BoundToTransaction objects.
 */
package com.bralevo.spi;

public interface ExtendedTransaction extends javax.jdo.Transaction
{
   void register(BoundToTransaction theObject);

   void unregister(BoundToTransaction theObject);
}
