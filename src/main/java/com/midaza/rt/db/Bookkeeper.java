/*
 * Tracks the persistent objects a local transaction changes, across nested levels, and drives them
 * through completion. State managers are registered in a standard list and a provisional list.
 * begin, prepareCommit, completeCommit, abort and flush move between levels and use per-level list
 * sizes as boundaries, so a nested abort rolls back only the states added after its boundary. Name
 * binds and unbinds are held in one set per level, searched innermost first and written to the
 * store only during final completion. The index keys of updated or deleted objects are saved
 * first, so their old index entries can be removed later, and prepareCommit must precede
 * completeCommit.
 */
package com.midaza.rt.db;

import com.midaza.jdo.Locks;
import com.midaza.odmg.util.FilteringIterator;
import com.midaza.odmg.util.Predicate;
import com.midaza.rt.util.container.MapOfIntToObject;
import com.bralevo.spi.JDOPersistenceStates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.jdo.spi.PersistenceCapable;

final class Bookkeeper {
    private final LocalTransaction txn;
    private final LocalPersistenceManager lpm;
    private final boolean DEBUG = false;
    private TransactionSection currentTxnSection;
    private TransactionSection oldTxnSection;
    /**
     * Counts units of work since the last automatic flush; doAutoFlush restarts it when it reaches
     * autoFlush, and complete sets it back to zero.
     */
    private int flushCounter;
    /**
     * Threshold read from the transaction at construction; zero or less turns automatic flushing
     * off.
     */
    private int autoFlush;
    private static final int EXPECTED_LEVELS = 3;
    /**
     * Entry n holds the standard list's size when level n was suspended by a nested begin, so
     * states from that index on belong to deeper levels. The three arrays start with
     * EXPECTED_LEVELS entries and are doubled by grow when nesting goes deeper.
     */
    private int iObjectsByLevel[] = new int[EXPECTED_LEVELS];
    private int iProvisionalsByLevel[] = new int[EXPECTED_LEVELS];
    /**
     * Entry n-1 holds how many name sets existed when level n began, so cutting nameOpSets back to
     * it drops the sets of level n and everything deeper.
     */
    private int iNamesByLevel[] = new int[EXPECTED_LEVELS];
    private final StateManagerStatusList smByStatus
        = new StateManagerStatusList("standard list");
    private final StateManagerStatusList provisionalsByStatus
        = new StateManagerStatusList("provisionals");
    /**
     * One NameOpSet per open level, outermost first; the last element belongs to the current
     * level.
     */
    private final List nameOpSets = new ArrayList();
    /**
     * Index keys of objects as first saved by addIdToOldKeys, keyed by object id; cleared at the
     * end of every prepareFinalCommit.
     */
    private final MapOfIntToObject oldKeys = new MapOfIntToObject();
    /**
     * Set once a flush has had something to write, so isEmpty stays false after the bookkeeping
     * itself has been flushed.
     */
    private boolean flushedNonEmpty = false;
    /**
     * Set by flushFailed; no code here resets it, so every later checkOk throws.
     */
    private boolean flushFailed_ = false;
    private final PersistenceCollector reachabilityCollector;
    /**
     * An object that is both new and deleted matches none of the first three predicates, but
     * NOT_CLEAN_STATE_PREDICATE still counts it.
     */
    private final static Predicate MODIFIED_STATE_PREDICATE
	= new Predicate() {
	    public boolean predicate(Object obj) {
		LocalStateManager sm = (LocalStateManager) obj;
		return (sm.isDirty(null)
			&& !sm.isDeleted(null)
			&& !sm.isNew(null));
	    }
    };
    private final static Predicate NEW_STATE_PREDICATE
	= new Predicate() {
	    public boolean predicate(Object obj) {
		LocalStateManager sm = (LocalStateManager) obj;
		return (sm.isNew(null) && !sm.isDeleted(null));
	    }
    };
    private final static Predicate DELETED_STATE_PREDICATE
	= new Predicate() {
	    public boolean predicate(Object obj) {
		LocalStateManager sm = (LocalStateManager) obj;
		return (sm.isDeleted(null) && !sm.isNew(null));
	    }
    };
    private final static Predicate NOT_CLEAN_STATE_PREDICATE
	= new Predicate() {
	    public boolean predicate(Object obj) {
		LocalStateManager sm = (LocalStateManager) obj;
		return (sm.isDeleted(null) 
			|| sm.isNew(null) 
			|| sm.isDirty(null));
	    }
    };

    public Bookkeeper(LocalTransaction txn) {
        this.txn = txn;
        lpm = txn.getLocalPersistenceManager();
        reachabilityCollector = new PersistenceCollector(lpm);
        autoFlush = txn.getAutoFlush();
    }

