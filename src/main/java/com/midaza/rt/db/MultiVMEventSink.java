/*
 * Relays persistence runtime events to a delegate EventSink and then to listeners kept in
 * Dispatcher objects, each holding a listener set plus an array snapshot that the fire methods
 * iterate. Database, conversion and reconnect listeners share one dispatcher each regardless of
 * factory; transaction and persistent-object listeners are keyed by PersistenceManager, progress
 * listeners by the notifying object, and operation and concurrency listeners by object id.
 * Operation, concurrency and progress dispatchers obtain a Resource from the factory when their
 * first listener arrives and release it when the last one leaves. Operation and concurrency
 * resources are also mapped back to their dispatcher, so fire methods that receive only a Resource
 * can find the listeners. Exceptions from transaction begin, verify and rollback listeners are
 * rewrapped as retryable, while progress cancellations become a false return value.
 */
package com.midaza.rt.db;

import com.midaza.jdo.PersistenceManagerFactories;
import com.midaza.jdo.event.ConcurrencyListener;
import com.midaza.jdo.event.ConversionEvent;
import com.midaza.jdo.event.ConversionListener;
import com.midaza.jdo.event.DatabaseEvent;
import com.midaza.jdo.event.DatabaseListener;
import com.midaza.jdo.event.OperationEvent;
import com.midaza.jdo.event.OperationListener;
import com.midaza.jdo.event.PersistenceManagerEvent;
import com.midaza.jdo.event.PersistentObjectEvent;
import com.midaza.jdo.event.PersistentObjectListener;
import com.midaza.jdo.event.ProgressEvent;
import com.midaza.jdo.event.ProgressListener;
import com.midaza.jdo.event.ReconnectEvent;
import com.midaza.jdo.event.ReconnectListener;
import com.midaza.jdo.event.TransactionEvent;
import com.midaza.jdo.event.TransactionListener;
import com.midaza.rt.util.resource.Resource;

import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.spi.PersistenceCapable;

/**
 * Forwards events to a delegate EventSink and dispatches them to the
 * listeners registered here.
 *
 * MultiVMEventSink can be subclassed for customized events handling.
 */
public class MultiVMEventSink implements EventSink {

	/**
	 * Factory that progress dispatchers use to enable and disable progress events, and whose
	 * binding support classifies progress listener exceptions; operations and concurrency use the
	 * factory passed to them instead.
	 */
	protected final LocalPersManagerFactory lpmf;

	/**
	 * Both arguments are stored as given, without checks.
	 */
	public MultiVMEventSink(LocalPersManagerFactory lpmf, EventSink es) {
		this.es = es;
		this.lpmf = lpmf;
	}

	/**
	 * Frees the native side of every resource held by operation and concurrency dispatchers, then
	 * replaces the four maps with empty ones. Existing dispatchers and their listeners are
	 * dropped, and later operations or concurrency calls create fresh dispatchers.
	 */
	public void resetAfterReconnect() {
		for (Iterator it = resource2Operations.keySet().iterator(); it.hasNext();) {
			Resource r = (Resource)it.next();
			r.freeNative();
		}
		for (Iterator it = resource2Concurrency.keySet().iterator(); it.hasNext();) {
			Resource r = (Resource)it.next();
			r.freeNative();
		}

		// Fresh maps are assigned rather than the old ones cleared; a fire method that later
		// receives an old dispatcher's resource finds no reverse entry and notifies no listener.
		operationsMap = new HashMap();
		concurrencyMap = new HashMap();
		resource2Operations = new HashMap();
		resource2Concurrency = new HashMap();
	}

	/**
	 * Delegate sink. Most fire methods call it first. fireClose(LocalPersistenceManager) calls it
	 * last, and the two try-lock methods call only the delegate.
	 */
	protected EventSink es;

	/**
	 * Holds the listeners for one event scope; subclasses override init and close to acquire a
	 * Resource when the first listener registers and to release it when the last one is removed.
	 */
	public static class Dispatcher {
		/**
		 * Duplicate adds collapse, so a listener added twice needs only one removal.
		 */
		private Set set = new HashSet();

		/**
		 * Resource returned by init; it is null before the first listener, after close, and for
		 * base dispatchers, whose init returns null.
		 */
		protected Resource resource;

		/**
		 * Key this dispatcher serves, such as an object id or a notifying object; it is passed to
		 * the factory when events are enabled.
		 */
		final Object source;

		Dispatcher(final Object obj) {
			source = obj;
		}

		Dispatcher() {
			this(null);
		}

		/**
		 * Synchronized with removeListener so the set, the snapshot and the init/close transitions
		 * change together. The snapshot is rebuilt on each call, so an array a fire method is
		 * already iterating is not changed by later registrations.
		 */
		public final synchronized void addListener(EventListener listener) {
			// init runs only when the set is empty: for the first listener, and again after all
			// listeners were removed. A duplicate add to a non-empty set does not run it again.
			if (set.size() == 0) { // first a registrar
				resource = init();
			}
			set.add(listener);
			listeners_ = set.toArray();
		}

		/**
		 * Returns the remaining listener count. Reaching zero closes the dispatcher, and callers
		 * use the zero result to drop it from its map. Removing from an already empty set also
		 * yields zero and calls close again, which accepts a null resource.
		 */
		public final synchronized int removeListener(EventListener listener) {
			set.remove(listener);
			listeners_ = set.toArray();
			final int size = set.size();
			if (size == 0) {
				close();
			}
			return size;
		}

