package com.bralevo.spi;

/**
 * Callback type accepted by ExtendedTransaction.register and unregister.
 */
public interface BoundToTransaction
{
   // Called immediatelly before transaction terminate
   void transactionPreTerminate();

   // Called after successfull end of the transaction.
   void transactionTerminated();

   void transactionPrePrepare();
}
