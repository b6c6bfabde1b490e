/*
 * Keeps state managers in one list split into three consecutive blocks by two indices. Managers
 * move from fresh to pending to flushed by advancing those indices rather than by moving elements.
 * New managers are appended at the fresh end. The pop methods remove from the end and pull the
 * indices back so the stated invariants hold.
 */
package com.midaza.rt.db;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * StateManagerStatusList
 * a variable size array consisting of three blocks:
 * flushed, pending and fresh state managers.
 * <blockquote><pre>
 * startOfPending == index of the first pending state manager
 * startOfFresh   == index of the first fresh state manager
 * invariants     == startOfFresh <= statusList.size
 *                && startOfPending <= startOfFresh
 * </pre></blockquote>
 *
 **/
class StateManagerStatusList {

    /**
     * Debug output switch.
     */
    private final static boolean DEBUG = false;

    private ArrayList statusList;
    private int startOfPending; // boundary between flushed and pending
    private int startOfFresh; // boundary between pending and fresh
    private String myDebugName;  // for toString only

    StateManagerStatusList(String myDebugName) {
        reset();
        this.myDebugName = myDebugName;
    }

    final LocalStateManager get(int index) {
        return (LocalStateManager) statusList.get(index);
    }

    /**
     * Drops elements from index newSize upward and clamps the boundaries. startOfPending only
     * needs a check when startOfFresh was too large, since it never exceeds startOfFresh. Example:
     * size 5, pending 2, fresh 4 and resize(3) give fresh 3 and pending 2.
     */
    final void resize(int newSize) {
        for (int i = size() - 1; i >= newSize; i--) {
            statusList.remove(i);
        }
        if (startOfFresh > size()) {
            startOfFresh = size();
            if (startOfPending > size()) {
                startOfPending = size();
            }
        }
    }

    final Iterator iterator() {
        return statusList.iterator();
    }

    final void reset() {
        statusList = new ArrayList();
        startOfPending = startOfFresh = 0;
    }

    final int size() {
        return statusList.size();
    }

    final int flushedOrPending() {
        return startOfFresh;
    }

    final void addFresh(LocalStateManager sm) {
        statusList.add(sm);
    }

    final boolean hasFreshStates() {
        return startOfFresh != statusList.size();
    }

    final boolean hasPendingStates() {
        return startOfPending != startOfFresh;
    }

    final boolean hasFlushedStates() {
        return 0 != startOfPending;
    }

    /**
     * The caller must check hasFreshStates first; the first fresh manager joins the pending block
     * as the boundary moves past it.
     */
    final LocalStateManager nextFreshToPending() {
        if (DEBUG) {
            System.err.println("nextfreshtopending: " + startOfFresh);
        }
        return (LocalStateManager) statusList.get(startOfFresh++);
    }

    /**
     * The caller must ensure pending is not empty, or startOfPending would pass startOfFresh.
     */
    final LocalStateManager nextPendingToFlushed() {
        return (LocalStateManager) statusList.get(startOfPending++);
    }

    /**
     * With no pending managers both boundaries are equal, so moving both sends the first fresh one
     * straight to flushed. Example: pending 2, fresh 2 and size 3 return index 2 and leave both
     * boundaries at 3.
     */
    final LocalStateManager nextFreshOrPendingToFlushed() {
        if (hasPendingStates()) {
            return (LocalStateManager) statusList.get(startOfPending++);
        } else
        {
            startOfPending++;
            return (LocalStateManager) statusList.get(startOfFresh++);
        }
    }

    /**
     * Removes the last element without touching the boundaries.
     */
    final LocalStateManager popSm() {
        return (LocalStateManager) statusList.remove(statusList.size() - 1);
    }

    /**
     * Pulls each boundary down to oldsize - 1 so both stay within the list after the pop. Example:
     * size 3 with fresh 3 leaves fresh 2 and size 2.
     */
    final synchronized LocalStateManager popAnySm() // will throw exception if nothing is there
    {
        int oldsize = size();
        if (startOfFresh >= oldsize) {
            startOfFresh = oldsize - 1;
        }
        if (startOfPending >= oldsize) {
            startOfPending = oldsize - 1;
        }
        LocalStateManager ret = popSm();
        if (DEBUG) {
            System.err.println("StateManagerStatusList.popAnySm: returning " + ret + ", rest " + this);
        }
        return ret;
    }

    final LocalStateManager popFlushedSm() {
        if (hasFreshStates() || hasPendingStates()) {
            throw new RuntimeException("There are fresh or pending states");
        }
        if (!hasFlushedStates()) {
            throw new RuntimeException("There are no flushed states");
        }
        // All managers are flushed here, so both boundaries equal size; lowering them to size - 1
        // matches the removal of the last element.
        startOfFresh = --startOfPending;
        if (DEBUG) {
            System.err.println("POPFLUSHEDSM size " + size());
        }
        return popSm();
    }

    public String toString() {
        String ret = myDebugName + " FLUSHED: ";
        int i = 0;
        while (i < startOfPending) {
            ret += statusList.get(i++).toString() + ", ";
        }
        ret += "PENDING: ";
        while (i < startOfFresh) {
            ret += statusList.get(i++).toString() + ", ";
        }
        ret += "FRESH: ";
        while (i < statusList.size()) {
            ret += statusList.get(i++).toString();
        }
        return ret;
    }
}