		/**
		 * Reads the set without taking the lock.
		 */
		public final boolean hasListeners() {
			return set.size() != 0;
		}

		/**
		 * Snapshot of the set. It is null until the first addListener and becomes an empty array
		 * once all listeners are removed, so fire methods test for null and then simply loop over
		 * zero elements.
		 */
		private Object[] listeners_;

		public final Object[] listeners() {
			return listeners_;
		}

		/**
		 * Base hook returning no resource; the shared dispatchers and the per-PersistenceManager
		 * dispatchers keep this behaviour.
		 */
		protected Resource init() {
			return null;
		}

		/**
		 * Frees and forgets the resource; overrides call this either before or after their own
		 * bookkeeping.
		 */
		protected void close() {
			if (resource != null) {
				resource.free();
			}
			resource = null;
		}
	}

	// single dispatchers shared by all factories
	Dispatcher conversionDispatcher = new Dispatcher();
	Dispatcher databaseDispatcher = new Dispatcher();
	Dispatcher reconnectDispatcher = new Dispatcher();

	/**
	 * Builds a new map from each operation key to its dispatcher's current resource; changes to
	 * the returned map do not affect operationsMap.
	 */
	public Map getOperationsSource2Resource() {
		return getSource2Resource(operationsMap);
	}

	public Map getConcurrencySource2Resource() {
		return getSource2Resource(concurrencyMap);
	}

