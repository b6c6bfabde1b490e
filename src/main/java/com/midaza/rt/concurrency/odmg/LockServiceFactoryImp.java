/*
 * Turns lock requests into operations submitted to a concurrency-control scheduler, choosing each
 * object lock operation from static tables indexed by the transaction's isolation level.
 * initialize builds the scheduler unless the concurrency section disables it, and
 * createLockService returns null when there is none. Each lock service keeps a parent transaction
 * context and, when the transaction downgrades locks on checkpoints, a child context that is
 * replaced at each checkpoint. Scheduler results become a normal return, a transaction-aborted
 * exception or a lock-not-granted exception. setCacheRevocation needs the scheduler, so it must
 * follow a successful initialize, and it must precede createLockService for the revocation context
 * to become the parent's parent.
 */
package com.midaza.rt.concurrency.odmg;

import com.midaza.jdo.Locks;
import com.midaza.rt.concurrency.CCSConstants;
import com.midaza.rt.concurrency.CCSException;
import com.midaza.rt.concurrency.ConcurrencyControlService;
import com.midaza.rt.concurrency.ConcurrentOperation;
import com.midaza.rt.concurrency.Scheduler;
import com.midaza.rt.concurrency.SchedulerResult;
import com.midaza.rt.concurrency.TransactionContext;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.db.LockService;
import com.midaza.rt.db.LockServiceFactory;
import com.midaza.rt.db.TransactionFlags;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.scope.Scope;