    /**
     * Returns true or throws, so callers can use it as a guard; it throws once any flush has
     * failed.
     */
    public final boolean checkOk() {
    	if (flushFailed_) {
    		throw txn.runtime("prior flush failed - commit or flush not possible").Throw();
    	}
    	return true;
    }
    
    public final LocalTransaction getTransaction() {
        return txn;
    }

    /**
     * True when no fresh state is waiting and the current level has no name collection. Only the
     * innermost name set is checked, and a collection that was created but has since become empty
     * still counts as pending. At least one name set must exist, which begin or flush adds.
     */
    public boolean isFlushed() {
	if (smByStatus.hasFreshStates())
	    return false;
	NameOpSet nos = getCurrentNameOps();
	if (nos != null && (nos.unbindOps != null
			    || nos.bindOps != null
			    || nos.bindNullOps != null))
	    return false;
	return true;
    }

    public boolean isEmpty() {
	if (flushedNonEmpty)
	    return false;
	return isFlushed();
    }

    public final int getLevel() {
	if (currentTxnSection == null)
	    return 0;
	return currentTxnSection.getLevel();
    }

    /**
     * Example: a length-3 array becomes length 6, with the old values at indices 0 to 2 and zeros
     * after them.
     */
    static int[] grow(final int[] a) {
        int len = a.length;
        int[] na = new int[len * 2];
        System.arraycopy(a, 0, na, 0, len);
        return na;
    }

    // ================= begin of key handling conventions ======================

    /*
    Pending deletes no longer have the key fields of their objects.
    So the keys of every updated or deleted object are saved before
    it is marked pending, to remove the old index entries later.
    */

    private final void addIdToOldKeys(LocalStateManager sm) {
	int classId = sm.getClassId();
	ClassManager cm = lpm.getClassManager();
	KeyExtractor ke = cm.getKeyExtractor(classId);
	if (ke != null) {
	    txn.setClassLock(classId, (short) Locks.WRITE);
	    int id = (int) sm.getIdAsLong();
	    if (!oldKeys.containsKey(id)) 
		oldKeys.put(id, ke.extract(sm));
	}
    }

    // ==================== marking ========================================

    public final void markForUpdate(LocalStateManager sm) {
        // An update is a replace whose old keys come from the same state.
        markForReplace(sm, sm);
    }

    /**
     * Deletes and inserts only register the state as fresh; deletePending recovers the keys of
     * deleted objects later.
     */
    public final void markForDelete(LocalStateManager sm) {
    	smByStatus.addFresh(sm);
    }

    public final void markForInsert(LocalStateManager sm) {
    	smByStatus.addFresh(sm);
    }

    public final void markForProvisionalInsert(LocalStateManager sm) {
    	provisionalsByStatus.addFresh(sm);
    }

    /**
     * The new state is registered, while the old index keys are taken from osm.
     */
    public final void markForReplace(LocalStateManager osm, LocalStateManager sm) {
    	smByStatus.addFresh(sm);
    	addIdToOldKeys(osm);
    }

    // ================== begin name handling ===============================

    private static class NameOpSet {
        Map     bindOps;
        Set     bindNullOps; // contains null binds with names as elements
        Set     unbindOps;
    }

    /**
     * Returns the current level's set and fails on an empty list.
     */
    private NameOpSet getCurrentNameOps() {
        return (NameOpSet) nameOpSets.get(nameOpSets.size() - 1);
    }

    private void notUnique(String name) {
        throw lpm.bindingSupport().objectNameNotUnique("object name \"" + name
                        + "\" already in use").Throw();
    }

    private void notFound(String name) {
        throw lpm.bindingSupport().objectNameNotFound("object name \"" + name
                        + "\" not found").Throw();
    }

    /**
     * Every level is checked for a pending bind, so a name bound on an outer level cannot be bound
     * again inside. The store is consulted only when no level has unbound the name; for example, a
     * stored name unbound on level 1 can be bound again on level 2. A null object goes into
     * bindNullOps, so bindOps only ever holds non-null values.
     */
    public final void bind(Object o, String name) {
    	lpm.cast2persistent(o);
    	boolean alreadyUnbound = false;
    	for (Iterator it = nameOpSets.iterator(); it.hasNext(); ) {
    		NameOpSet nos = (NameOpSet) it.next();
    		if (nos.bindOps != null && nos.bindOps.get(name) != null)
    			notUnique(name);
    		if (nos.bindNullOps != null && nos.bindNullOps.contains(name))
    			notUnique(name);
    		if (!alreadyUnbound && nos.unbindOps != null && nos.unbindOps.contains(name))
    			alreadyUnbound = true;
    	}
    	if (!alreadyUnbound && txn._lookup(name) != null)
    		notUnique(name);
    	NameOpSet nos = getCurrentNameOps();
    	if (o == null) {
            if (nos.bindNullOps == null)
                nos.bindNullOps = new HashSet();
            nos.bindNullOps.add(name);
        } else {
            if (nos.bindOps == null)
                nos.bindOps = new HashMap();
            nos.bindOps.put(name, o);
        }
    }

