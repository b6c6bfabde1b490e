/*
 * An event sink that ignores every event: each void callback has an empty body, and each boolean
 * callback returns a fixed constant without looking at its arguments. No state is kept, so one
 * instance can serve any number of factories and persistence managers, and calls may arrive in any
 * order or be repeated without effect.
 */
package com.midaza.rt.db;

import com.midaza.rt.util.resource.Resource;

import java.util.Map;

/**
 * A simple event sink that does nothing on any event.
 */
public final class NullEventSink implements EventSink {

  public void fireOpen(LocalPersManagerFactory pmf) {
    
  }

  public void fireOpened(LocalPersManagerFactory pmf) {
    
  }

  public void fireClose(LocalPersManagerFactory pmf) {
    
  }

  public void fireClosed(LocalPersManagerFactory pmf) {
    
  }

  public void fireCreate(LocalPersManagerFactory pmf) {
    
  }

  public void fireCreated(LocalPersistenceManager pm) {
    
  }

  public void fireClose(LocalPersistenceManager pm) {
    
  }

  public void fireClosed(LocalPersManagerFactory pmf, LocalPersistenceManager pm) {
    
  }

  public void fireBegin(LocalPersistenceManager pm, int retainMode) {
    
  }

  public void fireBegun(LocalPersistenceManager pm, int retainMode) {
    
  }

  public void fireCheckpoint(LocalPersistenceManager pm, int retainMode) {
    
  }

  public void fireCheckpointed(LocalPersistenceManager pm,
      boolean guiInitiated) {
    
  }

  public void fireCommit(LocalPersistenceManager pm, int retainMode) {
    
  }

  public void fireCommitted(LocalPersistenceManager pm, boolean guiInitiated) {
    
  }

  public void fireAbort(LocalPersistenceManager pm, int retainMode) {
    
  }

  public void fireAborted(LocalPersistenceManager pm, boolean guiInitiated) {
    
  }

  public void fireTryLock(LocalPersistenceManager pm, Object obj,
      int lockMode) {
    
  }

  public boolean fireTryLocked(LocalPersistenceManager pm, Object obj,
      int lockMode, RuntimeException ex) {
    // Returns true for every lock attempt, whether or not ex is null, and ignores the object and
    // lock mode.
    return true;
  }

  public boolean fireConvert(LocalPersistenceManager pm, Object old,
      Map fieldPairs, Map vetoedFields) {
    // Always returns false and never reads or fills fieldPairs or vetoedFields, so both maps come
    // back exactly as passed in.
    return false;
  }

  public void fireUpdated(LocalPersManagerFactory pmf, Object oid, Resource rsrc) {
    
  }

  public void fireInserted(LocalPersManagerFactory pmf, Object oid,
      Resource rsrc) {
    
  }

  public void fireDeleted(LocalPersManagerFactory pmf, Object oid,
      Resource rsrc) {
    
  }

  public void fireLocked(LocalPersManagerFactory pmf, Object oid,
      Resource rsrc) {
    
  }

  public void fireUnlocked(LocalPersManagerFactory pmf, Object oid,
      Resource rsrc) {
    
  }

  public void fireActivated(LocalPersistenceManager pm, Object pc,
      boolean intentToUpdate) {
    
  }

  public void fireDeactivated(LocalPersistenceManager pm, Object pc) {
    
  }

  public void firePreRead(LocalPersistenceManager pm, Object pc) {
    
  }

  public void firePostRead(LocalPersistenceManager pm, Object pc) {
    
  }

  public void firePreModify(LocalPersistenceManager pm, Object pc) {
    
  }

  public void firePreWrite(LocalPersistenceManager pm, Object pc,
      boolean inserting) {
    
  }

  public void firePostWrite(LocalPersistenceManager pm, Object pc,
      boolean persistentTransaction, boolean insert) {
    
  }

  public void firePreDelete(LocalPersistenceManager pm, Object pc) {
    
  }

  public void firePostDelete(LocalPersistenceManager pm, Object pc,
      boolean persistentTransaction) {
    
  }

  /**
   * All four progress callbacks return true for any oid, time or message, and keep no record of
   * which progress runs were started or finished.
   */
  public boolean fireProgressStarted(Object oid) { return true; }

  public boolean fireProgress(Object oid, int timeMilli) { return true; }

  public boolean fireProgressFinished(Object oid) { return true; }

  public boolean fireProgressInfo(Object oid, String typeMessage,
      String message, int timeMilli) { return true; }

  /**
   * Reports false, consistent with fireConvert doing nothing.
   */
  public boolean hasConversionListener() {
    return false;
  }

  public boolean fireDisconnected(LocalPersManagerFactory pmf,
      Exception se) {
    // Returns true for any disconnect, whatever the exception se holds.
    return true;
  }

  public void fireReconnectSucceeded(LocalPersManagerFactory pmf,
      Exception se) {
    
  }

  public boolean fireReconnectFailed(LocalPersManagerFactory pmf, Exception se, Exception nuse) {
    // Returns false for every failed reconnect, ignoring both exceptions.
    return false;
  }

  /**
   * Nothing to reset, since this sink holds no connection state.
   */
  public void resetAfterReconnect() {
    
  }
}
