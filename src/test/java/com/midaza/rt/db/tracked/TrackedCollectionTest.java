/*
 * Checks that a tracked collection reports each change to the state manager it was given through
 * jdoReplaceStateManager, passing itself to makeDirty. Reads, elements staged with tempSet and
 * collections that have no state manager report nothing. A dynamic proxy implements StateManager
 * and appends every makeDirty argument to the shared dirty list. Each test inspects that list and
 * clears it between steps.
 */
package com.midaza.rt.db.tracked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.rt.db.TrackedObject;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import javax.jdo.spi.StateManager;
import org.junit.jupiter.api.Test;

/** Tracked second-class collections tell the state manager of their owner about every change. */
class TrackedCollectionTest {
    /** The owner's state manager: it records each makeDirty and accepts any replacement. */
    final List<Object> dirty = new ArrayList<>();
    /**
     * One handler answers every StateManager method, and methods other than makeDirty and
     * replacingStateManager get null.
     */
    final StateManager owner = (StateManager) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {StateManager.class}, (proxy, method, args) -> {
            if (method.getName().equals("makeDirty"))
                dirty.add(args[0]);
            // The handler answers replacingStateManager with its second argument, so a collection
            // that asks its current manager for a replacement gets the proposed one and the attach
            // succeeds.
            return method.getName().equals("replacingStateManager") ? args[1] : null;
        });

    <T extends TrackedObject> T owned(T tracked) {
        // The owner is attached before the collection is returned, so every change the caller then
        // makes is recorded in dirty.
        tracked.jdoReplaceStateManager(owner);
        return tracked;
    }

    @Test
    void changesReportTheCollectionToItsOwnerAndReadsDoNot() {
        TrackedCollectionFactory factory = TrackedCollectionFactory.getInstance();
        List list = (List) owned((TrackedObject) factory.createArrayList(new ArrayList()));
        list.add("a");
        list.add("b");
        // Each add reports the list itself, so two adds give exactly two entries, both the same
        // list.
        assertEquals(Arrays.asList(list, list), dirty);
        dirty.clear();
        list.get(0);
        list.contains("b");
        list.size();
        assertTrue(dirty.isEmpty());
        // Removing through the iterator is a change too; the test checks only that the list was
        // reported, not how often.
        Iterator it = list.iterator();
        it.next();
        it.remove();
        assertTrue(dirty.contains(list));
        assertEquals(Arrays.asList("b"), list);

        dirty.clear();
        Map map = (Map) owned((TrackedObject) factory.createMap(new HashMap()));
        map.put("k", "v");
        map.get("k");
        map.remove("k");
        // put and remove each report the map once and get reports nothing, which gives two
        // entries.
        assertEquals(Arrays.asList(map, map), dirty);
    }

    @Test
    void stagedElementsLoadOnFirstReadWithoutMarkingTheOwner() {
        TrackedTreeSet set = owned(new TrackedTreeSet());
        // The staged elements are given unsorted; the first read, copying into an ArrayList, loads
        // them in tree order x, y and does not mark the owner.
        set.tempSet(new Object[] {"y", "x"});
        assertEquals(Arrays.asList("x", "y"), new ArrayList(set));
        assertTrue(dirty.isEmpty());
        set.add("z");
        // Only the add after loading reports the set, once.
        assertEquals(Arrays.asList(set), dirty);
        assertEquals(new TreeSet(Arrays.asList("x", "y", "z")), set);
    }

    @Test
    void withoutOwnerChangesGoNowhere() {
        // No state manager is attached, so changes and iteration still work on the elements but
        // report nowhere.
        TrackedArrayList list = new TrackedArrayList();
        list.add("a");
        list.iterator().next();
        assertTrue(dirty.isEmpty());
        assertEquals(1, list.size());
    }
    @Test
    void stagedElementsShowThroughPeekPollAndClone() {
        TrackedLinkedList list = owned(new TrackedLinkedList());
        list.tempSet(new Object[] {"a", "b"});
        assertEquals("a", list.peek());
        // peek and clone both see the staged elements and leave dirty empty; poll is the first
        // call that reports.
        assertEquals(Arrays.asList("a", "b"), list.clone());
        assertTrue(dirty.isEmpty());
        assertEquals("a", list.poll());
        assertEquals(Arrays.asList(list), dirty);
        assertEquals(Arrays.asList("b"), list);
    }

    @Test
    void stagedPairsShowThroughTheNavigableMethods() {
        TrackedTreeMap map = owned(new TrackedTreeMap());
        // Keys and values are staged as parallel arrays, giving b=2 and a=1. ceilingKey("aa") is
        // b, because a sorts before aa and b after it.
        map.tempSet(new Object[] {"b", "a"}, new Object[] {2, 1});
        assertEquals("b", map.ceilingKey("aa"));
        assertTrue(dirty.isEmpty());
        assertEquals("a", map.pollFirstEntry().getKey());
        assertEquals(Arrays.asList(map), dirty);
        assertEquals(Map.of("b", 2), map);
        TrackedTreeSet set = owned(new TrackedTreeSet());
        set.tempSet(new Object[] {"y", "x"});
        // "y" is the least element not below "xa"; ceiling reports nothing, and pollFirst adds the
        // set after the map's entry.
        assertEquals("y", set.ceiling("xa"));
        assertEquals("x", set.pollFirst());
        assertEquals(Arrays.asList(map, set), dirty);
    }
}
