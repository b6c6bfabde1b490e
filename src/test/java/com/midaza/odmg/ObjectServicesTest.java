/*
 * Stores one shelf under a name, then in a second transaction puts it through the ObjectServices
 * calls. awake ties the shelf to that transaction, its id read through JDOHelper is checked alive,
 * and markModified turns isModified from false to true. A third transaction deletes the shelf
 * found by lookup, and after commit the Shelf extent is empty.
 */
package com.midaza.odmg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.odmg.example.Shelf;

import javax.jdo.JDOHelper;

import org.junit.jupiter.api.Test;

/**
 * ObjectServices on stored objects: awake, resolve, isAlive, markModified, delete.
 */
class ObjectServicesTest extends OdmgTestBase {

	@Test
	void servicesOnAStoredObject() throws Exception {
		ObjectServices os = ObjectServices.of(db);
		Transaction t = begin();
		Shelf ann = new Shelf("Ann", 31);
		db.bind(ann, "ann");
		t.commit();

		Transaction second = begin();
		os.awake(ann);
		assertSame(second, os.getTransaction(ann));
		ObjectId oid = ObjectId._pt_fromId(JDOHelper.getObjectId(ann));
		assertTrue(os.isAlive(oid));
		os.resolve(ann);
		assertFalse(os.isModified(ann));
		os.markModified(ann);
		assertTrue(os.isModified(ann));
		second.commit();

		Transaction third = begin();
		os.delete(db.lookup("ann"));
		third.commit();
		// Beginning the committed transaction again reopens it, so the extent is counted inside a
		// transaction.
		third.begin();
		assertEquals(0, new Extent(db, Shelf.class).size());
	}
}
