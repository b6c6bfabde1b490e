/*
 * Hands out JPA entity managers per tenant and per persistence unit. One holder per tenant lives
 * in a static map, and each holder keeps one supplier per unit name. getInstance picks the holder
 * from the thread's tenant. Accessors then lazily build a supplier from that tenant's
 * configuration, with encrypted credentials decrypted and pool, timeout and scanner entries added.
 * Column-separated units share one supplier across tenants through a second static map. A
 * "_readonly" name reuses the base unit's configuration with caches off and read-uncommitted
 * isolation, except for one database type. reconfigure tears suppliers down across holders and
 * reloads configuration.
 */
package com.id.persistence;

import com.id.persistence.entitymanager.ConfigEntityManagerSupplier;
import com.id.persistence.entitymanager.EntityManagerSupplier;
import com.id.persistence.entitymanager.EntityManagerUtils;
import com.id.persistence.entitymanager.config.ConfigurationManager;
import com.id.persistence.entitymanager.config.PropertiesConfigurationManager;
import com.id.persistence.entitymanager.multitenancy.MultiTenancyDataSeparationMode;
import com.id.persistence.entitymanager.multitenancy.MultiTenancyMode;
import com.id.shared.FileProperties;
import com.id.shared.Utils;
import com.id.shared.app.util.TextUtils;
import com.id.shared.encryption.Encryption;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.PooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Environment;

/**
 * Creates and manages entity managers.
 */
public class EntityManagerHolder {

    /**
     * Configuration keys; a non-empty value under either encrypted key is decrypted and stored
     * under the matching plain key when a unit's configuration is built.
     */
    public static final String HIBERNATE_CONNECTION_PASSWORD_ENCRYPTED = "hibernate.connection.password.encrypted";
    public static final String HIBERNATE_CONNECTION_USER_ENCRYPTED = "hibernate.connection.username.encrypted";
    public static final String HIBERNATE_CONNECTION_USER = "hibernate.connection.username";
    public static final String HIBERNATE_CONNECTION_PASSWORD = "hibernate.connection.password";
    /**
     * Marks a read-only variant of a unit; normalize removes it and createEntityManagerSupplier
     * cuts it off the end to find the base unit.
     */
    private static final String PERSISTENCE_UNIT_READONLY_SUFFIX = "_readonly";

    private static final Logger logger = Logger.getLogger(EntityManagerHolder.class);
    /**
     * Single configuration source for all holders and tenants, built from the current file
     * properties when the class loads; reconfigure reinitializes it.
     */
    private static final ConfigurationManager CONFIGURATION_MANAGER = new PropertiesConfigurationManager(FileProperties.current());

    /**
     * One holder per tenant name, created on first getInstance and never removed; reconfigure
     * walks it to purge suppliers that several holders share.
     */
    private static final Map<String, EntityManagerHolder> current = new ConcurrentHashMap<>();
    /**
     * Suppliers for column-separated units, keyed by unit name and shared by every tenant's
     * holder; each holder also caches the same instance in its own map.
     */
    private static final Map<String, EntityManagerSupplier> singletonEntityManagerSuppliers = new ConcurrentHashMap<>();
    /**
     * This holder's suppliers keyed by the unit name exactly as requested, so "x" and "x_readonly"
     * are separate entries.
     */
    private final Map<String, EntityManagerSupplier> entityManagerSuppliers;
    private final String tenant;

    private EntityManagerHolder(String tenant) {
        super();
        Objects.requireNonNull(tenant, "tenant must not be null");
        this.entityManagerSuppliers = new ConcurrentHashMap<>();
        this.tenant = tenant;
    }

    /**
     * With no tenant on the thread, any multi-tenancy mode other than OFF is an error, while OFF
     * stores the placeholder tenant in the thread so later calls and isValidTenant see it.
     * computeIfAbsent keeps exactly one holder per tenant even when threads race.
     */
    public static EntityManagerHolder getInstance() {
        String tenant = TenantHolder.getCurrentThreadTenant();
        if (tenant == null) {
            if (getMultiTenancyMode() != MultiTenancyMode.OFF) {
                throw new IllegalStateException("No tenant was set in current thread: " + Thread.currentThread().getName());
            } else {
                logger.debug("Using tenant <NO_TENANT> as current tenant, because it was not exlicitly set.");
                tenant = "<NO_TENANT>";
                TenantHolder.setCurrentThreadTenant(tenant);
            }
        }
        return current.computeIfAbsent(tenant, EntityManagerHolder::new);
    }

