package com.midaza.rt.concurrency.scheduler.sieve;

import com.midaza.rt.concurrency.ConcurrentOperation;
import com.midaza.rt.concurrency.TransactionContext;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Lock state of one object: any number of readers with a count per transaction, plus one holder
 * each for write, upgrade and delete. Holders whose transaction became inactive are dropped only
 * when they are next checked.
 */
class LockEntry {
	
	public static final boolean DEBUG = false;

	private long objId; // the unique id of the object
	// the hashmap stores the transction contexts of the read-locks with a counter
	// to indicate how man times a given transaction has aquired a lock for the
	// given object.
	private HashMap readLocks;
	private static final int INITIAL_MAP_CAPACITY = 5;
	
	// stores the transaction witch UPGRADE the given data object.
	private int upgradeLockCount;
	private TransactionContext upgradeTxn;
	
	// stores the transaction witch WRITE to the given data object.
	private int writeLockCount;
	private TransactionContext writeTxn;
	
	// stores the transaction witch DELET the given data object.
	private int deleteLockCount;
	private TransactionContext deleteTxn;
	
	/**
	 * Throws a RuntimeException if the given condition does not hold.
	 * @param aCondition
	 * @param aAssertMsg
	 */
	private void assure(boolean aCondition, String aAssertMsg){
		if(!aCondition){
			throw new RuntimeException("ASSERTION FAILED: " + aAssertMsg);
		}
	}
	
	/*
	 * Searches to conflicting read lock.
	 * Returns the first read lock held by another active transaction.
	 * During the search the last inactive transaction seen
	 * is removed from the read locks.
	 * @param aCurrentTxnCtx
	 * @return conflicting read lock or null.
	 */
	private TransactionContext readConflict(TransactionContext aCurrentTxnCtx){	
		// Removal waits until the iterator is no longer used, which avoids a
		// ConcurrentModificationException. Only the last inactive reader seen is removed per call.
		TransactionContext inactiveTransaction = null;
		Iterator list = readLocks.keySet().iterator();
		while (list.hasNext()){
			TransactionContext readLocken = (TransactionContext)list.next();
			if(!readLocken.isActive()){
				inactiveTransaction = readLocken;
				continue;
			}
			if(readLocken != aCurrentTxnCtx){
				// remove incativ transaction
				if(inactiveTransaction != null){
					readLocks.remove(inactiveTransaction);
				}
				return readLocken;
			}
		}
		if(inactiveTransaction != null){
			readLocks.remove(inactiveTransaction);
		}
		return null;
	}
	
	/**
	 * Constructor. All that is needed to know is an unique id.
	 * @param aObjId
	 */
	public LockEntry(long aObjId){
		objId = aObjId;
	}
	
	/**
	 * returns the unique id of the data object represented
	 * by this lock entry.
	 * @return
	 */
	public long getObjId(){
		return objId;
	}

	/**
	 * Method should be used to check if to operation is conflicting
	 * with this locke entry.
	 * @param aOp
	 * @param aCurrentTxnCtx
	 * @return the conflicting transaction context ore null.
	 */
	public synchronized TransactionContext isConflicting(ConcurrentOperation aOp, TransactionContext aCurrentTxnCtx){
		// Only the acquire codes 1, 2, 4 and 8 are checked; every other operation never conflicts.
		byte op = aOp.toByte();
		if(!(op == 1 ||
			 op == 2 ||
			 op == 4 ||
			 op == 8)){
			return null;
		}
		
		if(writeTxn != null){
			if(!writeTxn.isActive()){
				writeTxn = null;
			}
		}
		// A transaction never conflicts with its own lock. Checks run write, upgrade, delete,
		// read, and the first conflicting holder is returned.
		if((writeTxn != null) && (aCurrentTxnCtx != writeTxn)){
			if(aOp.isConflicting(ConcurrentOperation.WRITE)){
				return writeTxn;
			}
		}
		
		if(upgradeTxn != null){
			if(!upgradeTxn.isActive()){
				upgradeTxn = null;
			}
		}
		
		if((upgradeTxn != null) && (aCurrentTxnCtx != upgradeTxn)){
			if(aOp.isConflicting(ConcurrentOperation.CREATE)){
				return upgradeTxn;
			}
		}

		if(deleteTxn != null){
			if(!deleteTxn.isActive()){
				deleteTxn = null;
			}
		}
		if((deleteTxn != null) && (aCurrentTxnCtx != deleteTxn)){
			if(aOp.isConflicting(ConcurrentOperation.DELETE)){
				return deleteTxn;
			}
		}

		if((readLocks != null) && (readLocks.size() > 0)){
			if(aOp.isConflicting(ConcurrentOperation.READ)){
				TransactionContext readConflict = readConflict(aCurrentTxnCtx);
				if(readConflict != null){
					return readConflict;
				}
			}
		}
		return null;
	}
	