    public final Object lookup(String name) {
        for (int i = nameOpSets.size() - 1; i >= 0; i--) {
            Object o = null;
            NameOpSet nos = (NameOpSet) nameOpSets.get(i);
            // Sets are searched from the innermost level outward, and the first set that mentions
            // the name decides the result.
            if (nos.bindOps != null && (o = nos.bindOps.get(name)) != null)
            	return o;
            if (nos.bindNullOps != null && nos.bindNullOps.contains(name))
            	return null;
            if (nos.unbindOps != null && nos.unbindOps.contains(name))
            	notFound(name);
        }
        // No level mentions the name, so the store decides; an identifier whose two values are
        // both zero yields null instead of a retrieved object.
        Identifiable id = txn._lookup(name);
        if (id == null)
        	notFound(name);
        return id._pt_getLVal() == 0 && id._pt_getHVal() == 0 ? null
                    : lpm.retrieve(id);
    }

    /**
     * A pending bind is cancelled in the innermost level that holds it, even when that is an outer
     * level, and no unbind is recorded. A name reaches the current level's unbindOps only if it is
     * in the store and no level holds an operation for it. An earlier pending unbind makes the
     * call throw not found.
     */
    public final void unbind(String name) {
        for (int i = nameOpSets.size() - 1; i >= 0; i--) {
        	NameOpSet nos = (NameOpSet) nameOpSets.get(i);
        	if (nos.bindOps != null && nos.bindOps.get(name) != null) {
        		nos.bindOps.remove(name);
        		return;
        	}
        	if (nos.bindNullOps != null && nos.bindNullOps.contains(name)) {
        		nos.bindNullOps.remove(name);
        		return;
        	}
        	if (nos.unbindOps != null && nos.unbindOps.contains(name))
        		notFound(name);
        }
        if (txn._lookup(name) == null)
        	notFound(name);
        NameOpSet nos = getCurrentNameOps();
        if (nos.unbindOps == null)
            nos.unbindOps = new HashSet();
        nos.unbindOps.add(name);
    }

    /**
     * Store names are taken first, without the internal prefix. Levels are then applied outermost
     * first, so a bind on an inner level adds back a name that an outer level unbound. Within one
     * set, unbinds are applied before binds.
     */
    public final Iterator getObjectNames() {
    	Set hs = new HashSet();
    	String[] urnames = txn._getObjectNames();
    	for (int i = 0; i < urnames.length; i++) {
    		String name = urnames[i];
    		// exclude internal stuff
    		if (!name.startsWith("_pt_")) 
    			hs.add(name);
    	}
    	for (Iterator it = nameOpSets.iterator(); it.hasNext(); ) {
    		NameOpSet nos = (NameOpSet) it.next();
    		if (nos.unbindOps != null)
    			hs.removeAll(nos.unbindOps);
    		if (nos.bindOps != null)
    			hs.addAll(nos.bindOps.keySet());
    		if (nos.bindNullOps != null)
    			hs.addAll(nos.bindNullOps);
    	}
    	return hs.iterator();
    }

    // =======================================================================

    final void handlePending(LocalStateManager sm) {
        doAutoFlush();
    }

    //================================================================
    // complete transactional actions by
    // changing states to PENDING and creating missing names

    private final void completeFreshToPending() throws ConstraintViolation {
        while (smByStatus.hasFreshStates()) {
            LocalStateManager sm = smByStatus.nextFreshToPending();
            lpm.makePending(sm);
            doAutoFlush();
        }
    }

    /**
     * Drains both fresh and pending provisional states, moving each one to flushed and letting the
     * persistence manager flush or undo it.
     */
    private final void flushOrUndoProvisionals() throws ConstraintViolation {
    	final boolean inCheckpoint = 
	    ((txn.getFlags() & TransactionFlags.MASK_INSIDE_CHECKPOINT) != 0
	     && ((txn.getFlags() & TransactionFlags.MASK_DOWNGRADE_LOCKS_ON_CHECKPOINT) != 0));
	while (provisionalsByStatus.hasPendingStates() || provisionalsByStatus.hasFreshStates()) {
	    final LocalStateManager sm = provisionalsByStatus.nextFreshOrPendingToFlushed();
	    lpm.flushOrUndoProvisional(sm);
	}
    }