    public static Collection<String> getTenants() {
        return CONFIGURATION_MANAGER.getTenants();
    }

    public static MultiTenancyMode getMultiTenancyMode() {
        return CONFIGURATION_MANAGER.getMultiTenancyMode();
    }

    /**
     * Reverses encrypt: the text form is turned back into bytes through Utils, decrypted with the
     * current Encryption, and decoded with the platform default charset, which encrypt also uses
     * to encode.
     */
    public static String decrypt(String encrypted) {
        byte[] input = Utils.String2ByteArray(encrypted);
        byte[] unencrypted = Encryption.current().decrypt(input);
        return new String(unencrypted);
    }

    public static String encrypt(String input) {
        byte[] encrypted = Encryption.current().encrypt(input.getBytes());
        return Utils.ByteArray2String(encrypted);
    }

    /**
     * Evicts the query cache region of the whole session factory behind the given manager, so
     * every manager of that factory is affected, not only this one.
     */
    public static void evictQueryCache(EntityManager entityManager) {
        Session session = entityManager.unwrap(Session.class);
        SessionFactory sessionFactory = session.getSessionFactory();
        sessionFactory.getCache().evictDefaultQueryRegion();
    }

    public static void evictEntityCache(EntityManager entityManager) {
        Session session = entityManager.unwrap(org.hibernate.Session.class);
        SessionFactory sessionFactory = session.getSessionFactory();
        sessionFactory.getCache().evictEntityRegions();
    }

    public static void main(String[] args) {
        EntityManagerHolder holder = EntityManagerHolder.getInstance();
        // Opens the unit first: shutdownDerbyDatabase acts only on a unit this holder has opened.
        holder.getEntityManagerFactory("pharmaderby");
        holder.shutdownDerbyDatabase("pharmaderby");
    }

    /**
     * With multi-tenancy OFF only the placeholder tenant set by getInstance counts as valid;
     * otherwise a configured tenant or the SYSTEM tenant does.
     */
    public static boolean isValidTenant() {
        String tenant = TenantHolder.getCurrentThreadTenant();
        if (getMultiTenancyMode() == MultiTenancyMode.OFF) {
            return "<NO_TENANT>".equals(tenant);
        } else {
            Collection<String> tenants = CONFIGURATION_MANAGER.getTenants();
            return tenants.contains(tenant) || "SYSTEM".equals(tenant);
        }
    }

    /**
     * A SYSTEM thread may use a unit only when that unit separates tenant data by column; every
     * other valid tenant may use any unit.
     */
    public static boolean isValidTenantForPersistenceUnit(String persistenceUnitName) {
        String tenant = TenantHolder.getCurrentThreadTenant();
        if (!isValidTenant()) {
            return false;
        }
        MultiTenancyDataSeparationMode dataSeperationMode = CONFIGURATION_MANAGER.getMultiTenancyDataSeparationMode(persistenceUnitName);
        if ("SYSTEM".equals(tenant)) {
            return dataSeperationMode == MultiTenancyDataSeparationMode.COLUMN;
        } else {
            return true;
        }
    }

    /**
     * Returns this tenant's configuration after decryption and added entries, or null when the
     * unit has no configuration for this tenant.
     */
    public Map<String, String> getConfiguration(String persistenceUnitName) {
        return getConfiguration(persistenceUnitName, CONFIGURATION_MANAGER.getConfiguration(persistenceUnitName, tenant));
    }

    public boolean hasConfiguration(String persistenceUnitName) {
        return getConfiguration(persistenceUnitName, CONFIGURATION_MANAGER.getConfiguration(persistenceUnitName, tenant)) != null;
    }