	private Map getSource2Resource(Map map) {
		final Map ret = new HashMap(map.size());
		for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
			final Map.Entry entry = (Map.Entry)iter.next();
			// The value is the dispatcher's current resource, which is null before its first
			// listener or after close.
			ret.put(entry.getKey(), ((Dispatcher)entry.getValue()).resource);
		}
		return ret;
	}

	/**
	 * The factory argument is ignored, so every factory gets the same dispatcher.
	 */
	public final Dispatcher conversion(PersistenceManagerFactory key) {
		return conversionDispatcher;
	}

	public boolean hasConversionListener() {
		return conversionDispatcher.hasListeners();
	}

	/**
	 * As with conversion, the key plays no part in choosing the dispatcher.
	 */
	public final Dispatcher database(PersistenceManagerFactory key) {
		return databaseDispatcher;
	}

	// map logic PersistenceManager -> Dispatcher
	Map objectsMap = new HashMap();
	Map transactionMap = new HashMap();
	/**
	 * Keyed by the object passed to add/removeProgressListener and to the fireProgress methods as
	 * event source.
	 */
	Map progressMap = new HashMap();

	/**
	 * Keyed by object id for persistent instances, otherwise by the key itself; an entry stays in
	 * the map after its dispatcher's last listener is removed.
	 */
	Map operationsMap = new HashMap();
	Map concurrencyMap = new HashMap();

	// corresponds with operations or concurrency map. Easy for cleanup
	Map resource2Operations = new HashMap();
	/**
	 * Reverse index from the Resource returned by the factory to its dispatcher, so fireUpdated
	 * and the other Resource-based fire methods find listeners without knowing the key.
	 */
	Map resource2Concurrency = new HashMap();

	private Dispatcher getDispatcher(Map map, Object key) {
		return (Dispatcher)map.get(key);
	}

	/**
	 * Lazily creates a base Dispatcher with no resource and stores it under key, so later add,
	 * remove and fire calls for that key reach the same instance.
	 */
	private Dispatcher getOrCreateDispatcher(Map map, Object key) {
		Dispatcher ret = getDispatcher(map, key);
		if (ret == null) {
			ret = new Dispatcher();
			map.put(key, ret);
		}
		return ret;
	}

	private final Dispatcher transaction(PersistenceManager key) {
		return getOrCreateDispatcher(transactionMap, key);
	}

	/**
	 * Registers on the per-manager dispatcher, creating it on first use.
	 */
	public void addTransactionListener(PersistenceManager pm,
									   TransactionListener l) {
		transaction(pm).addListener(l);
	}

	public void removeTransactionListener(PersistenceManager pm,
										  TransactionListener l) {
		// transaction(pm) creates a dispatcher if none exists. Removing a listener for an unknown
		// pm therefore creates an empty dispatcher, whose removeListener returns 0, and the entry
		// is dropped again at once.
		if (transaction(pm).removeListener(l) == 0) {
			transactionMap.remove(pm);
		}
	}

	// persistent objects are keyed by their object id
	synchronized public Dispatcher
	operations(PersistenceManagerFactory pmf, final Object key) {
		// This local shadows the field, so the resource is enabled on the factory passed in rather
		// than on the constructor's factory.
		final LocalPersManagerFactory lpmf = PersistenceManagerFactories.cast(pmf);
		// Persistent instances are normalized to their object id, so an instance and its id share
		// one dispatcher; other keys are used unchanged.
		final Object lkey = key instanceof PersistenceCapable ? JDOHelper.getObjectId(key) : key;
		// The method is synchronized, so lookup and insertion happen under the sink's lock.
		Dispatcher diter = (Dispatcher)operationsMap.get(lkey);

		if (diter != null) {
			return diter;
		}

		// Anonymous subclass that ties init and close to this sink's operation bookkeeping; init
		// runs later from addListener, not here.
		diter = new Dispatcher(lkey) {
			protected final Resource init() {
				super.init();
				final Resource ret = enableOperationEvent(lpmf, source);
				// Registers the reverse mapping that fireUpdated, fireInserted and fireDeleted use
				// to locate this dispatcher.
				resource2Operations.put(ret, this);
				return ret;
			}

			protected final void close() {
				// Must run before super.close, because super.close sets the resource to null and
				// the resource is the lookup key.
				resource2Operations.remove(resource);
				super.close();
			}
		};
		operationsMap.put(lkey, diter);
		return diter;
	}

	// persistent objects are keyed by their object id
	synchronized public Dispatcher
	concurrency(PersistenceManagerFactory pmf, final Object key) {
		// Same scheme as operations, but it uses enableConcurrencyEvent and resource2Concurrency,
		// which fireLocked and fireUnlocked read.
		final LocalPersManagerFactory lpmf = PersistenceManagerFactories.cast(pmf);
		final Object lkey = key instanceof PersistenceCapable ? JDOHelper.getObjectId(key) : key;
		Dispatcher diter = (Dispatcher)concurrencyMap.get(lkey);

		if (diter != null) {
			return diter;
		}

		diter = new Dispatcher(lkey) {
			protected final Resource init() {
				super.init();
				final Resource ret = enableConcurrencyEvent(lpmf, source);
				resource2Concurrency.put(ret, this);
				return ret;
			}

			protected final void close() {
				// Runs before super.close for the same reason as in the operation dispatcher: the
				// resource is the key being removed.
				resource2Concurrency.remove(resource);
				super.close();
			}
		};
		concurrencyMap.put(lkey, diter);
		return diter;
	}

	/**
	 * Overridable hook. The default asks the factory to start operation events for source and
	 * returns the resource that identifies them in later fire calls.
	 */
	protected Resource enableOperationEvent(LocalPersManagerFactory lpmf,
											Object source) {
		return lpmf.enableOperationEvent(source);
	}

	/**
	 * Concurrency counterpart of enableOperationEvent, also overridable by subclasses.
	 */
	protected Resource enableConcurrencyEvent(LocalPersManagerFactory lpmf,
											  Object source) {
		return lpmf.enableConcurrencyEvent(source);
	}

	/**
	 * Releases every operation dispatcher's resource and its reverse mapping, but leaves the
	 * dispatchers and their listener sets in operationsMap.
	 */
	private void closeAllOperations() {
		closeValues(operationsMap);
	}

	private synchronized void closeValues(Map map) {
		for (Iterator it = map.values().iterator(); it.hasNext();) {
			((Dispatcher)it.next()).close();
		}
	}

	/**
	 * Treats the value stored under pm as a map of dispatchers and closes every one of them; the
	 * pm entry is removed whether or not a value was found.
	 */
	private synchronized void closeAll(Map map, PersistenceManager pm) {
		Map k2v = (Map)map.get(pm);

		if (k2v != null) {
			closeValues(k2v);
		}
		map.remove(pm);
	}

	public void addPersistentObjectListener(PersistenceManager pm,
											PersistentObjectListener l) {
		objects(pm).addListener(l);
	}

	public void removePersistentObjectListener(PersistenceManager pm,
											   PersistentObjectListener l) {
		// Same create-then-drop behaviour as removeTransactionListener when pm has no dispatcher.
		if (objects(pm).removeListener(l) == 0) {
			objectsMap.remove(pm);
		}
	}

	private final Dispatcher objects(PersistenceManager key) {
		return getOrCreateDispatcher(objectsMap, key);
	}

	/**
	 * Unlike operations, this method uses the key as given and works through the constructor's
	 * lpmf.
	 */
	private final Dispatcher progress(final Object key) {
		Dispatcher ret = (Dispatcher)progressMap.get(key);
		if (ret != null) {
			return ret;
		}

		ret = new Dispatcher(key) {
			protected final Resource init() {
				super.init();
				// The returned resource becomes the dispatcher's resource and is freed by
				// super.close.
				return lpmf.enableProgressEvent(source);
			}

			protected final void close() {
				// super.close frees the resource, and then the factory stops progress events for
				// source. This also runs when removeProgressListener is called for a source with
				// no dispatcher, because the fresh dispatcher reports zero listeners.
				super.close();
				lpmf.disableProgressEvent(source);
			}
		};
		progressMap.put(key, ret);
		return ret;
	}

	// Events for Progress
	public void addProgressListener(Object eventNotifyingObj,
									ProgressListener listener) {
		progress(eventNotifyingObj).addListener(listener);
	}

	public void removeProgressListener(Object eventNotifyingObj,
									   ProgressListener listener) {
		if (progress(eventNotifyingObj).removeListener(listener) == 0) {
			progressMap.remove(eventNotifyingObj);
		}
	}

	// API Reconnection Events
	public final Dispatcher reconnect(PersistenceManagerFactory key) {
		return reconnectDispatcher;
	}

	/**
	 ****************** DATABASE EVENTS ************************************
	 */

	public void fireOpen(LocalPersManagerFactory pmfFactory) {
		// The delegate hears of the open before local preOpen listeners; the factory-level fire
		// methods below follow the same delegate-first order.
		es.fireOpen(pmfFactory);

		Object[] listeners = databaseDispatcher.listeners();
		// null means no database listener was ever added; after all listeners are removed the
		// array is empty and the loop simply does nothing.
		if (listeners == null) {
			return;
		}
		// One event object is shared by all listeners of this call.
		final DatabaseEvent ev = new DatabaseEvent(pmfFactory, DatabaseEvent.PRE_OPEN);
		for (int i = 0; i < listeners.length; i++) {
			((DatabaseListener)listeners[i]).preOpen(ev);
		}
	}

	public void fireOpened(LocalPersManagerFactory pmfFactory) {
		es.fireOpened(pmfFactory);

		Object[] listeners = databaseDispatcher.listeners();
		if (listeners == null) {
			return;
		}
		final DatabaseEvent ev = new DatabaseEvent(pmfFactory, DatabaseEvent.POST_OPEN);
		for (int i = 0; i < listeners.length; i++) {
			((DatabaseListener)listeners[i]).postOpen(ev);
		}
	}

	public void fireClose(LocalPersManagerFactory pmfFactory) {
		es.fireClose(pmfFactory);

		Object[] listeners = databaseDispatcher.listeners();
		if (listeners == null) {
			// Operation resources are released on factory close even when no database listener
			// exists.
			closeAllOperations();
			return;
		}
		final DatabaseEvent ev = new DatabaseEvent(pmfFactory, DatabaseEvent.PRE_CLOSE);
		for (int i = 0; i < listeners.length; i++) {
			((DatabaseListener)listeners[i]).preClose(ev);
		}

		// Operation resources are released only after every preClose listener returns; a listener
		// that throws causes this release to be skipped.
		closeAllOperations();
	}

	public void fireClosed(LocalPersManagerFactory pmfFactory) {
		es.fireClosed(pmfFactory);

		Object[] listeners = databaseDispatcher.listeners();
		if (listeners == null) {
			return;
		}
		final DatabaseEvent ev = new DatabaseEvent(pmfFactory, DatabaseEvent.POST_CLOSE);
		for (int i = 0; i < listeners.length; i++) {
			((DatabaseListener)listeners[i]).postClose(ev);
		}
	}

	public void fireCreate(LocalPersManagerFactory pmfFactory) {
		es.fireCreate(pmfFactory);

		Object[] listeners = databaseDispatcher.listeners();
		if (listeners == null) {
			return;
		}
		// A pre-create event has no PersistenceManager yet, so null is passed for it.
		final PersistenceManagerEvent ev = new PersistenceManagerEvent
			(pmfFactory, null, PersistenceManagerEvent.PM_PRE_CREATE);
		for (int i = 0; i < listeners.length; i++) {
			((DatabaseListener)listeners[i]).preCreate(ev);
		}
	}

	public void fireCreated(LocalPersistenceManager pmgr) {
		es.fireCreated(pmgr);

		Object[] listeners = databaseDispatcher.listeners();
		if (listeners == null) {
			return;
		}
		// The post-create event carries the new manager and the factory it reports.
		final PersistenceManagerEvent ev = new PersistenceManagerEvent
			(pmgr.getPersistenceManagerFactory(), pmgr, PersistenceManagerEvent.PM_POST_CREATE);
		for (int i = 0; i < listeners.length; i++) {
			((DatabaseListener)listeners[i]).postCreate(ev);
		}
	}

	/**
	 * Order differs from the other fire methods: preDestroy listeners run first, then the
	 * manager's operation and concurrency entries are closed, and the delegate is told last.
	 */
	public void fireClose(LocalPersistenceManager pmgr) {
		Object[] listeners = databaseDispatcher.listeners();
		if (listeners == null) {
			// The no-listener path performs the same cleanup and delegate call as the full path
			// below.
			closeAll(operationsMap, pmgr);
			closeAll(concurrencyMap, pmgr);
			es.fireClose(pmgr);
			return;
		}
		final PersistenceManagerEvent ev = new PersistenceManagerEvent
			(pmgr.getPersistenceManagerFactory(), pmgr, PersistenceManagerEvent.PM_PRE_DESTROY);
		for (int i = 0; i < listeners.length; i++) {
			((DatabaseListener)listeners[i]).preDestroy(ev);
		}

		closeAll(operationsMap, pmgr);
		closeAll(concurrencyMap, pmgr);

		es.fireClose(pmgr);
	}

	/**
	 * The event's factory comes from the argument, not from pmgr.getPersistenceManagerFactory() as
	 * in the create and pre-destroy events.
	 */
	public void fireClosed(LocalPersManagerFactory pmfFactory, LocalPersistenceManager pmgr) {
		es.fireClosed(pmfFactory, pmgr);

		Object[] listeners = databaseDispatcher.listeners();
		if (listeners == null) {
			return;
		}

		final PersistenceManagerEvent ev = new PersistenceManagerEvent
			(pmfFactory, pmgr, PersistenceManagerEvent.PM_POST_DESTROY);
		for (int i = 0; i < listeners.length; i++) {
			((DatabaseListener)listeners[i]).postDestroy(ev);
		}
	}

	/**
	 ****************** TRANSACTION EVENTS *********************************
	 */

	private Object[] txnListeners(LocalPersistenceManager pmgr) {
		// Looks up without creating, so firing for a manager with no transaction listeners adds no
		// map entry.
		final Dispatcher diter = getDispatcher(transactionMap, pmgr);
		if (diter == null) {
			return null;
		}
		return diter.listeners();
	}

	public void fireBegin(LocalPersistenceManager pmgr, int kind) {
		es.fireBegin(pmgr, kind);

		Object[] listeners = txnListeners(pmgr);
		if (listeners == null) {
			return;
		}
		// The try covers every listener, so the first listener that throws stops the rest; its
		// exception is rethrown as the retryable runtime exception built by the manager's binding
		// support.
		try {
			final TransactionEvent ev = new TransactionEvent(pmgr, TransactionEvent.BEGIN);
			for (int i = 0; i < listeners.length; i++) {
				((TransactionListener)listeners[i]).begin(ev);
			}
		} catch (Exception e) { // arbitrary user listener
			throw pmgr.bindingSupport().canRetryRuntime("begin failed", e).Throw();
		}
	}

	public void fireBegun(LocalPersistenceManager pmgr, int kind) {
		es.fireBegun(pmgr, kind);

		Object[] listeners = txnListeners(pmgr);
		if (listeners == null) {
			return;
		}
		// Begun listeners are called without wrapping, so their exceptions propagate as thrown.
		final TransactionEvent ev = new TransactionEvent(pmgr, TransactionEvent.BEGUN);
		for (int i = 0; i < listeners.length; i++) {
			((TransactionListener)listeners[i]).begun(ev);
		}
	}

	/**
	 * Checkpoint and commit both reach listeners through verify; they differ only in the event id.
	 */
	public void fireCheckpoint(LocalPersistenceManager pmgr, int kind) {
		es.fireCheckpoint(pmgr, kind);

		Object[] listeners = txnListeners(pmgr);
		if (listeners == null) {
			return;
		}

		try {
			final TransactionEvent ev = new TransactionEvent(pmgr, TransactionEvent.CHECKPOINT_VERIFY);

			for (int i = 0; i < listeners.length; i++) {
				((TransactionListener)listeners[i]).verify(ev);
			}
		} catch (Exception e) { // arbitrary user listener
			throw pmgr.bindingSupport().canRetryRuntime("verify failed", e).Throw();
		}
	}

	public void fireCheckpointed(LocalPersistenceManager pmgr, boolean succeeded) {
		es.fireCheckpointed(pmgr, succeeded);

		Object[] listeners = txnListeners(pmgr);
		if (listeners == null) {
			return;
		}
		// succeeded chooses the callback: checkpointed on success, checkpointFailed otherwise.
		if (succeeded == true) {
			final TransactionEvent ev = new TransactionEvent(pmgr, TransactionEvent.CHECKPOINTED);
			for (int i = 0; i < listeners.length; i++) {
				((TransactionListener)listeners[i]).checkpointed(ev);
			}
		} else {
			final TransactionEvent ev = new TransactionEvent(pmgr, TransactionEvent.CHECKPOINT_FAILED);
			for (int i = 0; i < listeners.length; i++) {
				((TransactionListener)listeners[i]).checkpointFailed(ev);
			}
		}
	}

	public void fireCommit(LocalPersistenceManager pmgr, int kind) {
		es.fireCommit(pmgr, kind);

		Object[] listeners = txnListeners(pmgr);
		if (listeners == null) {
			return;
		}

		try {
			final TransactionEvent ev = new TransactionEvent(pmgr, TransactionEvent.COMMIT_VERIFY);

			for (int i = 0; i < listeners.length; i++) {
				((TransactionListener)listeners[i]).verify(ev);
			}
		} catch (Exception e) { // arbitrary user listener
			throw pmgr.bindingSupport().canRetryRuntime("verify failed", e).Throw();
		}
	}

	public void fireCommitted(LocalPersistenceManager pmgr, boolean succeeded) {
		es.fireCommitted(pmgr, succeeded);

		Object[] listeners = txnListeners(pmgr);
		if (listeners == null) {
			return;
		}
		// Same split as fireCheckpointed, using committed and commitFailed.
		if (succeeded == true) {
			final TransactionEvent ev = new TransactionEvent(pmgr, TransactionEvent.COMMITTED);
			for (int i = 0; i < listeners.length; i++) {
				((TransactionListener)listeners[i]).committed(ev);
			}
		} else {
			final TransactionEvent ev = new TransactionEvent(pmgr, TransactionEvent.COMMIT_FAILED);
			for (int i = 0; i < listeners.length; i++) {
				((TransactionListener)listeners[i]).commitFailed(ev);
			}
		}
	}

	public void fireAbort(LocalPersistenceManager pmgr, int kind) {
		es.fireAbort(pmgr, kind);

		Object[] listeners = txnListeners(pmgr);
		if (listeners == null) {
			return;
		}

		try {
			// Rollback listener failures receive the same retryable wrapping as begin and verify.
			final TransactionEvent ev = new TransactionEvent(pmgr, TransactionEvent.ROLLBACK);
			for (int i = 0; i < listeners.length; i++) {
				((TransactionListener)listeners[i]).rollback(ev);
			}
		} catch (Exception e) { // arbitrary user listener
			throw pmgr.bindingSupport().canRetryRuntime("rollback failed", e).Throw();
		}
	}

	public void fireAborted(LocalPersistenceManager pmgr, boolean succeeded) {
		es.fireAborted(pmgr, succeeded);

		Object[] listeners = txnListeners(pmgr);
		if (listeners == null) {
			return;
		}
		// succeeded goes only to the delegate; listeners always receive ROLLEDBACK through
		// rolledBack.
		final TransactionEvent ev = new TransactionEvent(pmgr, TransactionEvent.ROLLEDBACK);
		for (int i = 0; i < listeners.length; i++) {
			((TransactionListener)listeners[i]).rolledBack(ev);
		}
	}

	/**
	 * Lock attempts go only to the delegate; no local listener receives them.
	 */
	public void fireTryLock(LocalPersistenceManager pmgr, Object identity, int type) {
		es.fireTryLock(pmgr, identity, type);
	}

	/**
	 * The delegate's answer is returned unchanged.
	 */
	public boolean fireTryLocked(LocalPersistenceManager pmgr, Object id, int type, RuntimeException e) {
		return es.fireTryLocked(pmgr, id, type, e);
	}

	/**
	 ****************** SCHEMA EVOLUTION EVENTS ****************************
	 */

	public boolean fireConvert(LocalPersistenceManager pmgr, Object instance,
							   Map attrsInDB, Map attrsNeedConvert) {

		// A true result from the delegate means the conversion is done, and local conversion
		// listeners are not asked.
		if (es.fireConvert(pmgr, instance, attrsInDB, attrsNeedConvert)) {
			return true;
		}

		boolean succeeded = false;

		Object[] listeners = conversionDispatcher.listeners();
		if (listeners == null) {
			return false;
		}
		final ConversionEvent ev = new ConversionEvent(pmgr, instance, attrsInDB, attrsNeedConvert);
		// Listeners share one event and are asked in order until one marks it succeeded. With
		// three listeners where the second succeeds, the third is not called and true is returned.
		// With none registered, or none succeeding, the result is false.
		for (int i = 0; i < listeners.length && succeeded == false; i++) {
			((ConversionListener)listeners[i]).converted(ev);
			succeeded = ev.getConversionSucceeded();
		}

		return succeeded;
	}

	/**
	 * Finds operation listeners by resource alone; pmfFactory takes no part in the lookup, and a
	 * resource never registered or already closed yields null.
	 */
	private Object[] opsOf(LocalPersManagerFactory pmfFactory, Resource res) {
		final Dispatcher diter = (Dispatcher)resource2Operations.get(res);
		if (diter == null) {
			return null;
		}
		return diter.listeners();
	}


	/**
	 * Concurrency counterpart of opsOf, reading resource2Concurrency.
	 */
	private Object[] consOf(LocalPersManagerFactory pmfFactory, Resource res) {
		final Dispatcher diter = (Dispatcher)resource2Concurrency.get(res);
		if (diter == null) {
			return null;
		}
		return diter.listeners();
	}

	/**
	 ****************** OPERATION EVENTS ***********************************
	 */

	public void fireUpdated(LocalPersManagerFactory pmfFactory, Object operObj, Resource res) {
		es.fireUpdated(pmfFactory, operObj, res);

		// Listeners are found through the resource the factory returned from enableOperationEvent,
		// not through operObj.
		Object[] listeners = opsOf(pmfFactory, res);
		if (listeners == null) {
			return;
		}

		final OperationEvent ev = new OperationEvent(operObj, OperationEvent.UPDATED);
		for (int i = 0; i < listeners.length; i++) {
			((OperationListener)listeners[i]).updated(ev);
		}
	}

	public void fireInserted(LocalPersManagerFactory pmfFactory, Object operObj, Resource res) {
		es.fireInserted(pmfFactory, operObj, res);

		Object[] listeners = opsOf(pmfFactory, res);
		if (listeners == null) {
			return;
		}
		final OperationEvent ev = new OperationEvent(operObj, OperationEvent.INSERTED);
		for (int i = 0; i < listeners.length; i++) {
			((OperationListener)listeners[i]).inserted(ev);
		}
	}

	public void fireDeleted(LocalPersManagerFactory pmfFactory, Object operObj, Resource res) {
		es.fireDeleted(pmfFactory, operObj, res);

		Object[] listeners = opsOf(pmfFactory, res);
		if (listeners == null) {
			return;
		}
		final OperationEvent ev = new OperationEvent(operObj, OperationEvent.DELETED);
		for (int i = 0; i < listeners.length; i++) {
			((OperationListener)listeners[i]).deleted(ev);
		}
	}

	/**
	 ****************** CONCURRENCY EVENTS *********************************
	 */
	public void fireLocked(LocalPersManagerFactory pmfFactory, Object operObj, Resource res) {
		es.fireLocked(pmfFactory, operObj, res);

		Object[] listeners = consOf(pmfFactory, res);
		if (listeners == null) {
			return;
		}
		// Concurrency listeners also receive an OperationEvent, with LOCKED or UNLOCKED as its id.
		final OperationEvent ev = new OperationEvent(operObj, OperationEvent.LOCKED);
		for (int i = 0; i < listeners.length; i++) {
			((ConcurrencyListener)listeners[i]).locked(ev);
		}
	}


	public void fireUnlocked(LocalPersManagerFactory pmfFactory, Object operObj, Resource res) {
		es.fireUnlocked(pmfFactory, operObj, res);

		Object[] listeners = consOf(pmfFactory, res);
		if (listeners == null) {
			return;
		}
		final OperationEvent ev = new OperationEvent(operObj, OperationEvent.UNLOCKED);
		for (int i = 0; i < listeners.length; i++) {
			((ConcurrencyListener)listeners[i]).unlocked(ev);
		}
	}

	/**
	 ****************** OBJECT EVENTS **************************************
	 */

	private Object[] objectList(LocalPersistenceManager pmgr) {
		// Plain lookup without creating; a manager with no persistent-object listeners yields
		// null.
		final Dispatcher diter = (Dispatcher)objectsMap.get(pmgr);
		if (diter == null) {
			return null;
		}
		return diter.listeners();
	}

	private Object[] progressList(Object model) {
		// Uses the same object that was passed to addProgressListener; an unregistered source
		// yields null.
		final Dispatcher diter = (Dispatcher)progressMap.get(model);
		if (diter == null) {
			return null;
		}
		return diter.listeners();
	}

	public void fireActivated(LocalPersistenceManager pmgr, Object oid, boolean fgRead) {
		es.fireActivated(pmgr, oid, fgRead);

		Object[] objects = objectList(pmgr);
		if (objects == null) {
			return;
		}

		// fgRead true marks the activation as served from transient memory, and false marks it as
		// loaded from the database.
		final int kind = (fgRead == true) ? PersistentObjectEvent.FROM_TRANSIENT_MEMORY : PersistentObjectEvent.FROM_DATABASE;

		final PersistentObjectEvent ev = new PersistentObjectEvent(oid, PersistentObjectEvent.ACTIVATED, kind);
		for (int i = 0; i < objects.length; i++) {
			((PersistentObjectListener)objects[i]).activated(ev);
		}
	}

	public void fireDeactivated(LocalPersistenceManager pmgr, Object oid) {
		es.fireDeactivated(pmgr, oid);

		Object[] objects = objectList(pmgr);
		if (objects == null) {
			return;
		}

		// Events with no meaningful kind pass 0.
		final PersistentObjectEvent ev = new PersistentObjectEvent(oid, PersistentObjectEvent.DEACTIVATED, 0);
		for (int i = 0; i < objects.length; i++) {
			((PersistentObjectListener)objects[i]).deactivated(ev);
		}
	}

	public void firePreRead(LocalPersistenceManager pmgr, Object oid) {
		es.firePreRead(pmgr, oid);

		Object[] objects = objectList(pmgr);
		if (objects == null) {
			return;
		}

		final PersistentObjectEvent ev = new PersistentObjectEvent(oid, PersistentObjectEvent.PRE_READ, 0);
		for (int i = 0; i < objects.length; i++) {
			((PersistentObjectListener)objects[i]).preRead(ev);
		}
	}

	public void firePostRead(LocalPersistenceManager pmgr, Object oid) {
		es.firePostRead(pmgr, oid);

		Object[] objects = objectList(pmgr);
		if (objects == null) {
			return;
		}

		final PersistentObjectEvent ev = new PersistentObjectEvent(oid, PersistentObjectEvent.POST_READ, 0);
		for (int i = 0; i < objects.length; i++) {
			((PersistentObjectListener)objects[i]).postRead(ev);
		}
	}

	public void firePreModify(LocalPersistenceManager pmgr, Object eventSource) {
		es.firePreModify(pmgr, eventSource);

		Object[] objects = objectList(pmgr);
		if (objects == null) {
			return;
		}
		// Pre-modify is always reported with kind UPDATE.
		final PersistentObjectEvent ev = new PersistentObjectEvent(eventSource, PersistentObjectEvent.PRE_MODIFY, PersistentObjectEvent.UPDATE);
		for (int i = 0; i < objects.length; i++) {
			((PersistentObjectListener)objects[i]).preModify(ev);
		}
	}

	public void firePreWrite(LocalPersistenceManager pmgr, Object eventSource, boolean isInsert) {
		es.firePreWrite(pmgr, eventSource, isInsert);

		Object[] objects = objectList(pmgr);
		if (objects == null) {
			return;
		}
		// isInsert selects INSERT or UPDATE as the event kind.
		final int kind = isInsert == true ? PersistentObjectEvent.INSERT : PersistentObjectEvent.UPDATE;
		final PersistentObjectEvent ev = new PersistentObjectEvent(eventSource, PersistentObjectEvent.PRE_WRITE, kind);
		for (int i = 0; i < objects.length; i++) {
			((PersistentObjectListener)objects[i]).preWrite(ev);
		}
	}

	public void firePostWrite(LocalPersistenceManager pmgr, Object eventSource, boolean persistentTransaction, boolean insert) {
		es.firePostWrite(pmgr, eventSource, persistentTransaction, insert);

		Object[] objects = objectList(pmgr);
		if (objects == null) {
			return;
		}
		// persistentTransaction reaches only the delegate; listeners see only the insert flag, as
		// INSERT or UPDATE.
		final int kind = insert == true ? PersistentObjectEvent.INSERT : PersistentObjectEvent.UPDATE;
		final PersistentObjectEvent ev = new PersistentObjectEvent(eventSource, PersistentObjectEvent.POST_WRITE, kind);
		for (int i = 0; i < objects.length; i++) {
			((PersistentObjectListener)objects[i]).postWrite(ev);
		}
	}

	public void firePreDelete(LocalPersistenceManager pmgr, Object eventSource) {
		es.firePreDelete(pmgr, eventSource);

		Object[] objects = objectList(pmgr);
		if (objects == null) {
			return;
		}
		final PersistentObjectEvent ev = new PersistentObjectEvent(eventSource, PersistentObjectEvent.PRE_DELETE, 0);
		for (int i = 0; i < objects.length; i++) {
			((PersistentObjectListener)objects[i]).preDelete(ev);
		}
	}

	public void firePostDelete(LocalPersistenceManager pmgr, Object eventSource, boolean persistentTransaction) {
		es.firePostDelete(pmgr, eventSource, persistentTransaction);

		Object[] objects = objectList(pmgr);
		if (objects == null) {
			return;
		}
		// As in firePostWrite, persistentTransaction was forwarded to the delegate only.
		final PersistentObjectEvent ev = new PersistentObjectEvent(eventSource, PersistentObjectEvent.POST_DELETE, 0);
		for (int i = 0; i < objects.length; i++) {
			((PersistentObjectListener)objects[i]).postDelete(ev);
		}
	}

	/**
	 ******************* RECONNECT EVENTS **************************************
	 */
	public boolean fireDisconnected(LocalPersManagerFactory pmfFactory, Exception e) {
		// The delegate's result is not used; the return value comes from local listeners alone.
		es.fireDisconnected(pmfFactory, e);

		Object[] objects = reconnectDispatcher.listeners();

		// With no reconnect listeners the result defaults to true.
		if (objects == null) {
			return true;
		}

		final ReconnectEvent ev = new ReconnectEvent(ReconnectEvent.PRE_RECONNECT, e, null);

		// Every listener is called even after one returns false, and any false makes the result
		// false. For example, listeners answering true, false, true give false, with all three
		// notified.
		boolean succeeded = true;
		for (int i = 0; i < objects.length; i++) {
			if (((ReconnectListener)objects[i]).disconnected(ev) == false) {
				succeeded = false;
			}
		}

		return succeeded;
	}

	public void fireReconnectSucceeded(LocalPersManagerFactory pmfFactory, Exception e) {
		es.fireReconnectSucceeded(pmfFactory, e);

		Object[] objects = reconnectDispatcher.listeners();
		if (objects == null) {
			return;
		}

		final ReconnectEvent ev = new ReconnectEvent(ReconnectEvent.RECONNECT_SUCCEEDED, e, null);

		for (int i = 0; i < objects.length; i++) {
			((ReconnectListener)objects[i]).reconnectSucceeded(ev);
		}
	}

	/**
	 * Works like fireDisconnected but defaults to false when no reconnect listener exists; with
	 * listeners, the result is true only if none returns false.
	 */
	public boolean fireReconnectFailed(LocalPersManagerFactory pmfFactory, Exception e, Exception f) {
		es.fireReconnectFailed(pmfFactory, e, f);

		Object[] objects = reconnectDispatcher.listeners();

		if (objects == null) {
			return false;
		}

		final ReconnectEvent ev = new ReconnectEvent(ReconnectEvent.RECONNECT_FAILED, e, f);

		boolean succeeded = true;
		for (int i = 0; i < objects.length; i++) {
			if (((ReconnectListener)objects[i]).reconnectFailed(ev) == false) {
				succeeded = false;
			}
		}

		return succeeded;
	}

	/**
	 ******************* PROGRESS EVENTS **************************************
	 */
	public boolean fireProgressStarted(Object eventSource) {
		// Starts from the delegate's answer. Listeners can only lower it to false, never raise it.
		boolean retVal = es.fireProgressStarted(eventSource);

		Object[] objects = progressList(eventSource);

		if (objects == null) {
			return retVal;
		}

		final ProgressEvent ev = new ProgressEvent(eventSource, ProgressEvent.STARTING);

		// A cancellation exception, as judged by the factory's binding support, sets the result to
		// false and continues with the next listener; any other RuntimeException is rewrapped and
		// ends the loop. For example, a delegate answering true, a first listener that cancels and
		// a second that returns normally give false.
		for (int i = 0; i < objects.length; i++) {
			try {
				((ProgressListener)objects[i]).starting(ev);
			} catch (RuntimeException e) {
				if (lpmf.bindingSupport().isProgressCancel(e)) {
					retVal = false;
				} else {
					// The rewrapped exception keeps the original message and cause.
					throw lpmf.bindingSupport().runtime(e.getMessage(), e).Throw();
				}
			}
		}

		return retVal;
	}

	public boolean fireProgress(Object eventSource, int percentage) {
		boolean retVal = es.fireProgress(eventSource, percentage);
		Object[] objects = progressList(eventSource);

		if (objects == null) {
			return retVal;
		}

		// Same pattern as fireProgressStarted; the percentage travels in a PROGRESS event.
		final ProgressEvent ev = new ProgressEvent(eventSource, ProgressEvent.PROGRESS, percentage);

		for (int i = 0; i < objects.length; i++) {
			try {
				((ProgressListener)objects[i]).progress(ev);
			} catch (RuntimeException e) {
				if (lpmf.bindingSupport().isProgressCancel(e)) {
					retVal = false;
				} else {
					throw lpmf.bindingSupport().runtime(e.getMessage(), e).Throw();
				}

			}
		}

		return retVal;
	}

	public boolean fireProgressFinished(Object eventSource) {
		boolean retVal = es.fireProgressFinished(eventSource);
		Object[] objects = progressList(eventSource);

		if (objects == null) {
			return retVal;
		}

		// Finish notifications follow the same cancellation rules, so a listener can still signal
		// cancel here.
		final ProgressEvent ev = new ProgressEvent(eventSource, ProgressEvent.FINISHED);

		for (int i = 0; i < objects.length; i++) {
			try {
				((ProgressListener)objects[i]).finished(ev);
			} catch (RuntimeException e) {
				if (lpmf.bindingSupport().isProgressCancel(e)) {
					retVal = false;
				} else {
					throw lpmf.bindingSupport().runtime(e.getMessage(), e).Throw();
				}
			}
		}

		return retVal;
	}

	public boolean fireProgressInfo(Object eventSource, String shortText,
									String longText, int progress) {
		boolean retVal = es.fireProgressInfo(eventSource, shortText, longText,
			progress);

		Object[] objects = progressList(eventSource);

		if (objects == null) {
			return retVal;
		}

		// Information events carry both texts and the progress value.
		final ProgressEvent ev = new ProgressEvent(eventSource, shortText, longText, progress);

		for (int i = 0; i < objects.length; i++) {
			try {
				((ProgressListener)objects[i]).information(ev);
			} catch (RuntimeException e) {
				if (lpmf.bindingSupport().isProgressCancel(e)) {
					retVal = false;
				} else {
					throw lpmf.bindingSupport().runtime(e.getMessage(), e).Throw();
				}
			}
		}
		// false if the delegate or any listener signalled cancellation.
		return retVal;
	}
}
