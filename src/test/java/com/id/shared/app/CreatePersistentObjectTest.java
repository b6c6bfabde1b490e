/*
 * Tests CreatePersistentObject, which builds an object of a named class from constructor arguments
 * and stores it in the given database.
 */
package com.id.shared.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.midaza.odmg.Extent;
import com.midaza.odmg.ObjectServices;
import com.midaza.odmg.OdmgTestBase;
import com.midaza.odmg.example.Shelf;

import org.junit.jupiter.api.Test;

class CreatePersistentObjectTest extends OdmgTestBase {

	@Test
	void createsAndStoresTheObjectInAWorkerThread() {
		Object created = new CreatePersistentObject(Shelf.class.getName(), new Object[] { "Oak" }).execute(true, db);
		// With an Integer in place of the name, execute returns null and nothing is stored, as the
		// extent size of 1 below shows.
		assertNull(new CreatePersistentObject(Shelf.class.getName(), new Object[] { 1 }).execute(true, db));
		begin();
		// The returned object is read inside the test's own transaction after awake.
		ObjectServices.of(db).awake(created);
		assertEquals("Oak", ((Shelf) created).getName());
		assertEquals(1, new Extent(db, Shelf.class).size());
	}
}
