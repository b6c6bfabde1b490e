/*
 * Each test starts with four shelves, stored out of name order, and an open transaction. Extents
 * are read in name-index order and searched by key, and a key iterator's remove deletes the object
 * it returned. An OQL query with one parameter is run twice on the same query object, with a
 * different value bound each time.
 */
package com.midaza.odmg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.odmg.example.Shelf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Extents with an index and key search, and OQL queries with parameters, over stored shelves.
 */
class QueryTest extends OdmgTestBase {

	@BeforeEach
	void storePeople() {
		Transaction t = begin();
		for (Shelf p : new Shelf[] { new Shelf("Dan", 52), new Shelf("Ann", 31), new Shelf("Cid", 28),
				new Shelf("Bob", 45) }) {
			db.makePersistent(p);
		}
		t.commit();
		// The transaction is begun again, so each test runs inside an open one that
		// Transaction.current returns.
		t.begin();
	}

	private static List<String> names(Iterator<?> shelves) {
		List<String> names = new ArrayList<>();
		shelves.forEachRemaining(s -> names.add(((Shelf) s).getName()));
		return names;
	}

	@Test
	void extentIteratesByIndexAndFindsKeys() {
		Extent e = new Extent(db, Shelf.class);
		assertEquals(4, e.size());
		// Setting the name index makes iteration follow name order instead of the Dan, Ann, Cid,
		// Bob order in which the shelves were stored.
		e.setIndex("name");
		assertEquals(List.of("Ann", "Bob", "Cid", "Dan"), names(e));

		Extent byName = new Extent(Transaction.current(), Shelf.class);
		byName.setIndex("name");
		// findKey reports whether the key exists and leaves the object found as current; the
		// search for Eve gives false.
		assertTrue(byName.findKey("Cid"));
		assertEquals("Cid", ((Shelf) byName.current()).getName());
		assertFalse(byName.findKey("Eve"));
		assertEquals(List.of("Bob"), names(byName.selectKey("Bob", true)));
	}

	@Test
	void removeOnAKeyIteratorDeletesTheObjectItReturned() {
		Extent byName = new Extent(Transaction.current(), Shelf.class);
		byName.setIndex("name");
		Iterator<?> bob = byName.selectKey("Bob", true);
		assertEquals("Bob", ((Shelf) bob.next()).getName());
		// remove deletes the stored Bob, and the commit that follows makes the deletion last.
		bob.remove();
		Transaction t = Transaction.current();
		t.commit();
		t.begin();
		Extent e = new Extent(t, Shelf.class);
		e.setIndex("name");
		assertEquals(List.of("Ann", "Cid", "Dan"), names(e));
	}

	@Test
	void oqlQueryWithAParameterGivesTheMatchingObjects() throws Exception {
		OQLQuery q = new OQLQuery("define extent shelves for com.midaza.odmg.example.Shelf;"
				+ " select s from shelves as s where s.height > $1 order by s.name desc");
		// $1 is bound to 30, so Dan 52, Bob 45 and Ann 31 match, in descending name order; binding
		// 50 leaves only Dan.
		q.bind(30);
		assertEquals(List.of("Dan", "Bob", "Ann"), names(((Collection<?>) q.execute()).iterator()));
		q.bind(50);
		assertEquals(List.of("Dan"), names(((Collection<?>) q.execute()).iterator()));
	}
}