    /**
     * Checks if the persistence unit has at least one tenant configured.
     *
     * @param persistenceUnitName
     *         The name of the persistence unit.
     *
     * @return {@code true} if the persistence unit is configured.
     */
    public static boolean isPersistenceUnitConfigured(String persistenceUnitName) {
        // Asks each configured tenant for the unit's configuration, with the read-only suffix
        // removed, and stops at the first non-null one; with no tenants the result is false.
        return CONFIGURATION_MANAGER.getTenants()
                .stream()
                .map(tenant -> CONFIGURATION_MANAGER.getConfiguration(normalize(persistenceUnitName), tenant))
                .anyMatch(Objects::nonNull);
    }

    public static MultiTenancyDataSeparationMode getMultiTenancyDataSeparationMode(String persistenceUnitName) {
        return CONFIGURATION_MANAGER.getMultiTenancyDataSeparationMode(normalize(persistenceUnitName));
    }

    /**
     * replaceAll takes the suffix as a regex and removes every occurrence, not only a trailing
     * one; the suffix contains no regex metacharacters. Example: "orders_readonly" gives "orders".
     */
    private static String normalize(String persistenceUnitName) {
        return persistenceUnitName.replaceAll(PERSISTENCE_UNIT_READONLY_SUFFIX, "");
    }

    /**
     * Builds a new map from defaultConfig. An encrypted entry with a non-empty value wins over its
     * plain key: it is stored under the plain key with the decrypted value. A plain entry met
     * later is skipped, and one met earlier is overwritten, so the outcome does not depend on
     * iteration order. An empty encrypted value is copied unchanged under its encrypted key. A
     * null defaultConfig yields null.
     */
    private Map<String, String> getConfiguration(String persistenceUnitName, Map<String, String> defaultConfig) {
        if (defaultConfig == null) {
            return null;
        }
        Map<String, String> res = new HashMap<>();
        boolean passwordEncrypted = false;
        boolean usernameEncrypted = false;
        // Replace _encrypted config entries with their decrypted non encrypted appropriate config entries.
        for (Map.Entry<String, String> entry : defaultConfig.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (HIBERNATE_CONNECTION_PASSWORD_ENCRYPTED.equals(key) && !TextUtils.isEmpty(value)) {
                passwordEncrypted = true;
                key = HIBERNATE_CONNECTION_PASSWORD;
                value = decrypt(value);
            } else if (HIBERNATE_CONNECTION_USER_ENCRYPTED.equals(key) && !TextUtils.isEmpty(value)) {
                usernameEncrypted = true;
                key = HIBERNATE_CONNECTION_USER;
                value = decrypt(value);
            } else if (HIBERNATE_CONNECTION_PASSWORD.equals(key) && passwordEncrypted) {
                continue;
            } else if (HIBERNATE_CONNECTION_USER.equals(key) && usernameEncrypted) {
                continue;
            }
            res.put(key, value);
        }
        if (res != null) {
            // The pool name joins unit and tenant, e.g. unit "orders" for tenant "a" gives
            // "orders_a", so each tenant's pool is distinct in the c3p0 registry that
            // dumpConnections reads.
            res.put("hibernate.c3p0.dataSourceName", persistenceUnitName + "_" + tenant);
            checkAndSetCheckoutConnectionTimeout(persistenceUnitName, res);
            res.put("hibernate.ejb.resource_scanner", "com.id.persistence.IdClassScanner");
        }
        return res;
    }

    /**
     * Method override hook to set or override the {@code hibernate.c3p0.checkoutTimeout}.
     *
     * @param persistenceUnitName
     *         Name of the persistence unit currently being configured.
     * @param configuration
     *         Configuration map that can be modified.
     */
    protected void checkAndSetCheckoutConnectionTimeout(String persistenceUnitName, Map<String, String> configuration) {
        // An existing value is kept; only a missing key gets 60000 milliseconds.
        if (!configuration.containsKey("hibernate.c3p0.checkoutTimeout")) {
            configuration.put("hibernate.c3p0.checkoutTimeout", "60000");
        }
    }

    /**
     * Null properties means this tenant's configuration is used; if that is null too, the factory
     * comes from the persistence unit's own definition alone.
     */
    public EntityManagerFactory createEntityManagerFactory(String persistenceUnitName, Map properties) {
        if (properties == null) {
            properties = getConfiguration(persistenceUnitName);
        }

        final EntityManagerFactory res;
        if (properties != null) {
            res = Persistence.createEntityManagerFactory(persistenceUnitName, properties);
        } else {
            res = Persistence.createEntityManagerFactory(persistenceUnitName);
        }

        return res;
    }

