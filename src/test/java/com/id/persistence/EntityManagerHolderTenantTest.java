/*
 * Writes a multi-tenant configuration with one Derby database per tenant, stores credentials
 * through FileProperties, and then runs code as several tenants through TenantHolder.doWithTenant.
 * These runs check that the databases are kept apart, the isolation levels of the normal and
 * read-only units, and how an unknown tenant and SYSTEM are treated. A second test drives
 * PropertiesConfigurationManager directly with Properties built by properties() and checks how the
 * tenant list is parsed, how the URL is filled in and which configurations are rejected.
 */
package com.id.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.id.persistence.entitymanager.config.IllegalConfigurationException;
import com.id.persistence.entitymanager.config.PropertiesConfigurationManager;
import com.id.shared.FileProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Entity managers per tenant, one Derby database each, with the user name and password stored
 * encrypted.
 */
class EntityManagerHolderTenantTest {

    /**
     * Key of the JDBC URL for unit "test"; properties() reuses it.
     */
    private static final String URL = "test.persistence.hibernate.connection.url";

    @TempDir
    Path dir;

    @Test
    void oneDatabasePerTenant() throws Exception {
        // The URL holds @{TENANT}, which is replaced by the tenant name, so T1 and T2 get the
        // databases db/T1 and db/T2.
        Path file = TestConfig.write(dir,
                "persistence.multi_tenancy_mode=TENANT",
                "persistence.tenants_list=T1, T2",
                "test.persistence.multi_tenancy_data_separation_mode=DATABASE",
                "test.persistence.hibernate.connection.driver_class=org.apache.derby.jdbc.EmbeddedDriver",
                URL + "=jdbc:derby:" + dir.resolve("db") + "/@{TENANT};create=true",
                "test.persistence.hibernate.dialect=com.id.persistence.dialects.IdDerbyDialect");
        // The user and password are set for unit "test" and saved to the configuration file, which
        // is then read back as text.
        FileProperties.current().setDBUser("tenantuser", "test");
        FileProperties.current().setDBPwd("secret", "test");
        FileProperties.current().saveProperties();
        String stored = new String(Files.readAllBytes(file));
        assertTrue(stored.contains("username.encrypted="));
        // Only the encrypted form is stored; the plain user name does not appear in the file.
        assertFalse(stored.contains("tenantuser"));

        TenantHolder.doWithTenant("T1", () -> {
            assertTrue(EntityManagerHolder.isValidTenant());
            EntityManager em = EntityManagerHolder.getInstance().getEntityManager("test");
            // The decrypted user name is the Derby user of the connection.
            assertEquals("TENANTUSER", em.createNativeQuery("values current_user").getSingleResult());
            // CS (cursor stability) is the level for the normal unit; the "_readonly" unit runs at
            // UR (read uncommitted), as checked below.
            assertEquals("CS", em.createNativeQuery("values current isolation").getSingleResult().toString().trim());
            em.getTransaction().begin();
            em.createNativeQuery("create table ONLY_T1 (X integer)").executeUpdate();
            // Committed, so the table exists in T1's database when T2 looks for it.
            em.getTransaction().commit();
            EntityManager readOnly = EntityManagerHolder.getInstance().getEntityManager("test_readonly");
            assertEquals("UR", readOnly.createNativeQuery("values current isolation").getSingleResult().toString().trim());
        });
        TenantHolder.doWithTenant("T2", () -> {
            EntityManager em = EntityManagerHolder.getInstance().getEntityManager("test");
            // T2 does not see the table, which shows that each tenant has its own database.
            assertEquals(0, ((Number) em.createNativeQuery("select count(*) from SYS.SYSTABLES where TABLENAME = 'ONLY_T1'")
                    .getSingleResult()).intValue());
        });
        assertTrue(Files.isDirectory(dir.resolve("db/T1/seg0")));
        assertTrue(Files.isDirectory(dir.resolve("db/T2/seg0")));

        // T9 is not in the tenant list: it is not a valid tenant, it has no configuration, and
        // getEntityManager fails with a NullPointerException.
        TenantHolder.doWithTenant("T9", () -> {
            assertFalse(EntityManagerHolder.isValidTenant());
            assertNull(EntityManagerHolder.getInstance().getConfiguration("test"));
            NullPointerException e = assertThrows(NullPointerException.class,
                    () -> EntityManagerHolder.getInstance().getEntityManager("test"));
            assertEquals("Configuration must not be null", e.getMessage());
        });
        // SYSTEM counts as a valid tenant in general but not for unit "test".
        TenantHolder.doWithTenant("SYSTEM", () -> {
            assertTrue(EntityManagerHolder.isValidTenant());
            assertFalse(EntityManagerHolder.isValidTenantForPersistenceUnit("test"));
        });
    }

    @Test
    void configurationRules() {
        // " A, ,B,A " is trimmed, the blank entry and the repeated A are dropped, and the
        // first-seen order is kept, giving A, B.
        Properties p = properties("TENANT", " A, ,B,A ", "DATABASE", "jdbc:derby:db/@{TENANT}");
        PropertiesConfigurationManager manager = new PropertiesConfigurationManager(p);
        assertEquals(Arrays.asList("A", "B"), List.copyOf(manager.getTenants()));
        assertEquals("jdbc:derby:db/B", manager.getConfiguration("test", "B").get("hibernate.connection.url"));
        // An unlisted tenant gets no configuration under DATABASE separation.
        assertNull(manager.getConfiguration("test", "C"));

        // HOSPITAL with COLUMN separation: one configuration for every tenant.
        manager = new PropertiesConfigurationManager(properties("HOSPITAL", "A", "COLUMN", "jdbc:derby:db/x"));
        // With COLUMN separation the same URL serves any tenant name, even one that is not listed.
        assertEquals("jdbc:derby:db/x", manager.getConfiguration("test", "anyone").get("hibernate.connection.url"));

        // Rejected: TENANT mode combined with COLUMN separation.
        assertThrows(IllegalConfigurationException.class,
                () -> new PropertiesConfigurationManager(properties("TENANT", "A", "COLUMN", "jdbc:derby:db/x")));
        // Rejected: DATABASE separation with a URL that has no @{TENANT} placeholder.
        assertThrows(IllegalConfigurationException.class,
                () -> new PropertiesConfigurationManager(properties("TENANT", "A", "DATABASE", "jdbc:derby:db/x")));
        // Rejected: a tenant list that holds only blanks.
        assertThrows(IllegalConfigurationException.class,
                () -> new PropertiesConfigurationManager(properties("HOSPITAL", " , ", "COLUMN", "jdbc:derby:db/x")));
        // Rejected: the mode in lower case, so mode names must match exactly.
        assertThrows(IllegalConfigurationException.class,
                () -> new PropertiesConfigurationManager(properties("tenant", "A", "DATABASE", "jdbc:derby:db/@{TENANT}")));
    }

    /**
     * Builds the four settings each case varies: mode, tenant list, separation mode of unit "test"
     * and its URL.
     */
    private static Properties properties(String mode, String tenants, String separation, String url) {
        Properties p = new Properties();
        p.setProperty("persistence.multi_tenancy_mode", mode);
        p.setProperty("persistence.tenants_list", tenants);
        p.setProperty("test.persistence.multi_tenancy_data_separation_mode", separation);
        p.setProperty(URL, url);
        return p;
    }
}