	/**
	 * executeOperation will aquire or release a LOCK for an data object, represented by this
	 * lockentry.
	 * Note: This method will not check for any conflicts with already acuired locks. 
	 * This should be done using 'isConflicting'.
	 * @param aOp
	 * @param aCurrentTxnCtx
	 * @return boolean indication if the operation was recognized and executed
	 */
	public synchronized boolean executeOperation(ConcurrentOperation aOp, TransactionContext aCurrentTxnCtx){
		// Codes 1, 2, 4 and 8 acquire read, write, upgrade and delete locks; 33, 34, 36 and 40
		// release them; 66 is accepted with no change; anything else returns false. An acquire
		// replaces the previous single holder and increments a count shared by all holders.
		byte op = aOp.toByte();
		
		if(op == 1){
			if(readLocks == null){
				readLocks = new HashMap(INITIAL_MAP_CAPACITY);
				readLocks.put(aCurrentTxnCtx, new ReadTransactionCtx());
			}else{
				// The first read by a transaction starts its counter at 1, and each repeat
				// increments it.
				ReadTransactionCtx rtdx = (ReadTransactionCtx)readLocks.get(aCurrentTxnCtx);
				if(rtdx == null){
					readLocks.put(aCurrentTxnCtx, new ReadTransactionCtx());
				}else{
					rtdx.incUseCounter();
				}
			}
			return true;
		}
		if(op == 2){
			writeLockCount++;
			writeTxn = aCurrentTxnCtx;
			return true;
		}
		if(op == 4){
			upgradeLockCount++;
			upgradeTxn = aCurrentTxnCtx;
			return true;
		}		
		if(op == 8){
			deleteLockCount++;
			deleteTxn = aCurrentTxnCtx;
			return true;
		}
		
		// UNLOCK OPERATIONS
		if(op == 33){
			if(readLocks != null){
				ReadTransactionCtx rtdx = (ReadTransactionCtx)readLocks.get(aCurrentTxnCtx);
				if(rtdx != null){
					int tmp = rtdx.decUseCounter();
					// The reader is removed only after as many releases as acquisitions. Two reads
					// and one release leave a count of 1.
					if(tmp == 0){
						readLocks.remove(aCurrentTxnCtx);
					}
				}
			}
			return true;
		}
		if(op == 34){
			writeLockCount--;
			// The count is shared, so writes by A and then B give count 2 with holder B, and one
			// release keeps B.
			if(writeLockCount <= 0){
				writeTxn = null;
			}

			return true;
		}
		if(op == 36){
			upgradeLockCount--;
			if(upgradeLockCount <= 0){
				upgradeTxn = null;
			}
			return true;
		}		
		if(op == 40){
			deleteLockCount--;
			if(deleteLockCount <= 0){
				deleteTxn = null;
			}
			return true;
		}
		if(op == 66){
			return true;
		}
		return false;
	}
	
	/**
	 * unlocks the current lock for the given operation, if this
	 * lock by now is free.
	 * @param aOp
	 * @return success of this operation
	 */
	boolean executeUnlock(ConcurrentOperation aOp){
		// Acquire and release codes are treated alike. Returns false while an active holder
		// remains and frees the lock only once every holder is inactive. This method is not
		// synchronized.
		byte op = aOp.toByte();
		// unlock the read locks
		if(op == 1 || op == 33){
			TransactionContext inactiveTransaction = null;
			if((readLocks != null) && (readLocks.size() > 0)){
				Iterator list = readLocks.keySet().iterator();
				while (list.hasNext()){
					TransactionContext readLocken = (TransactionContext)list.next();
					if(readLocken.isActive()){
						// Only the last inactive reader seen before the active one is removed.
						if(inactiveTransaction != null){
							readLocks.remove(inactiveTransaction);
						}					
						return false;
					}else{
						inactiveTransaction = readLocken;
					}
				}
			}
			// Reached only when no reader is active, so the whole map is cleared.
			if(readLocks != null){
				readLocks.clear();
			}
			return true;
		}
		
		// unlock the current write lock
		if(op == 2 || op == 34){
			if(writeTxn != null){
				if(writeTxn.isActive()){
					return false;
				}
				writeTxn = null;
				return true;
			}
			return true;
		}
		
		// unlock the current upgrade lock
		if(op == 4 || op == 36){
			if(upgradeTxn != null){
				if(upgradeTxn.isActive()){
					return false;
				}
				upgradeTxn = null;
				return true;
			}
			return true;
		}
		
		// unlock the current delete lock
		if(op == 8 || op == 40){
			if(deleteTxn != null){
				if(deleteTxn.isActive()){
					return false;
				}
				deleteTxn = null;
				return true;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * checks if a lock exists for the given operation
	 * @param aOp
	 * @return TRUE if a lock is put for this operation
	 */
	public boolean isLockExisting(ConcurrentOperation aOp){
		// Tests only whether a holder is recorded, not whether it is still active.
		byte op = aOp.toByte();
		// read locks
		if(op == 1 || op == 33){
			if(readLocks == null) return false;
			return readLocks.size() == 0 ? false : true ;
		}
		
		// write lock
		if(op == 2 || op == 34){
			if(writeTxn == null) return false;
			return true;
		}
		
		// upgrade lock
		if(op == 4 || op == 36){
			if(upgradeTxn == null) return false;
			return true;
		}
		
		// delete lock
		if(op == 8 || op == 40){
			if(deleteTxn == null) return false;
			return true;
		}
		return false;		
	}

	/**
	 * for Debugging only
	 */
	public String toString() {
		return "LockEntry : READ = "+(readLocks == null ? 0 : readLocks.size())+" UPGRADE = "+upgradeTxn+" WRITE = "+writeTxn+" DELETE = "+deleteTxn;
	}

}