    /**
     * Used inside a flush, where provisionals only advance to pending and are not flushed.
     */
    private final void makeProvisionalsPending() throws ConstraintViolation {
    	while (provisionalsByStatus.hasFreshStates()) {
    	    LocalStateManager sm = provisionalsByStatus.nextFreshToPending();
    	    lpm.makePending(sm);
    	}
    }

    /**
     * Objects implementing ExtendedPersistenceCapable get the transaction's seal before they are
     * written. The writer is borrowed from the class manager and handed back after the insert.
     * Index entries are added with no old keys, and the cache is updated last.
     */
    void insertPendingNew(LocalStateManager sm) {
        PersistenceCapable pc = sm.getPersistenceCapable();
        if (pc instanceof ExtendedPersistenceCapable) {
            long seal = txn.getSeal();
            ExtendedPersistenceCapable epc = (ExtendedPersistenceCapable) pc;
            epc.SetSeal(seal);
        }
        int classId = sm.getClassId();
    	ClassManager cm = lpm.getClassManager();
    	ObjectWriter ow = cm.getObjectWriter(classId);
    	ow.insert(sm);
    	cm.ungetObjectWriter(ow);

        KeyExtractor ke = cm.getKeyExtractor(classId);
        if (ke != null)
    	    txn._updateIndexes(sm, null, ke.extract(sm));
        lpm.cacheWrite(sm);
    }

    /**
     * Removes the object from the cache, then from the indexes, then from the store. For a keyed
     * class the object is read back with the read-after-delete flag on, so its key fields can be
     * extracted. The finally block turns the flag off again only if this call turned it on, even
     * when the read throws.
     */
    void deletePending(LocalStateManager sm) {
        lpm.cacheDelete(sm);

        int classId = sm.getClassId();
        KeyExtractor ke = lpm.getClassManager().getKeyExtractor(classId);
        if (ke != null) {
            boolean isReadAfterDeleteEnabled = false;
            try {
                boolean hasKeys = false;
                if ((txn.getFlags()
                            & TransactionFlags.MASK_READ_AFTER_DELETE) == 0) {
                    isReadAfterDeleteEnabled = true;
                    txn.setFlag(TransactionFlags.MASK_READ_AFTER_DELETE,
                                true);
                }
                try {
                    lpm.readInsideTxn(sm);
                    hasKeys = true;
                } catch (RuntimeException rte) {
                    // read failures are ignored only for PERSISTENT_NEW_DELETED_FRESH and
                    // PERSISTENT_NEW_DELETED_PENDING
                    if (sm.getState() != JDOPersistenceStates.PERSISTENT_NEW_DELETED_FRESH
                            && sm.getState() != JDOPersistenceStates.PERSISTENT_NEW_DELETED_PENDING)
                        throw rte;
                }
                // Keys saved by addIdToOldKeys win over the keys of the object just read, because
                // they were taken before the object was first changed.
                if (hasKeys) {
                    int id = (int) sm.getIdAsLong();
                    Object oldKeys_ = oldKeys.get(id);
                    if (oldKeys_ == null)
                        oldKeys_ = ke.extract(sm);
                    // forget old keys
                    txn._updateIndexes(sm, oldKeys_, null);
                }
            } finally {
                if (isReadAfterDeleteEnabled)
                    txn.setFlag(TransactionFlags.MASK_READ_AFTER_DELETE,
                                false);
            }
        }
    	txn._delete(sm.getRef());
    }

    // align indexes etc.
    void updatePending(LocalStateManager sm) {
        PersistenceCapable pc = sm.getPersistenceCapable();
        if (pc instanceof ExtendedPersistenceCapable) {
            long seal = txn.getSeal();
            ExtendedPersistenceCapable epc = (ExtendedPersistenceCapable) pc;
            epc.SetSeal(seal);
        }
        int classId = sm.getClassId();
    	ClassManager cm = lpm.getClassManager();
    	ObjectWriter ow = cm.getObjectWriter(classId);
    	ow.update(sm);
    	cm.ungetObjectWriter(ow);
        KeyExtractor ke = cm.getKeyExtractor(classId);
        if (ke != null) {
            int id = (int) sm.getIdAsLong();
            Object oldKeys_ = oldKeys.get(id);
            txn._updateIndexes(sm, oldKeys_, ke.extract(sm));
        }
        lpm.cacheWrite(sm);
    }

