/*
 * Checks that one query, persons older than 30 sorted by name descending, gives the same names in
 * three forms: JDOQL on the default query path, OQL, and JDOQL evaluated in memory. It also checks
 * syntax errors and contains on a collection parameter. Each test starts from the persons that
 * storePeople stores through the base class. The in-memory cases set the poet.query system
 * property only while one supplier runs.
 */
package com.midaza.jdo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.jdo.example.Person;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * JDOQL through the default query class (JDOQL cross-compiled to OQL, run by the engine), OQL,
 * and JDOQL evaluated in memory.
 */
class QueryJobsTest extends DatabaseTestBase {

	/**
	 * Shared expectation for all three forms of the query, so each form is checked against the
	 * same names in the same order.
	 */
	private static final List<String> OLDER_THAN_30_BY_NAME_DESCENDING = List.of("Dan", "Bob", "Ann");

	@BeforeEach
	void storePeople() {
		store(people());
	}

	/**
	 * The filter names minAge, declareParameters binds it as an int, and execute(age) passes the
	 * single positional value. With age 30, only persons above 30 come back, sorted by name from Z
	 * to A.
	 */
	private static Collection olderThan(PersistenceManager pm, int age) {
		Query q = pm.newQuery(Person.class, "age > minAge");
		q.declareParameters("int minAge");
		q.setOrdering("name descending");
		return (Collection) q.execute(age);
	}

	/** Through the default query class, POETOQLQuery: JDOQL to OQL to the engine. */
	@Test
	void jdoqlQueryFindsTheMatchingObjectsInOrder() {
		assertEquals(OLDER_THAN_30_BY_NAME_DESCENDING, names(olderThan(open(), 30)));
	}

	@Test
	void oqlQueryFindsTheMatchingObjectsInOrder() {
		Query q = open().newQuery("org.odmg.OQL", "define extent persons for com.midaza.jdo.example.Person;"
				+ " select p from persons as p where p.age > $1 order by p.name desc");
		assertEquals(OLDER_THAN_30_BY_NAME_DESCENDING, names((Collection) q.execute(30)));
	}

	/**
	 * Sets poet.query so that queries built inside the supplier are evaluated in memory. The
	 * finally clears the property even when the query throws, so later tests run on the default
	 * query class. These tests build their queries inside the supplier so that the property is set
	 * when each query is created.
	 */
	private static <T> T inMemory(Supplier<T> query) {
		System.setProperty("poet.query", "InMemoryQuery");
		try {
			return query.get();
		} finally {
			System.clearProperty("poet.query");
		}
	}

	@Test
	void inMemoryJdoqlQueryFindsTheSameObjects() {
		assertEquals(OLDER_THAN_30_BY_NAME_DESCENDING, inMemory(() -> names(olderThan(open(), 30))));
	}

	@Test
	void inMemoryJdoqlQueryComparesADoubleWithABigDecimalExactly() {
		// Worked case with limit 32: age 31 gives 31.5 < 32 and passes, while age 32 gives 32.5
		// and fails. The expected names depend on the double being compared with the BigDecimal
		// exactly.
		List<String> names = inMemory(() -> {
			Query q = open().newQuery(Person.class, "age + 0.5 < limit");
			q.declareParameters("java.math.BigDecimal limit");
			q.setOrdering("name descending");
			return names((Collection) q.execute(new java.math.BigDecimal("32")));
		});
		assertEquals(List.of("Cid", "Ann"), names);
	}

	@Test
	void queriesWithSyntaxErrorsFail() {
		PersistenceManager pm = open();
		// In memory, a JDOQL filter that ends after an operator fails with QueryException. An
		// incomplete OQL statement surfaces as a JDOException whose message names the OQL syntax
		// error.
		assertThrows(QueryException.class, () -> inMemory(() -> pm.newQuery(Person.class, "age >").execute()));
		JDOException e = assertThrows(JDOException.class, () -> pm.newQuery("org.odmg.OQL", "select p from").execute());
		assertTrue(e.getMessage().contains("OQL syntax error"), e.getMessage());
	}
	@Test
	void jdoqlContainsOnACollectionParameterKeepsTheFollowingCondition() {
		// contains binds n to each name in the parameter collection, and name == n joins it to the
		// person, but the trailing age > 40 must still filter. Of Ann and Bob, only Bob passes.
		Query q = open().newQuery(Person.class, "names.contains(n) && name == n && age > 40");
		q.declareParameters("java.util.Collection names");
		q.declareVariables("String n");
		assertEquals(List.of("Bob"), names((Collection) q.execute(List.of("Ann", "Bob"))));
	}
	@Test
	void jdoqlContainsOnANullCollectionParameterFindsNothing() {
		Query q = open().newQuery(Person.class, "names.contains(n) && name == n");
		q.declareParameters("java.util.Collection names");
		q.declareVariables("String n");
		// A null collection passed to execute gives an empty result rather than an error.
		assertEquals(List.of(), names((Collection) q.execute(null)));
	}
}
