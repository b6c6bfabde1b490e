/*
 * Builds persistence manager factories from Properties through PersistenceManagerFactories and
 * reads the settings back. These are the connection URL split into protocol, host and server, the
 * standard javax.jdo.option flags, and vendor properties grouped by prefix. It also checks that
 * non-transactional read is refused when the factory is made. Finally, it checks that a local
 * factory's lazy user-options retriever finds class metadata from a package.jdo and gives null for
 * an unknown class.
 */
package com.midaza.rt.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.jdo.PersistenceManagerFactories;
import com.midaza.rt.metadata.ClassMetaData;
import java.util.Properties;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.PersistenceManagerFactory;
import org.junit.jupiter.api.Test;

/** A factory configured from properties, read back, and its lazy user-options retriever. */
class FactoryConfigurationTest {

    /**
     * Takes keys and values in turn; an odd count makes keyValues[i + 1] throw.
     */
    static Properties props(String... keyValues) {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        return p;
    }

    @Test
    void urlAndOptionsAreReadBackThroughTheFactory() {
        PersistenceManagerFactory pmf = PersistenceManagerFactories.getPersistenceManagerFactory(props(
            "javax.jdo.option.ConnectionURL", "t7://127.0.0.1:6006/shop/orders",
            "javax.jdo.option.ConnectionUserName", "clerk",
            "javax.jdo.option.Optimistic", "TRUE",
            "javax.jdo.option.RetainValues", "yes",
            "javax.jdo.option.IgnoreCache", "false",
            "fastobjects.backend.pageSize", "4096",
            "fastobjects.transaction.lockTimeOut", "250"));
        assertEquals("t7://127.0.0.1:6006/shop/orders", pmf.getConnectionURL());
        assertEquals("t7", PersistenceManagerFactories.getProtocol(pmf));
        assertEquals("127.0.0.1", PersistenceManagerFactories.getHost(pmf));
        assertEquals("t7://127.0.0.1", PersistenceManagerFactories.getServer(pmf));
        assertEquals("clerk", pmf.getConnectionUserName());
        // TRUE in capitals still reads as true.
        assertTrue(pmf.getOptimistic());
        // a value other than true or false leaves the default
        assertEquals(PersistenceManagerFactories.getPersistenceManagerFactory(new Properties()).getRetainValues(),
            pmf.getRetainValues());
        assertFalse(pmf.getIgnoreCache());
        // fastobjects.backend.pageSize comes back under the backend name fastobjects as pageSize,
        // and fastobjects.transaction.lockTimeOut comes back as lockTimeOut among the transaction
        // properties.
        assertEquals("4096", PersistenceManagerFactories.getBackendProperties(pmf, "fastobjects").getProperty("pageSize"));
        assertEquals("250", PersistenceManagerFactories.getTransactionProperties(pmf).getProperty("lockTimeOut"));
    }

    @Test
    void nontransactionalReadIsRefused() {
        // The option is rejected when the factory is made, not when it is later used.
        assertThrows(JDOUnsupportedOptionException.class, () -> PersistenceManagerFactories.getPersistenceManagerFactory(
            props("javax.jdo.option.NonTransactionalRead", "true")));
    }

    @Test
    void lazyRetrieverFindsThePackageJdoOfAClass() throws Exception {
        // cast gives the local factory type, which offers the lazy retriever.
        LocalPersManagerFactory pmf = PersistenceManagerFactories.cast(
            PersistenceManagerFactories.getPersistenceManagerFactory(new Properties()));
        UserOptionsRetriever retriever = pmf.getLazyUserOptionsRetriever();
        ClassMetaData item = retriever.readUserOptionsForClass("com.midaza.sample.Item");
        assertNotNull(item);
        assertNotNull(item.getFieldMetaData("parts"));
        // The item type of parts resolves to the class com.midaza.sample.Part.
        assertEquals("com.midaza.sample.Part", item.getFieldMetaData("parts").getItemType().getName());
        // A class with no metadata found gives null rather than throwing.
        assertNull(retriever.readUserOptionsForClass("com.midaza.other.Unknown"));
    }
}
