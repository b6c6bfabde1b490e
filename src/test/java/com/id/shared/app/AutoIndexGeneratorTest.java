/*
 * Tests AutoIndexGenerator, which hands out running numbers per class in the database
 * HolderTestBase opens for each test. Objects flagged 4 get a number when stored, counting from 0
 * separately for each class and going on after the database is reopened. The other tests build a
 * generator for one object directly and check synch, execute in a transaction of its own and a
 * task transaction that fails to begin.
 */
package com.id.shared.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.id.shared.app.persist.Image;
import com.id.shared.app.persist.ProgramVersion;
import com.id.shared.app.util.DBUtils;
import com.midaza.odmg.Transaction;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class AutoIndexGeneratorTest extends HolderTestBase {

	/** A new object of the class that asks for a running number (flag 4), stored. */
	private <T extends com.id.shared.app.persist.ID_Object> T numbered(T object) {
		object.setFlag(4);
		db.makePersistent(object);
		return object;
	}

	@Test
	void objectsGetRunningNumbersPerClassKeptInTheDatabase() {
		Transaction t = begin();
		ProgramVersion first = numbered(new ProgramVersion("a"));
		ProgramVersion second = numbered(new ProgramVersion("b"));
		Image image = numbered(new Image());
		t.commit();
		// ProgramVersion counts 0 and 1 while Image has its own counter, also starting at 0.
		assertEquals(0, first.getLfdNr());
		assertEquals(1, second.getLfdNr());
		assertEquals(0, image.getLfdNr());

		reopen();
		t = begin();
		ProgramVersion third = numbered(new ProgramVersion("c"));
		t.commit();
		// The counter was stored, so after reopening the third object gets 2.
		assertEquals(2, third.getLfdNr());
		// getMaxID reports 3 for the class, one past the last number handed out.
		assertEquals(3, (int) DBUtils.withinTransaction(db, d -> DBUtils.getMaxID(d, ProgramVersion.class.getName())));
	}

	@Test
	void synchMovesTheCounterPastANumberButNeverBack() {
		begin();
		AutoIndexGenerator generator = new AutoIndexGenerator(new ProgramVersion("a"), db);
		generator.synch(9);
		generator.synch(3);
		// synch(3) after synch(9) leaves the counter at 9.
		assertEquals(9, generator.getCurrentIndex());
		generator.doExecute();
		// doExecute hands out 10, one more than the synched 9.
		assertEquals(10, generator.getNewIndex());
	}

	@Test
	void executeHandsOutTheNumberInATransactionOfItsOwn() {
		Transaction outer = begin();
		AutoIndexGenerator generator = new AutoIndexGenerator(new ProgramVersion("a"), db);
		// execute works in a transaction of its own; afterwards the thread's current transaction
		// is still the outer one.
		assertTrue(generator.execute());
		assertEquals(0, generator.getNewIndex());
		assertSame(outer, DatabaseHolder.currentTransaction(db));
		outer.abort();
		begin();
		// Aborting the outer transaction does not take the number back: a new transaction still
		// reads 0 as the current index.
		assertEquals(0, generator.getCurrentIndex());
	}

	@Test
	void aTaskTransactionThatCannotBeginGivesTheOuterTransactionBack() {
		Transaction outer = begin();
		AutoIndexGenerator generator = new AutoIndexGenerator(new ProgramVersion("a"), db);
		Properties props = new Properties();
		props.put("isolationLevel", "4");
		generator.setTransactionProperties(props);
		// With these properties execute throws, and the outer transaction is still the thread's
		// current one afterwards.
		assertThrows(RuntimeException.class, generator::execute);
		assertSame(outer, DatabaseHolder.currentTransaction(db));
		generator.setTransactionProperties(null);
		// With the properties cleared, execute succeeds and hands out 0, so the failed attempt
		// used up no number.
		assertTrue(generator.execute());
		assertEquals(0, generator.getNewIndex());
	}
}
