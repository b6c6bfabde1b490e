/*
 * Registers a multi-manager factory for unit "test" at schema version 3 and a sub-schema factory
 * with prefix "core" at version 5, using TestApplication.Instantiator, once for the whole class in
 * @BeforeAll. All tests share this static registration and the Derby database whose tables
 * Hibernate creates. The tests cover the registration rules, the schema versions of the main and
 * sub schema, unwrap, and meta info read and write through MetaInfoManager.
 */
package com.id.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.id.persistence.dao.PrefixedMetaInfoDaoJpa;
import com.id.persistence.jpa.MetaInfo;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Registering a unit's manager factory with a sub-schema, and reading and writing meta info
 * through the managers it gives.
 */
class ManagerFactoriesTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void configure() throws Exception {
        // Hibernate creates the tables of the unit's entities (IDMETAINFO).
        TestConfig.writeOffMode(dir, "test", "test.persistence.hibernate.hbm2ddl.auto=create");
        // true confirms that this is the first registration for the unit.
        assertTrue(ManagerFactories.registerManagerFactory(
                new DefaultMultiManagerFactoryInstantiator(new TestApplication.Instantiator("test", null, 3))));
        assertTrue(ManagerFactories.registerSubManagerFactory(new TestApplication.Instantiator("test", "core", 5)));
    }

    @Test
    void managerFactoryWithSubSchema() {
        // A second registration for the same unit is refused, and the version stays 3, as the next
        // lines check.
        assertFalse(ManagerFactories.registerManagerFactory(new TestApplication.Instantiator("test", null, 4)));
        assertTrue(ManagerFactories.isManagerFactoryRegistered("test"));
        assertEquals(3, ManagerFactories.getSchemaVersion("test"));
        assertEquals(5, ManagerFactories.getSchemaVersion("core", "test"));
        assertEquals(Collections.singletonList("core"), Arrays.asList(ManagerFactories.getSubSchemaPrefixes("test").toArray()));
        // An unknown unit gives -1 and a null DAO factory; an unknown sub-schema of a known unit
        // throws instead.
        assertEquals(-1, ManagerFactories.getSchemaVersion("nounit"));
        assertNull(ManagerFactories.getJpaDaoFactory("nounit"));
        assertThrows(IllegalArgumentException.class, () -> ManagerFactories.getSchemaVersion("nosub", "test"));

        ManagerFactory factory = ManagerFactories.getManagerFactory("test");
        assertInstanceOf(MultiManagerFactory.class, factory);
        factory.getMetaInfoManager().setSchemaVersion(3);
        // The sub-schema's meta info DAO is the prefixed kind built by TestApplication.DaoFactory.
        assertInstanceOf(PrefixedMetaInfoDaoJpa.class, ManagerFactories.getJpaDaoFactory("core", "test").getMetaInfoDao());
        MetaInfoManager core = ManagerFactories.getSubSchemaInstantiator("core", "test").get().getInstance().getMetaInfoManager();
        core.setSchemaVersion(5);
        assertTrue(factory.checkCurrentSchemaVersion());
        // The sub-schema version is stored in the main meta info under prefix + "_SCHEMA_VERSION",
        // here core_SCHEMA_VERSION. The check passes because the main version is 3 and core's is
        // 5, both matching their registrations.
        assertEquals("5", factory.getMetaInfoManager().getValue("core_SCHEMA_VERSION"));
        assertEquals(5, core.getSchemaVersion());

        core.setSchemaVersion(6);
        // Core now holds 6 while 5 was registered, so the combined check fails.
        assertFalse(factory.checkCurrentSchemaVersion());
    }

    @Test
    void unwrapToASupertype() {
        ManagerFactory factory = ManagerFactories.getManagerFactory("test");
        // Unwrapping the multi factory gives an AbstractManagerFactory; the sub-schema factory
        // already is one, so unwrap returns the same object.
        assertInstanceOf(AbstractManagerFactory.class, factory.unwrap(AbstractManagerFactory.class));
        ManagerFactory core = ManagerFactories.getSubSchemaInstantiator("core", "test").get().getInstance();
        assertSame(core, core.unwrap(AbstractManagerFactory.class));
    }

    @Test
    void crudAndMetaInfo() throws Exception {
        MetaInfoManager manager = ManagerFactories.getManagerFactory("test").getMetaInfoManager();
        MetaInfo info = new MetaInfo();
        info.setKey("CRUD");
        info.setValue("one");
        manager.persist(info);
        assertTrue(manager.exists("CRUD"));
        assertEquals("one", manager.get("CRUD").getValue());
        // A lookup by a list of keys returns only the keys that exist.
        assertEquals(1, manager.get(Arrays.asList("CRUD", "MISSING")).size());

        // The value changed on the managed entity between begin and commit is saved without
        // another persist call.
        manager.begin();
        manager.get("CRUD").setValue("two");
        manager.commit();
        assertEquals("two", manager.getValue("CRUD"));
        manager.remove(manager.get("CRUD"));
        assertFalse(manager.exists("CRUD"));

        manager.setSchemaVersion(7);
        Date now = new Date();
        manager.setLastUpdated(now);
        manager.setValue("PERSISTENCE_UNIT", "test");
        assertEquals(7, manager.getSchemaVersion());
        // Dates are compared only to the minute, so differences in seconds and below do not fail
        // the test.
        SimpleDateFormat minutes = new SimpleDateFormat("yyyyMMddHHmm");
        assertEquals(minutes.format(now), minutes.format(manager.getLastUpdated()));
        Map<String, String> all = manager.getAllAsMap();
        assertEquals("7", all.get("SCHEMA_VERSION"));
        assertEquals("test", all.get("PERSISTENCE_UNIT"));
        // The map has one entry for each stored meta info.
        assertEquals(manager.getAll().size(), all.size());
    }
}
