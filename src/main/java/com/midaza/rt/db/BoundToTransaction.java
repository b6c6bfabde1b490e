package com.midaza.rt.db;

/**
 * Receives callbacks from the LocalTransaction that proceeds to terminate.
 */
public interface BoundToTransaction {
  public void transactionPrePrepare(); // Called before xa-preparing
  public void transactionPreTerminate(); // Called before transaction is commited or rolled-back.
  /**
   * No outcome is passed, so commit and rollback look the same here.
   */
  public void transactionTerminated(); // Called after the transaction has terminated.
}