    /**
     * Returns true if the persistence unit is enabled.
     *
     * @param name
     *         Name of the persistence unit.
     *
     * @return true if the persistence unit is enabled
     */
    public boolean isEnabled(String name) {
        // Reads "<name>.jpa.enabled" from the current file properties and treats the unit as
        // enabled when the property is absent.
        return FileProperties.current().getBoolProperty(name + ".jpa.enabled", true);
    }

    /**
     * Creates a supplier at most once per unit name in this holder. For column-separated units the
     * shared map is consulted first, so all tenants receive the same instance. Other units get one
     * supplier per holder, built from this tenant's configuration. The mode is looked up on the
     * normalized name, so "x_readonly" follows the mode of "x".
     */
    private EntityManagerSupplier getEntityManagerSupplier(String persistenceUnitName) {
        return entityManagerSuppliers.computeIfAbsent(persistenceUnitName, (String name) -> {
            final EntityManagerSupplier entityManagerSupplier;
            if (EntityManagerHolder.getMultiTenancyDataSeparationMode(persistenceUnitName) == MultiTenancyDataSeparationMode.COLUMN) {
                entityManagerSupplier = singletonEntityManagerSuppliers.computeIfAbsent(name, this::createEntityManagerSupplier);
            } else {
                entityManagerSupplier = createEntityManagerSupplier(persistenceUnitName);
            }
            return entityManagerSupplier;
        });
    }

    private EntityManagerSupplier createEntityManagerSupplier(String persistenceUnitName) {
        // For "orders_readonly" the base name is "orders"; both the configuration and the
        // supplier's unit name come from the base, and only the settings below differ.
        boolean readOnly = persistenceUnitName.endsWith(PERSISTENCE_UNIT_READONLY_SUFFIX);
        final String persistenceUnitBaseName;
        if (readOnly) {
            persistenceUnitBaseName = persistenceUnitName.substring(0, persistenceUnitName.length() - PERSISTENCE_UNIT_READONLY_SUFFIX.length());
        } else {
            persistenceUnitBaseName = persistenceUnitName;
        }
        Map<String, String> configuration = getConfiguration(persistenceUnitBaseName);
        // Oracle (DATABASE_ORACLE) keeps the configuration unchanged for read-only units
        if (readOnly && EntityManagerUtils.getDatabaseType(configuration) != PersistenceConst.DATABASE_ORACLE) {
            // Changes go into a copy; read-only connections read uncommitted data and use neither
            // the query cache nor the second-level cache.
            configuration = new HashMap<>(configuration);
            configuration.put(Environment.ISOLATION, String.valueOf(Connection.TRANSACTION_READ_UNCOMMITTED));
            configuration.put(Environment.USE_QUERY_CACHE, "false");
            configuration.put(Environment.USE_SECOND_LEVEL_CACHE, "false");
        }
        return new ConfigEntityManagerSupplier(persistenceUnitBaseName, configuration);
    }

