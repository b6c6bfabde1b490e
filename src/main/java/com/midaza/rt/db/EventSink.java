/*
 * Declares notifications the runtime can raise at points in its work. These cover factory open and
 * close, persistence-manager creation and close, transaction steps, locking, resource inserts,
 * updates, deletes, locks and unlocks, and per-object reads, writes and deletes. They also cover
 * progress reporting and connection loss or recovery. Most events come as a pair: a present-tense
 * call before the step and a past-tense call after it. Methods that return a boolean hand a result
 * back to the code that fired them. Only the declarations are given here, so what each result
 * means is left to implementations.
 */
package com.midaza.rt.db;

import com.midaza.rt.util.resource.Resource;

import java.util.Map;

public interface EventSink {

	public void fireOpen(LocalPersManagerFactory pmf);

	public void fireOpened(LocalPersManagerFactory pmf);

	public void fireClose(LocalPersManagerFactory pmf);

	public void fireClosed(LocalPersManagerFactory pmf);

	public void fireCreate(LocalPersManagerFactory pmf);

	public void fireCreated(LocalPersistenceManager pm);

	public void fireClose(LocalPersistenceManager pm);

	public void fireClosed(LocalPersManagerFactory pmf, LocalPersistenceManager pm);

	/**
	 * Begin, checkpoint, commit and abort announcements carry the transaction nesting level.
	 * fireBegun also takes the level, while the checkpoint, commit and abort after-calls carry a
	 * boolean outcome instead.
	 */
	public void fireBegin(LocalPersistenceManager pm, int level);

	public void fireBegun(LocalPersistenceManager pm, int level);

	public void fireCheckpoint(LocalPersistenceManager pm, int level);

	public void fireCheckpointed(LocalPersistenceManager pm, boolean gotLocks);

	public void fireCommit(LocalPersistenceManager pm, int level);

	public void fireCommitted(LocalPersistenceManager pm, boolean ok);

	public void fireAbort(LocalPersistenceManager pm, int level);

	public void fireAborted(LocalPersistenceManager pm, boolean ok);

	public void fireTryLock(LocalPersistenceManager pm, Object cls, int lockMode);

	/**
	 * Receives the RuntimeException argument, named success, along with the same cls and lockMode
	 * that were given to fireTryLock.
	 */
	public boolean fireTryLocked(LocalPersistenceManager pm, Object cls, int lockMode, RuntimeException success);

	/**
	 * Takes a map of field updates and a map of current values, and returns a boolean to the
	 * caller. hasConversionListener is declared alongside it.
	 */
	public boolean fireConvert(LocalPersistenceManager pm, Object cls, Map fieldUpdates, Map curValues);

	public void fireUpdated(LocalPersManagerFactory pmf, Object cls, Resource rd);

	public void fireInserted(LocalPersManagerFactory pmf, Object cls, Resource rd);

	public void fireDeleted(LocalPersManagerFactory pmf, Object cls, Resource rd);

	public void fireLocked(LocalPersManagerFactory pmf, Object cls, Resource rd);

	public void fireUnlocked(LocalPersManagerFactory pmf, Object cls, Resource rd);

	public void fireActivated(LocalPersistenceManager pm, Object cls, boolean trans);

	public void fireDeactivated(LocalPersistenceManager pm, Object cls);

	public void firePreRead(LocalPersistenceManager pm, Object cls);

	public void firePostRead(LocalPersistenceManager pm, Object cls);

	public void firePreModify(LocalPersistenceManager pm, Object cls);

	public void firePreWrite(LocalPersistenceManager pm, Object cls, boolean inserting);

	public void firePostWrite(LocalPersistenceManager pm, Object cls, boolean persistentTransaction, boolean insert);

	public void firePreDelete(LocalPersistenceManager pm, Object cls);

	public void firePostDelete(LocalPersistenceManager pm, Object cls, boolean persistentTransaction);

	/**
	 * The four progress calls take an untyped pi object and each return a boolean to the caller.
	 */
	public boolean fireProgressStarted(Object pi);

	public boolean fireProgress(Object pi, int val);

	public boolean fireProgressFinished(Object pi);

	public boolean fireProgressInfo(Object pi, String category, String text, int type);

	/**
	 * A disconnect passes its exception. A failed reconnect passes both the earlier exception and
	 * the new one, and both calls return a boolean.
	 */
	public boolean fireDisconnected(LocalPersManagerFactory pmf, Exception ex);

	public void fireReconnectSucceeded(LocalPersManagerFactory pmf, Exception ex);

	public boolean fireReconnectFailed(LocalPersManagerFactory pmf, Exception oldEx, Exception newEx);

	public boolean hasConversionListener();

	public void resetAfterReconnect();

}
