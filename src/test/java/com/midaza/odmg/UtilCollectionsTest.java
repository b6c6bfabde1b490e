/*
 * Tests the odmg.util collection classes on transient instances, with no database. It covers set
 * uniqueness and insertion order, equality and hash code that match java.util sets, serialization
 * of a large array, and set algebra. It also covers iterator remove and fail-fast behavior on a
 * bag, the key type and read-only key set of a string map, and insertion through a list iterator
 * and addAll at an index. list copies any Iterable into an ArrayList in iteration order so results
 * can be compared with List.of; ObjectTest uses it too.
 */
package com.midaza.odmg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.odmg.util.BagOfObject;
import com.midaza.odmg.util.LargeArrayOfObject;
import com.midaza.odmg.util.ListOfObject;
import com.midaza.odmg.util.MapOfStringToObject;
import com.midaza.odmg.util.SetOfObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.junit.jupiter.api.Test;

/**
 * The rules of the odmg.util collections written for this layer, on transient instances.
 */
class UtilCollectionsTest {

	static List<Object> list(Iterable<?> c) {
		List<Object> l = new ArrayList<>();
		c.forEach(l::add);
		return l;
	}

	@Test
	void aSetHoldsEachElementOnceInInsertionOrder() {
		// The duplicate "b" in the constructor array is kept once, so the set starts as b, a.
		SetOfObject set = new SetOfObject(new Object[] { "b", "a", "b" });
		assertFalse(set.add("a"));
		assertTrue(set.add("c"));
		assertEquals(List.of("b", "a", "c"), list(set));
		assertTrue(set.remove("a"));
		assertEquals(List.of("b", "c"), list(set));
		// Equality and hashCode follow the Set contract, so a HashSet with the same elements is
		// equal whatever its order.
		assertEquals(new java.util.HashSet<>(List.of("c", "b")), set);
		assertEquals(new java.util.HashSet<>(List.of("c", "b")).hashCode(), set.hashCode());
	}

	@Test
	void aLargeArrayComesBackFromSerializationWithItsElements() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new LargeArrayOfObject(new ArrayList<>(List.of("a", "b"))));
		}
		Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(List.of("a", "b"), list((Iterable<?>) read));
	}

	@Test
	void setAlgebra() {
		SetOfObject ab = new SetOfObject(new Object[] { "a", "b" });
		SetOfObject bc = new SetOfObject(new Object[] { "b", "c" });
		assertEquals(List.of("a", "b", "c"), list(ab.union(bc)));
		assertEquals(List.of("b"), list(ab.intersection(bc)));
		assertEquals(List.of("a"), list(ab.difference(bc)));
		// The intersection {b} is a proper subset of {a, b}, and the union {a, b, c} is a proper
		// superset of {b, c}.
		assertTrue(ab.intersection(bc).properSubsetOf(ab));
		assertFalse(ab.subsetOf(bc));
		assertTrue(ab.union(bc).properSupersetOf(bc));
	}

	@Test
	void iteratorsRemoveThroughTheCollectionAndSeeOtherChanges() {
		BagOfObject bag = new BagOfObject(new Object[] { "a", "b", "a", "c" });
		// retainAll drops b and returns true because the bag changed; both copies of a stay.
		assertTrue(bag.retainAll(List.of("a", "c")));
		assertEquals(List.of("a", "a", "c"), list(bag));

		Iterator<?> i = bag.iterator();
		// remove before any next, and a second remove after one next, both throw, as with
		// java.util iterators.
		assertThrows(IllegalStateException.class, i::remove);
		i.next();
		i.remove();
		assertThrows(IllegalStateException.class, i::remove);
		assertEquals(1, bag.occurrences("a"));
		bag.add("d");
		// Adding d through the bag after the iterator was made makes the iterator's next call fail
		// fast.
		assertThrows(ConcurrentModificationException.class, i::next);
	}

	@Test
	void aMapOfStringToObjectTakesStringKeysAndChangesOnlyThroughItsMethods() {
		MapOfStringToObject map = new MapOfStringToObject();
		map.put("k", "v");
		assertThrows(ClassCastException.class, () -> map.put(1, "v"));
		// The key set refuses removal; entries leave only through the map's own remove.
		assertThrows(UnsupportedOperationException.class, () -> map.keySet().remove("k"));
		assertEquals("v", map.remove("k"));
		assertTrue(map.isEmpty());
	}

	@Test
	void aListIteratorAddsBeforeTheNextElementAndAddAllInsertsAtTheIndex() {
		ListOfObject l = new ListOfObject(new Object[] { "a", "b" });
		ListIterator<Object> i = l.listIterator();
		i.next();
		// add inserts x before b, the element next would return, so next still gives b.
		i.add("x");
		assertEquals("b", i.next());
		// addAll at index 1 puts y before x, giving a, y, x, b.
		l.addAll(1, List.of("y"));
		assertEquals(List.of("a", "y", "x", "b"), list(l));
	}
}