    /**
     * Acts only when this holder has cached the base unit. It then closes that supplier and its
     * read-only companion (this holder's, else the shared one), drops the base and read-only
     * entries from this holder, from other holders caching the same instances, and from the
     * shared map, and reloads the configuration so the next request rebuilds from it.
     */
    public synchronized void reconfigure(String persistenceUnitName) {
        persistenceUnitName = normalize(persistenceUnitName);
        EntityManagerSupplier entityManagerSupplier = entityManagerSuppliers.get(persistenceUnitName);
        if (entityManagerSupplier != null) {
            logger.info(String.format("JPA: Shutting down persistence unit '%s' ...", persistenceUnitName));
            entityManagerSupplier.close();
            EntityManagerSupplier readOnlySupplier = entityManagerSuppliers.get(persistenceUnitName + PERSISTENCE_UNIT_READONLY_SUFFIX);
            if (readOnlySupplier == null) {
                readOnlySupplier = singletonEntityManagerSuppliers.get(persistenceUnitName + PERSISTENCE_UNIT_READONLY_SUFFIX);
            }
            if (readOnlySupplier != null) {
                readOnlySupplier.close();
            }
            for (EntityManagerHolder holder : current.values()) {
                // The two-argument remove drops an entry only while it still maps to the same
                // instance, so other holders' own non-shared suppliers for this unit survive.
                holder.entityManagerSuppliers.remove(persistenceUnitName, entityManagerSupplier);
                holder.entityManagerSuppliers.remove(persistenceUnitName + PERSISTENCE_UNIT_READONLY_SUFFIX, readOnlySupplier);
            }
            entityManagerSuppliers.remove(persistenceUnitName);
            entityManagerSuppliers.remove(persistenceUnitName + PERSISTENCE_UNIT_READONLY_SUFFIX);
            singletonEntityManagerSuppliers.remove(persistenceUnitName);
            singletonEntityManagerSuppliers.remove(persistenceUnitName + PERSISTENCE_UNIT_READONLY_SUFFIX);
            // Reloaded only after all suppliers are closed and dropped, so the next
            // getEntityManagerSupplier call builds from the fresh configuration.
            CONFIGURATION_MANAGER.reinitialize();
        }
    }