public class LockServiceFactoryImp
	implements CCSConstants, LockServiceFactory
{
	
	/**
	 * Upgrade operation code; it appears only in the upgradeLock table.
	 */
	private final static byte OP_UPGRADE = 4;

	/**
	 * These values are used directly as array indexes, so txn.getIsolationLevel() must return 0 to
	 * 3 or the table lookups in setLock fail.
	 */
	private final static int DIRTY_READ = 0;
	private final static int NON_REPEATABLE_READ = 1;
	private final static int REPEATABLE_READ = 2;
	private final static int SERIALIZABLE = 3;


	/**
	 * Each table holds one operation per isolation level; the same instances are shared by every
	 * lock service.
	 */
	private final static ConcurrentOperation[] readLock = new ConcurrentOperation[4];
	private final static ConcurrentOperation[] upgradeLock = new ConcurrentOperation[4];
	private final static ConcurrentOperation[] writeLock = new ConcurrentOperation[4];
	private final static ConcurrentOperation[] deleteLock = new ConcurrentOperation[4];
	static {
		// locks to run at dirty read
		readLock[DIRTY_READ] = new ConcurrentOperation(OP_READ, (byte) 0);
		upgradeLock[DIRTY_READ] = new ConcurrentOperation(OP_UPGRADE, (byte) 0);
		writeLock[DIRTY_READ] = new ConcurrentOperation(OP_WRITE, (byte) 0);
		deleteLock[DIRTY_READ] = new ConcurrentOperation(OP_DELETE, (byte) 0);		
			
		// locks to run at non-repeatable read
		readLock[NON_REPEATABLE_READ] = new ConcurrentOperation(OP_READ, (byte) 8);
		upgradeLock[NON_REPEATABLE_READ] = new ConcurrentOperation(OP_UPGRADE, (byte) 14);
		writeLock[NON_REPEATABLE_READ] = new ConcurrentOperation(OP_WRITE, (byte) 14);
		deleteLock[NON_REPEATABLE_READ] = new ConcurrentOperation(OP_DELETE, (byte) 15);		
	
		// locks to run at repeatable read
		readLock[REPEATABLE_READ] = new ConcurrentOperation(OP_READ, (byte) 10);
		upgradeLock[REPEATABLE_READ] = new ConcurrentOperation(OP_UPGRADE, (byte) 15);
		writeLock[REPEATABLE_READ] = new ConcurrentOperation(OP_WRITE, (byte) 15);
		deleteLock[REPEATABLE_READ] = new ConcurrentOperation(OP_DELETE, (byte) 15);		
	
		// locks to run at serializable
		readLock[SERIALIZABLE] = readLock[REPEATABLE_READ];
		// Serializable reuses the repeatable-read operation objects, so both levels submit
		// identical requests.
		upgradeLock[SERIALIZABLE] = upgradeLock[REPEATABLE_READ];
		writeLock[SERIALIZABLE] = writeLock[REPEATABLE_READ];
		deleteLock[SERIALIZABLE] = deleteLock[REPEATABLE_READ];
	};



	/**
	 * Class-level operations do not depend on the isolation level.
	 */
	private final static ConcurrentOperation readClassLock = 
		new ConcurrentOperation(OP_READ, (byte) 6);
	private final static ConcurrentOperation writeClassLock = 
		new ConcurrentOperation(OP_WRITE, (byte) 4);
	private final static ConcurrentOperation createClassLock = 
		new ConcurrentOperation(OP_CREATE, (byte) 7);

	/**
	 * Configuration section and key read by initialize; concurrency control is on unless this key
	 * is set to false.
	 */
	public final static String SECTION_CONCURRENCY = "concurrency";
	public final static String KEY_ENABLE = "enable";
			
	private ConcurrencyControlService ccs;
	private Scheduler scheduler;
	/**
	 * Null until setCacheRevocation runs; passed as the parent of every lock service's parent
	 * context.
	 */
	private TransactionContext cacheTxn;
	private LocalPersManagerFactory pmf;

	
	public void initialize(
			Context context,
			Scope scope,
			LocalPersManagerFactory pmf)
	{
		ccs = new ConcurrencyControlService(context);
		this.pmf = pmf;
		try {
			// When disabled, scheduler stays null, createLockService returns null and
			// databaseClosed does nothing.
			if (context.getBoolean(new String[] { SECTION_CONCURRENCY }, KEY_ENABLE, true))
				scheduler = ccs.makeScheduler(scope);
		} catch (ContextException e) {
			throw this.pmf.exception().runtime("cannot initialize lock service", e).Throw();
		} catch (CCSException e) {
			throw this.pmf.exception().runtime("cannot initialize lock service", e).Throw();
		} 
	}

	public LockService createLockService(final LocalTransaction txn)
	{
		if (scheduler == null)
			return null;
		
		return new LockService() {

			private final TransactionContext parent;
			/* The child is created on a checkpoint when the transaction
			 * downgrades its locks on checkpoints; it gets the parent
			 * as its parent.
			 * Write locks and non-read class locks are submitted
			 * for the child if it exists, otherwise for the parent.
			 * On each checkpoint the current child is committed and,
			 * if required, replaced by a new one.
			 * On commit, abort and verify the child is handled
			 * before the parent.
			 */
			private TransactionContext child = null;

			// Set by submitOperation when any result needs verification; verify submits VERIFY
			// only if it is true.
			private boolean needsVerification = false;
			
			{
					// The instance initializer begins the parent context with the transaction's
					// priority, lock timeout and lock retry settings, then calls checkpoint, which
					// commits nothing because child is still null and begins a child only if the
					// downgrade flag is set.
					parent = scheduler.createTransactionContext(cacheTxn);
					parent.setPriority(txn.getPriority());
					parent.setLockTimeOut(txn.getLockTimeOut());
					parent.setLockRetry(txn.getLockRetry());
					submitOperation(parent, null, ConcurrentOperation.BEGIN);
				checkpoint();
			}
				

			private final boolean submitOperation(
				TransactionContext cc,
				Object obj,
				ConcurrentOperation co)
			{
				// A null context, such as an absent child, counts as success, which lets abort,
				// commit and verify submit to both contexts unconditionally.
				if (cc == null)
					return true;
				SchedulerResult result;
				try {
					result = scheduler.submitOperation(cc, obj, co);
				} catch (InterruptedException e) {
					throw pmf.exception().runtime("lock request failed", e).Throw();
				} catch (CCSException e) {
					throw pmf.exception().runtime("lock request failed", e).Throw();
				}
				// Checks run in this order: EXECUTE grants, a result needing verification grants
				// and sets the flag, ABORT throws, REJECT returns false, and anything else is
				// reported as an unknown result.
				if (result == SchedulerResult.EXECUTE)
					return true;
				if (result.needsVerification())
				{
					needsVerification = true;
					return true;
				}
				if (result == SchedulerResult.ABORT)
					throw pmf.exception().transactionAborted().Throw();
				if (result == SchedulerResult.REJECT)
					return false;
				throw pmf.exception().runtime("unknown lock result '" + result + "'").Throw();
			}
	
			public void setLock(LocalStateManager sm, short lockType)
			{
				// returns normally only if the lock was granted
				// or no lock is needed
	
				byte isolationLevel = txn.getIsolationLevel();
				ConcurrentOperation co;
				switch (lockType)
				{
					case Locks.READ:
	
						// At dirty read, read locks skip the scheduler entirely unless the
						// transaction forces them.
						if (isolationLevel == DIRTY_READ && !txn.getForceReadLocks())
							return;
						co = readLock[isolationLevel];
						break;
					case Locks.UPGRADE:
						co = upgradeLock[isolationLevel];
						break;
					case Locks.WRITE:
						co = writeLock[isolationLevel];
						break;
					case Locks.DELETE:
						co = deleteLock[isolationLevel];
						break;
					default:
						throw pmf.exception().runtime("invalid lock mode " + lockType).Throw();
				}
				// Only WRITE locks go to the child; READ, UPGRADE and DELETE always go to the
				// parent. For example, WRITE with a child present is submitted to the child, while
				// DELETE in the same state goes to the parent.
				if (!submitOperation((lockType == Locks.WRITE && child != null ? child : parent), new Integer(sm._pt_getLVal()), co))
				{
					// Upgrade is named explicitly; the other modes use the operation's own string
					// form in the message.
					String opName = lockType == Locks.UPGRADE ? "upgrade" : co.toString();
					throw pmf.exception().lockNotGranted(
						opName + " lock for object with id " + sm.getId() + " on behalf of " + txn + " not granted")
						.Throw(); 
				}
	
			}
	
			// Locks are never released one at a time; the contexts end only through the COMMIT or
			// ABORT submitted by commit, abort and checkpoint.
			public void unsetLock(LocalStateManager sm, short lockMode)
			{
				// noop
			}
		
			public void setClassLock(short cid, short lockMode)
			{
				ConcurrentOperation co;
				switch (lockMode)
				{
					case Locks.READ: // existing
						co = readClassLock;						
						break;
					case Locks.WRITE: // writable
						co = writeClassLock;
						break;
					case Locks.CREATE: // creatable
						co = createClassLock;
						break;
					default:
						throw pmf.exception().runtime("invalid lock mode " + lockMode).Throw();
				}
				// READ class locks always go to the parent; WRITE and CREATE go to the child when
				// one exists. The class is identified by its boxed class id.
				if (!submitOperation((lockMode != Locks.READ && child != null ? child : parent), new Short(cid), co))
				{
					throw pmf.exception().lockNotGranted(
						co + " lock for class " + txn.getLocalPersistenceManager().getClassManager().getClassName(cid) + " on behalf of " + txn + " not granted")
						.Throw(); 					
				}
			}
	
			public void abort()
			{
				// The child is ended before its parent, matching commit and verify.
				submitOperation(child, null, ConcurrentOperation.ABORT);
				submitOperation(parent, null, ConcurrentOperation.ABORT);
			}
	
			public void commit()
			{
				submitOperation(child, null, ConcurrentOperation.COMMIT);
				submitOperation(parent, null, ConcurrentOperation.COMMIT);
			}
	
			public void checkpoint()
			{
				// When the downgrade flag is set, the committed child is replaced by a fresh one
				// whose parent is the parent context and whose priority matches it.
				submitOperation(child, null, ConcurrentOperation.COMMIT);
				if ((txn.getFlags() & TransactionFlags.MASK_DOWNGRADE_LOCKS_ON_CHECKPOINT) != 0)
				{
					child = scheduler.createTransactionContext(parent);
					child.setPriority(parent.getPriority());
					submitOperation(child, null, ConcurrentOperation.BEGIN);
				}
			}

			public void verify()
			{
				if (needsVerification)
				{
					submitOperation(child, null, ConcurrentOperation.VERIFY);
					submitOperation(parent, null, ConcurrentOperation.VERIFY);
				}
			}
			
			public boolean supportsImplicitReadLocks()
			{
				// Constant false: this service never treats read locks as implicit.
				return false;
			}
	
		};
	}
	
	public void setCacheRevocation(Object revocationTable)
	{
		// Each call replaces cacheTxn, so only lock services created afterwards get the new
		// revocation context.
		cacheTxn = scheduler.createTransactionContext(null);
		cacheTxn.setRevocation(revocationTable);
	}

	public void databaseClosed()
	{
		try {
			// The scheduler may be null when concurrency control was disabled; a close failure is
			// rethrown as a runtime exception.
			if (scheduler != null)
				scheduler.close();	
		} catch (CCSException e) {
			throw pmf.exception().runtime("closing scheduler failed", e).Throw();					
		}
	}


}
