/*
 * Collects the instances reachable from a given state manager's instance. collect skips classes
 * that have no reference slots, clears the work queue, and calls followReachabilityGraph. That
 * method runs the inherited start on the root and then on each queued instance until the queue is
 * empty. visitObject filters its input and traverseObject pushes persistence-capable objects onto
 * the queue. currentStateManager tracks the instance under traversal, and the overrides below
 * answer for it from that manager.
 */
package com.midaza.rt.db;

import com.midaza.rt.db.tracked.TrackedDate;
import com.midaza.rt.metadata.ClassMetaData;

import java.util.ArrayList;
import java.util.Iterator;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;

public class InsertedObjectsCollector extends VisitorStateManager {

	private ClassManager classMgr;
	/**
	 * Stays false unless the two-argument constructor sets it, and while false visitObject ignores
	 * embedded objects.
	 */
	private boolean traverseEmbedded = false;
	/**
	 * Set before each start call. It is handed to embedded objects that have no state manager, and
	 * it is consulted by isPersistent and getPersistenceManager.
	 */
	private LocalStateManager currentStateManager = null;

	// local queue to do the job
	private final ArrayList objectsToDo = new ArrayList();
	/**
	 * Holds the marks made during one collect. It is cleared at the end of collect so that one
	 * walk's marks do not block the next.
	 */
	private RecursionLimiter limiter = new RecursionLimiter();

	public InsertedObjectsCollector(LocalPersistenceManager pm) {
		super(pm);

		this.classMgr = pm.getClassManager();
	}

	public InsertedObjectsCollector(LocalPersistenceManager pm, boolean traverseEmbedded) {
		super(pm);

		this.classMgr = pm.getClassManager();
		this.traverseEmbedded = traverseEmbedded;
	}

	public void collect(Iterator it, boolean brokenClass) {
		while (it.hasNext()) {
			LocalStateManager stateManager = (LocalStateManager) it.next();
			collect(stateManager, brokenClass);
		}
	}

	public void collect(LocalStateManager sm) {
		collect(sm, false);
	}

	public void collect(LocalStateManager refStateManager, boolean brokenClass) {
		ClassMetaData cmd = getClassMetaData(refStateManager);
		// don't collect if no references
		if (cmd.getRefSlotNums().length <= 0) {
			return;
		}
		objectsToDo.clear();
		followReachabilityGraph(refStateManager, brokenClass, cmd);
		limiter.clear();
	}

	protected final ClassMetaData getClassMetaData(LocalStateManager sm) {
		return classMgr.getClassMetaData(sm, sm.getPersistenceCapable());
	}

	protected final ClassMetaData getClassMetaData(PersistenceCapable pc) {
		// looked up by the runtime class name of the instance
		return classMgr.getClassMetaData(pc.getClass().getName());
	}

	public void visitObject(Object object, boolean embedded) {
		if (embedded && !traverseEmbedded) {
			return;
		}
		if (object == null) {
			return;
		}

		if (embedded) {
			// embedded objects without a state manager get the current one
			if (getLocalPersistenceManager().getStateManager(object) == null) {
				((PersistenceCapable) object).jdoReplaceStateManager(currentStateManager);
			}
		}

		// An object is traversed only when the limiter's checkAndAdd accepts it in markAndCheck.
		if (markAndCheck(object)) {
			traverseObject(object, embedded);
		}
	}

	protected boolean markAndCheck(Object pc) {
		return limiter.checkAndAdd(pc);
	}

	/**
	 * A hook that returns true here, so every non-embedded persistence-capable object is queued.
	 */
	protected boolean visitFCO(PersistenceCapable pc) {
		return true;
	}

	protected void traverseObject(Object o, boolean embedded) {

		// TrackedDate is rejected by exact class before the PersistenceCapable test.
		if (o != null && o.getClass() == TrackedDate.class) {
			// tracked dates are not traversed
			return;
		}

		if (!(o instanceof PersistenceCapable)) {
			return;
		}
		PersistenceCapable pc = (PersistenceCapable) o;
		// Embedded instances are queued without asking visitFCO.
		if (embedded) {
			objectsToDo.add(pc);
		} else {
			if (visitFCO(pc)) {
				objectsToDo.add(pc);
			}
		}
	}

	/**
	 * lenient is the brokenClass flag from collect. When set, a deleted root ends the walk at
	 * once, and deleted queued instances are skipped.
	 */
	private final void followReachabilityGraph(LocalStateManager refStateManager, boolean lenient,
			ClassMetaData context) {

		if (lenient && refStateManager.isDeleted(null)) {
			return;
		}

		PersistenceCapable pc = refStateManager.getPersistenceCapable();
		// The root is marked before the walk, so that it has already been added to the limiter
		// when references lead back to it.
		markAndCheck(pc);

		currentStateManager = refStateManager;
		start(refStateManager, pc, context);
		// Instances are popped from the end, so the walk is depth-first. For a queue [a, b], b is
		// started first, and anything it queues is handled before a.
		for (int top; (top = objectsToDo.size()) != 0;) {
			PersistenceCapable object = (PersistenceCapable) objectsToDo.remove(top - 1);
			// the state manager is looked up for each queued instance
			LocalStateManager sm = getLocalPersistenceManager().getLocalStateManager(object);
			if (lenient && sm.isDeleted(object)) {
				continue;
			}
			currentStateManager = sm;
			start(sm, object, getClassMetaData(object));
		}

	}

	// for the instance being visited, answer from its own state manager
	public boolean isPersistent(PersistenceCapable pc) {
		// Uses an identity comparison, so only the exact instance under traversal is answered by
		// its own manager.
		if (pc == currentStateManager.getPersistenceCapable()) {
			return currentStateManager.isPersistent(pc);
		}
		return super.isPersistent(pc);
	}

	// for the instance being visited, answer from its own state manager
	public PersistenceManager getPersistenceManager(PersistenceCapable pc) {
		if (pc == currentStateManager.getPersistenceCapable()) {
			return currentStateManager.getPersistenceManager(pc);
		}
		return super.getPersistenceManager(pc);
	}

}