    /**
     * Writes every level's name operations to the store, outermost level first: unbinds, then
     * binds of objects that are not deleted, then null binds. Binds of deleted objects are skipped
     * and count as no work. One automatic-flush unit is counted per name set. complete uses the
     * result to decide whether to make fresh states pending again.
     */
    private boolean completeNames() {
    	// returns true if no work was done
    	boolean hadNoWork = true;
    	for (Iterator it = nameOpSets.iterator(); it.hasNext(); ) {
            NameOpSet nos = (NameOpSet) it.next();
            if (nos.unbindOps != null)
            	for (Iterator it2 = nos.unbindOps.iterator(); it2.hasNext(); ) {
                    String name = (String) it2.next();
                    txn._unbind(name);
                    hadNoWork = false;
            }
            if (nos.bindOps != null) {
            	for (Iterator it2 = nos.bindOps.entrySet().iterator(); 
                     it2.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) it2.next();
                    PersistenceCapable pc = (PersistenceCapable) entry
                            .getValue();
                    if (!pc.jdoIsDeleted()) {
                        txn._bind(pc, (String) entry.getKey());
                        hadNoWork = false;
		    }
                }
            }
            if (nos.bindNullOps != null)
            	for (Iterator it2 = nos.bindNullOps.iterator(); it2.hasNext(); ) {
                    String name = (String) it2.next();
                    txn._bind(null, name);
                    hadNoWork = false;
                }
            doAutoFlush();
        }
        return hadNoWork;
    }

    /**
     * Example: with autoFlush 100 the transaction flushes on every 100th call and the counter
     * starts again at zero. With autoFlush 0 nothing is counted.
     */
    private void doAutoFlush() {
    	if (autoFlush > 0) {
    		flushCounter++;
    		if (flushCounter >= autoFlush) {
                txn.doAutoFlush();
    			flushCounter = 0;
    		}
    	}
    }

    /**
     * Outside a flush, states already flushed or pending are handed to the reachability collector,
     * which makes the objects they reach persistent; deleted states and Name objects are skipped.
     * Fresh states are then made pending and names are written, with a second pending pass if any
     * name was written. Provisionals are settled outside a flush and only made pending inside one.
     * A ConstraintViolation is rethrown as a runtime exception that carries its reason.
     */
    private final void complete() {
        try {
            flushCounter = 0;
            boolean insideFlush = ((txn.getFlags() 
            						& TransactionFlags.MASK_INSIDE_FLUSH) 
            						!= 0);
            if (!insideFlush)
                for (int i = 0; i < smByStatus.flushedOrPending(); i++) {
                    LocalStateManager sm = smByStatus.get(i);
                    if (sm.isDeleted(null)) 
                        continue;
                    // Name objects are not collected for reachability
                    PersistenceCapable pc = sm.getPersistenceCapable();
                    if (pc.getClass().getName().equals("com.midaza.odmg.adapter.poet.Name"))
                        continue;
                    reachabilityCollector.collect(sm);
                }
            completeFreshToPending();
            if (!completeNames())
                completeFreshToPending();
            if (!insideFlush) {
                flushOrUndoProvisionals();
                completeFreshToPending();
            } else {
                makeProvisionalsPending();
            }
        } catch (ConstraintViolation cv) {
            throw lpm.bindingSupport().runtime(
                            "ConstraintViolation in preStore", cv
                                            .getReason()).Throw();
        }
    }

    /**
     * Used inside a flush; each state is flushed with the checkpoint flag set and lock downgrade
     * off.
     */
    private void flushOnlyPendingStates() {
        while (smByStatus.hasPendingStates()) {
            LocalStateManager sm = smByStatus.nextPendingToFlushed();
            lpm.makeFlushed(sm, true, false);
        }
    }

    /**
     * The checkpoint flag is passed to makeFlushed, and inDrop is true only when the checkpoint
     * also asks for locks to be downgraded.
     */
    private void flush4commitPendingStates() {
    	boolean insideCheckpoint = ((txn.getFlags() 
				     & TransactionFlags.MASK_INSIDE_CHECKPOINT) 
				    != 0);
    	boolean inDrop = (insideCheckpoint 
		      && ((txn.getFlags() 
			   & TransactionFlags.MASK_DOWNGRADE_LOCKS_ON_CHECKPOINT) 
			  != 0));
        while (smByStatus.hasPendingStates()) {
            LocalStateManager sm = smByStatus.nextPendingToFlushed();
            lpm.makeFlushed(sm, insideCheckpoint, inDrop);
        }
    }

    /**
     * Records the current list sizes as the boundary of the level being suspended. Above level 0,
     * each state added since the previous boundary is told that a new nesting level starts. For
     * example, at level 1 with boundaries 0 and 5, the states at indices 0 to 4 are notified.
     */
    private void suspend() {
        // stores data needed for later undo of states
        iObjectsByLevel[getLevel()] = smByStatus.size();
        iProvisionalsByLevel[getLevel()] = provisionalsByStatus.size();
        if (getLevel() > 0) {
            for (int i = iObjectsByLevel[getLevel() - 1]; i < iObjectsByLevel[getLevel()]; i++) {
                LocalStateManager sm = smByStatus.get(i);
                lpm.enterNewNestingLevel(sm);
            }
            for (int i = iProvisionalsByLevel[getLevel() - 1]; i < iProvisionalsByLevel[getLevel()]; i++) {
                LocalStateManager sm = provisionalsByStatus.get(i);
                lpm.enterNewNestingLevel(sm);
            }
            if (txn.getRestoreNewBoundObjectsOnAbort()) {
                // TODO
            }
        }
    }

    private void resume() {
        if (getLevel() > 1) {
            for (int i = iObjectsByLevel[getLevel() - 2]; i < iObjectsByLevel[getLevel() - 1]; i++) {
                smByStatus.get(i);
                // TODO
            }
            if (txn.getRestoreNewBoundObjectsOnAbort()) {
                // TODO
            }
        }
    }

    //=======================================================================

    static void resize(List l, final int newsize) {
        while (l.size() > newsize && l.size() > 0)
            l.remove(l.size() - 1);
    }

    /**
     * Each new section is linked to the one it replaces, which getPrevious returns later. Clearing
     * oldTxnSection drops any section left over from an earlier nested commit.
     */
    private void increaseNestingLevel() {
        oldTxnSection = null;
        if (currentTxnSection == null)
            currentTxnSection = new TransactionSection();
        else
            currentTxnSection = new TransactionSection(currentTxnSection);
    }

    /**
     * The section being left is kept in oldTxnSection for completeCommit to finish; an open level
     * is required.
     */
    private void decreaseNestingLevel() {
        oldTxnSection = currentTxnSection;
        currentTxnSection = currentTxnSection.getPrevious();
    }

    TransactionSection getCurrentTransactionSection() {
        return currentTxnSection;
    }

    // ==================================================================
    // start of public impl
    // ==================================================================

    void begin() {
        suspend();
        increaseNestingLevel();
        if (getLevel() + 1 > iObjectsByLevel.length) {
            iObjectsByLevel = grow(iObjectsByLevel);
            iNamesByLevel = grow(iNamesByLevel);
            iProvisionalsByLevel = grow(iProvisionalsByLevel);
        }
        iNamesByLevel[getLevel() - 1] = nameOpSets.size();
        nameOpSets.add(new NameOpSet());
    }

    /**
     * checkOk runs before any work, so a failed flush blocks the final commit. oldKeys and
     * nameOpSets are cleared whether or not completion succeeds; on success, complete has already
     * written the names to the store.
     */
    private void prepareFinalCommit() {
        boolean insideFlush = ((txn.getFlags() & TransactionFlags.MASK_INSIDE_FLUSH) != 0);
        try {
            byte[] buffer = new byte[16000];
            checkOk();
            complete();
            if (insideFlush)
                flushOnlyPendingStates();
            else
                flush4commitPendingStates();
        } finally {
            // cleanup anyway   
            oldKeys.clear();
            nameOpSets.clear();
        }
    }

    /**
     * Only the outermost level does the final completion; nested levels only close their section.
     * The level is decreased even when completion throws.
     */
    void prepareCommit() {
        try {
            resume();
            if (getLevel() == 1)
                prepareFinalCommit();
        } finally {
            decreaseNestingLevel();
        }
    }

    /**
     * flushedNonEmpty is updated before prepareFinalCommit clears the name sets that isEmpty
     * inspects. Any exception from completion is caught and passed on as success false: inside a
     * flush this sets flushFailed_, and outside one all states are rolled back. A new name set is
     * then opened at index 0, because prepareFinalCommit emptied the list.
     */
    void flush() {
        if (getLevel() != 1)
            throw lpm.bindingSupport().runtime(
                            "flush only allowed on lowest level.").Throw();
        flushedNonEmpty |= !isEmpty();
        boolean success = true;
        try {
            prepareFinalCommit();
            completeFinalCommit(success);
        } catch (Exception e) { // rollback to committed
            success = false;
            completeFinalCommit(success);
        }
        iNamesByLevel[getLevel() - 1] = nameOpSets.size();
        nameOpSets.add(new NameOpSet());
    }

    void flushFailed() {
    	flushFailed_ = true;
    }
    
    /**
     * Example: aborting level 2 drops to level 1, pops the states past iObjectsByLevel[1] and cuts
     * nameOpSets back to iNamesByLevel[1], the count recorded when level 2 began. Aborting level 1
     * rolls back every state in both lists.
     */
    void abort() {
        resume();
        decreaseNestingLevel();
        if (getLevel() == 0)
            rollbackStatesAfter0();
        else {
            rollbackStatesAfter(getLevel());
            // The names bound and unbound on the aborted levels are forgotten as well.
            resize(nameOpSets, iNamesByLevel[getLevel()]);
        }
    }

    // Counts the inserted, changed and deleted objects, as the transaction's interfaces describe.
    int modifiedObjects() {
        return count(new StateFilteringIterator(smByStatus.iterator(),
                                                NOT_CLEAN_STATE_PREDICATE));
    }

    int deletedObjects() {
        return count(getDeletedObjects());
    }

    /**
     * Consumes the iterator it counts.
     */
    private static int count(Iterator it) {
        int n = 0;
        for (; it.hasNext(); it.next())
            n++;
        return n;
    }

    Iterator getModifiedObjects() {
        return new StateFilteringIterator(smByStatus.iterator(),
                                          MODIFIED_STATE_PREDICATE);
    }

    Iterator getDeletedObjects() {
        return new StateFilteringIterator(smByStatus.iterator(),
                                          DELETED_STATE_PREDICATE);
    }

    /**
     * The provisional collector walks the standard list before the two lists are joined and
     * filtered; a state found in both lists is returned once.
     */
    Iterator getInsertedObjects() {
	lpm.getProvisionalPersistenceCollector().collect(smByStatus.iterator(), true); 
	final Iterator[] iterators = new Iterator[] {
	    smByStatus.iterator(),
	    provisionalsByStatus.iterator()
	};
        return new StateFilteringIterator(new JoinedIterator(iterators),
                                          NEW_STATE_PREDICATE);
    }

    Iterator getNotCleanObjects() {
	lpm.getProvisionalPersistenceCollector().collect(smByStatus.iterator(), true);
	final Iterator[] iterators = new Iterator[] {
	    smByStatus.iterator(),
	    provisionalsByStatus.iterator()
	};
        return new StateFilteringIterator(new JoinedIterator(iterators),
                                          NOT_CLEAN_STATE_PREDICATE);
    }

    /**
     * States from the level's boundary to the end of the list adopt their snapshot; completeCommit
     * then moves the boundary up to the current size.
     */
    private void commitStatesAfter(final int i) {
        for (int j = iObjectsByLevel[i]; j < smByStatus.size(); j++) {
            LocalStateManager sm = smByStatus.get(j);
            sm.adoptSnapshot();
        }
    }

    /**
     * Empties both lists, committing each state as it is popped.
     */
    private void commitStatesAfter0() {
        while (smByStatus.size() > 0) {
            LocalStateManager sm = smByStatus.popAnySm();
            lpm.commitTransaction(sm);
        }
        while (provisionalsByStatus.size() > 0) {
            LocalStateManager sm = provisionalsByStatus.popAnySm();
            lpm.commitTransaction(sm);
        }
    }

    private void checkpointStatesAfter0() {
        while (smByStatus.size() > 0) {
            LocalStateManager sm = smByStatus.popAnySm();
            lpm.checkpointTransaction(sm);
        }
        while (provisionalsByStatus.size() > 0) {
            LocalStateManager sm = provisionalsByStatus.popAnySm();
            lpm.checkpointTransaction(sm);
        }
    }
    
    /**
     * Unlike the other methods ending in After0, this one leaves the list in place.
     */
    private void flushStatesAfter0() {
        Iterator it = smByStatus.iterator();
        while (it.hasNext()) {
	    LocalStateManager sm = (LocalStateManager) it.next();
	    lpm.flushTransaction(sm);
	}
    }
    
    private void rollbackStatesAfter0() {
        while (smByStatus.size() > 0) {
            LocalStateManager sm = smByStatus.popAnySm();
            lpm.rollbackTransaction(sm);
        }
        while (provisionalsByStatus.size() > 0) {
            LocalStateManager sm = provisionalsByStatus.popAnySm();
            lpm.rollbackTransaction(sm);
        }
    }

    /**
     * Pops states until each list is back to the size recorded for currentLevel. j stays fixed
     * while the pops shrink the list.
     */
    private void rollbackStatesAfter(final int currentLevel) {
        for (int j = iObjectsByLevel[currentLevel]; smByStatus.size() > j;) {
            LocalStateManager sm = smByStatus.popAnySm();
            lpm.rollbackNestingLevel(sm);
            // TODO restore pre-image
        }
        for (int j = iProvisionalsByLevel[currentLevel]; provisionalsByStatus.size() > j;) {
            LocalStateManager sm = provisionalsByStatus.popAnySm();
            lpm.rollbackNestingLevel(sm);
        }
    }

    /**
     * A failure inside a flush is only recorded, while outside one every state is rolled back. The
     * standard list is reset unless a flush or checkpoint is in progress; those keep their states.
     */
    private void completeFinalCommit(final boolean success) {
    	
        boolean insideFlush = ((txn.getFlags() 
        			& TransactionFlags.MASK_INSIDE_FLUSH) != 0);
        boolean insideCheckpoint = ((txn.getFlags() 
				     & TransactionFlags.MASK_INSIDE_CHECKPOINT) 
				    != 0);
        if (!success) {
            if (insideFlush)
		flushFailed();
            else 
		rollbackStatesAfter0();
        }
	
    	if (!insideFlush && !insideCheckpoint)
            // clear all objects and names from this txn 
            // (no objects or names are left)
            smByStatus.reset();
    }

    /**
     * At level 0, states are committed only on success before the final completion. Above level 0,
     * the nested commit finishes the section that prepareCommit left in oldTxnSection, so
     * prepareCommit must run first.
     */
    void completeCommit(final boolean success) {
    	
        if (getLevel() == 0) {
            if (success)
		commitStatesAfter0();
	    completeFinalCommit(success);
        } else {
            oldTxnSection.finish(true);
            if (success) {
                // copies all modified persistent data from image of state to
                // state
                commitStatesAfter(getLevel());
                // the current list sizes become this level's boundaries
                iObjectsByLevel[getLevel()] = smByStatus.size();
                iProvisionalsByLevel[getLevel()] = provisionalsByStatus.size();
            }
            oldTxnSection = null;
        }
    }

    /**
     * On success each state is checkpointed and both lists are emptied; the final completion then
     * runs either way.
     */
    void completeCheckpoint(final boolean success) {
	if (success)
	    checkpointStatesAfter0();
	completeFinalCommit(success);
    }
    
    void completeFlush() {
    	flushStatesAfter0();
    }

    // ================ internal stuff ======================================

    static final class PersistenceCollector extends InsertedObjectsCollector {
        PersistenceCollector(LocalPersistenceManager _lpm) {
        	super(_lpm);
        }

        @Override
        protected boolean visitFCO(PersistenceCapable pc) {
            return getLocalPersistenceManager().makePersistent(pc, false);
        }
    }

    /**
     * Looks one element ahead, so hasNext is only a null check. found holds every state returned
     * so far, which makes a state present in both joined lists come out once. next returns the
     * state's PersistenceCapable, not the state itself.
     */
    private static class StateFilteringIterator implements Iterator {
        private FilteringIterator delegee;
        private int currentPos;
        private HashSet found = new HashSet();
        private LocalStateManager next_;

        StateFilteringIterator(final Iterator ci, final Predicate pred) {
            delegee = new FilteringIterator(ci, pred);
            lookAhead();
        }

        // skips states already returned and internal Name objects
        private void lookAhead() {
            while (delegee.hasNext()) {
                next_ = (LocalStateManager) delegee.next();
                if (!found.contains(next_) && !next_.getPersistenceCapable().getClass().getName().equals("com.midaza.odmg.adapter.poet.Name")) {
                    found.add(next_);
                    return;
                }
            } 
            next_ = null;
        }

        public Object next() {
            if (next_ == null)
                throw new NoSuchElementException();
            LocalStateManager c = next_;
            lookAhead();
            return c.getPersistenceCapable();
        }

        public boolean hasNext() {
            return next_ != null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Yields the elements of each iterator in array order. Only hasNext moves pos past exhausted
     * iterators, so next and remove act on the right iterator only after a hasNext call that
     * returned true.
     */
    class JoinedIterator implements Iterator{
    	private Iterator[] iterators;
    	private int pos;
    	
    	JoinedIterator(Iterator [] ci) {
    		iterators = ci;
    		pos = 0;
    	}
    	
		public boolean hasNext() {
			if (pos >= iterators.length)
				return false;
			if (iterators[pos].hasNext())
				return true;
			pos++;
			while(pos < iterators.length) {
				if (iterators[pos].hasNext())
					return true;
				pos++;
			}
			return false;
		}

		public Object next() {
			return iterators[pos].next(); 
		}

		public void remove() {
			iterators[pos].remove();
		}
    }    
    
}
