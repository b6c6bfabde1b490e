package com.id.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Entity managers without multi-tenancy, and the program that shuts the Derby database
 * "pharmaderby" down.
 */
class EntityManagerHolderOffModeTest {

    @TempDir
    Path dir;

    @Test
    void entityManagerAndDerbyShutdown() throws Exception {
        TestConfig.writeOffMode(dir, "test", "pharmaderby");
        EntityManagerHolder holder = EntityManagerHolder.getInstance();
        assertTrue(EntityManagerHolder.isValidTenant());
        assertEquals(Collections.singletonList("<NO_TENANT>"), java.util.List.copyOf(EntityManagerHolder.getTenants()));
        assertEquals("DIACOS", holder.getEntityManager("test").createNativeQuery("values current_user").getSingleResult());
        assertEquals(PersistenceConst.DATABASE_DERBY, holder.getDatabaseType("test"));

        // The program boots the database (Derby holds db.lck while it is booted) and shuts it down.
        EntityManagerHolder.main(new String[0]);
        assertTrue(Files.isDirectory(dir.resolve("db/pharmaderby/seg0")));
        assertFalse(Files.exists(dir.resolve("db/pharmaderby/db.lck")));
        holder.getEntityManager("test");
        assertTrue(Files.exists(dir.resolve("db/test/db.lck")));
    }
}