    /**
     * The supplier is created on first use; synchronization is per holder, so calls for different
     * tenants do not block each other here.
     */
    public synchronized EntityManager getEntityManager(String persistenceUnitName) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("EntityManagerHolder.getEntityManager(): persistenceUnitName=\"%s\"", persistenceUnitName));
        }
        EntityManager entityManager = getEntityManagerSupplier(persistenceUnitName).get();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(
                    "EntityManagerHolder.getEntityManager(): persistenceUnitName=\"%s\": entityManager.hashCode: %d, entityManager.toString()=\"%s\"",
                    persistenceUnitName, entityManager.hashCode(), entityManager.toString()));
        }
        return entityManager;
    }

    /**
     * Returns a new {@link EntityManager} based on the supplied persistence unit.
     *
     * @param persistenceUnitName
     *         The persistence unit used to create an entity manager.
     *
     * @return a new entity manager.
     */
    public synchronized EntityManager createEntityManager(String persistenceUnitName) {
        EntityManagerSupplier entityManagerSupplier = getEntityManagerSupplier(persistenceUnitName);
        if (entityManagerSupplier == null) {
            throw new IllegalStateException(String.format("No EntityManagerSupplier available for persistence unit '%s'.", persistenceUnitName));
        }

        return entityManagerSupplier.create();
    }

    public void dumpConnections(String serviceName) {
        // Scans every c3p0 pool in the process, not only this tenant's, and logs only pools with
        // busy connections; a pool that throws is logged at debug level and the scan continues.
        Set<PooledDataSource> poolSet = C3P0Registry.getPooledDataSources();
        for (PooledDataSource pool : poolSet) {
            try {
                int numSelectedConnections = pool.getNumBusyConnectionsAllUsers();
                if (numSelectedConnections != 0) {
                    logger.info("Thread:              " + Thread.currentThread().getName() + " Service: " + serviceName);
                    logger.info("Connection-Pool:     " + pool.getDataSourceName());
                    logger.info("#Connections:        " + pool.getNumConnectionsAllUsers());
                    logger.info("#Busy-Connections:   " + numSelectedConnections);
                }
            } catch (SQLException e) {
                logger.debug("Internal error within dumpConnections method", e);
            }
        }
    }

    /**
     * Closes the entity managers of the persistence units.<br>
     * For each persistence unit p not ending with {@link #PERSISTENCE_UNIT_READONLY_SUFFIX}, the entity manager of
     * p + {@link #PERSISTENCE_UNIT_READONLY_SUFFIX} will also be closed, unless it is already part of the given names.
     *
     * @param persistenceUnitNames
     *         The names of the persistence units of the entity managers that should be closed.
     *
     * @return {@code false} if closing one of the given entity managers reported a failure, {@code true} otherwise.
     */
    public synchronized boolean closeEntityManagers(final Collection<String> persistenceUnitNames) {
        // The result covers only the named units; closing an implied read-only companion does not
        // change it.
        boolean res = true;
        for (String persistenceUnitName : persistenceUnitNames) {
            if (!closeEntityManager(persistenceUnitName)) {
                res = false;
            }
            // Example: for ["a", "a_readonly"] the companion is closed once, through its own
            // entry; for ["a"] it is closed here.
            if (!persistenceUnitName.endsWith(PERSISTENCE_UNIT_READONLY_SUFFIX)
                    && !persistenceUnitNames.contains(persistenceUnitName + PERSISTENCE_UNIT_READONLY_SUFFIX)) {
                closeEntityManager(persistenceUnitName + PERSISTENCE_UNIT_READONLY_SUFFIX);
            }
        }
        return res;
    }

    /**
     * Closes the supplier but leaves it cached, so later calls reuse that supplier and
     * openEntityManagers can reset it. Returns true whether or not the unit was found.
     */
    public synchronized boolean closeEntityManager(String persistenceUnit) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("EntityManagerHolder.closeEntityManager(): persistenceUnit=\"%s\"", persistenceUnit));
        }
        boolean res = true;

        EntityManagerSupplier entityManagerSupplier = entityManagerSuppliers.get(persistenceUnit);
        if (entityManagerSupplier != null) {
            entityManagerSupplier.close();
        } else if (logger.isDebugEnabled()) {
            logger.debug(String.format("EntityManagerHolder.closeEntityManager(): persistenceUnit=\"%s\": Not found. Nothing to do", persistenceUnit));
        }

        return res;
    }

    /**
     * Creates the supplier if needed, unlike the close, open and shutdown methods, which only act
     * on suppliers already cached.
     */
    public void scheduleAsynchronousTriggerActions(String persistenceUnitName, Collection<Runnable> actions) {
        EntityManagerSupplier entityManagerSupplier = getEntityManagerSupplier(persistenceUnitName);
        if (entityManagerSupplier == null) {
            return;
        }
        entityManagerSupplier.scheduleActions(actions);
    }

    public Collection<Runnable> getScheduledAsynchronousTriggerActions(String persistenceUnitName) {
        EntityManagerSupplier entityManagerSupplier = getEntityManagerSupplier(persistenceUnitName);
        if (entityManagerSupplier == null) {
            return Collections.emptyList();
        }
        return entityManagerSupplier.getScheduledActions();
    }

    /**
     * Acts only on suppliers already cached in this holder and ignores unknown names;
     * resetIfNotOpen decides whether anything is reopened.
     */
    public synchronized void openEntityManagers(final Collection<String> persistenceUnitNames) {
        for (String persistenceUnitName : persistenceUnitNames) {
            EntityManagerSupplier entityManagerSupplier = entityManagerSuppliers.get(persistenceUnitName);
            if (entityManagerSupplier != null) {
                entityManagerSupplier.resetIfNotOpen();
            }
        }
    }

    /**
     * Returns the database type for the given persistence unit.
     *
     * @param persistenceUnit
     *         persistence unit to fetch type from
     * @return the database type resolved from the configuration of the persistence unit
     */
    public synchronized int getDatabaseType(String persistenceUnit) {
        // Uses this tenant's configuration after decryption and added entries; an unconfigured
        // unit throws instead of yielding a default type.
        Map<String, String> configuration = getConfiguration(persistenceUnit);
        if (configuration == null) {
            throw new IllegalStateException(String.format("Persistence unit '%s' is not configured.", persistenceUnit));
        }
        return EntityManagerUtils.getDatabaseType(configuration);
    }

    public synchronized void shutdownDerbyDatabase(String persistenceUnit) {
        // Nothing is created here, so a unit this holder never opened is silently skipped.
        EntityManagerSupplier entityManagerSupplier = entityManagerSuppliers.get(persistenceUnit);
        if (entityManagerSupplier == null) {
            return;
        }
        entityManagerSupplier.shutdownPersistenceUnit();
    }

    /**
     * Creates the supplier on first use, so calling this opens the unit for this holder.
     */
    public EntityManagerFactory getEntityManagerFactory(String persistenceUnit) {
        return getEntityManagerSupplier(persistenceUnit).getEntityManagerFactory();
    }

}
