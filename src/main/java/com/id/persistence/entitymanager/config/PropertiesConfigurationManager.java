package com.id.persistence.entitymanager.config;

import com.id.persistence.entitymanager.multitenancy.MultiTenancyDataSeparationMode;
import com.id.persistence.entitymanager.multitenancy.MultiTenancyMode;
import com.id.shared.app.util.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Konfiguriert Mandanten über Property-Dateien.
 * <p>
 * Falls der Multi-Tenancy-Mode auf OFF gestellt ist, wird die Gleichen
 * Konfigurationen für alle Mandanten geliefert.
 * </p>
 * <p>
 * Die Properties müssen nach folgendem Schema aufgebaut sein:
 * <ul>
 * <li>Zuerst der Name der Persistence-Unit</li>
 * <li>Dann: ".persistence."</li>
 * <li>dann der eigentlich verwendete Key: z.B.: "hibernate.connection.url" für
 * die JDBC-Verbindung.</li>
 * </ul>
 * Beim Separation-Modus DATABASE muss die JDBC-URL den Platzhalter
 * <code>@{TENANT}</code> enthalten, der dann durch den jeweiligen Mandanten ersetzt wird.
 * </p>
 * <p>
 * Mögliche Properties (für alle weiteren siehe die JPA-Doku):<br/>
 * <ul>
 * <li>persistence.multi_tenancy_mode "HOSPITAL"</li>
 * <li>persistence.tenants_list
 * "AMV2,AMV3,V5,V6,V7,V8,V9,V10,V11,V12,V13"</li>
 * <li>SimpleQE.persistence.hibernate.connection.url...</li>
 * <li>...</li>
 * </ul>
 * </p>
 */
public class PropertiesConfigurationManager implements ConfigurationManager {

    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(PropertiesConfigurationManager.class);

    /** Namens-Liste der Mandanten. */
    private static final String PROPERTY_PERSISTENCE_TENANTS_LIST = "persistence.tenants_list";

    /** Standard-Property zur Aktivierung der Multi-Tenant-Fähigkeit. */
    public static final String PERSISTENCE_MULTI_TENANCY_MODE = "persistence.multi_tenancy_mode";

    /** Prefix der Properties. */
    private static final String PREFIX = "%s.persistence.";

    public static final String TENANT_PLACEHOLDER = "@{TENANT}";

    /** Properties injiziert über den Properties-Loader. */
    private Properties properties;
    /** Alle Konfigurationen pro Mandant und Persistenz-Einheit. */
    private Map<String, Map<String, DatabaseConfiguration>> configurations;
    /** Liste der aktuell bekannten Mandanten. */
    private Collection<String> tenants;
    /** Liste der aktuell bekannten Modul-JPA-Persistenz-Einheiten. */
    private Collection<String> persistenceUnits;
    /** Der aktuell genutzte Multi-Tenancy-Modus. */
    private MultiTenancyMode multiTenancyMode;

    /**
     * Konstruktor.
     * 
     * @param properties
     *            die zur Persistenz-Konfiguration genutzten Properties
     */
    public PropertiesConfigurationManager(Properties properties) {
        this.properties = properties;
        // Parsing and validation run here, so a faulty configuration makes the constructor itself
        // throw IllegalConfigurationException.
        initializeConfiguration();
    }

    /**
     * Liest alle Mandanten, Persistence-Units und die Konfiguration.
     * 
     * @throws IllegalConfigurationException
     *             falls irgendein Fehler in der Konfiguration vorliegt
     */
    private void initializeConfiguration() throws IllegalConfigurationException {
        // Konfigurationen aufbauen
        configurations = new HashMap<>();

        // PersistenceUnits ermitteln
        persistenceUnits = determinePersistenceUnits();

        // Multitenancy-Modus aus Datei lesen und sicherstellen, dass die Tenants korrekt geparsed werden können...
		String modeName = properties.getProperty(PERSISTENCE_MULTI_TENANCY_MODE, MultiTenancyMode.OFF.name()).trim();
		try {
			// Only the exact constant names OFF, HOSPITAL or TENANT are accepted, after trimming.
			// For example, "hospital" is rejected. A missing property means OFF.
			multiTenancyMode = MultiTenancyMode.valueOf(modeName);
		} catch (IllegalArgumentException iae) {
			throw new IllegalConfigurationException(
					String.format("Illegal value for property '%s'. Either 'OFF', 'HOSPITAL' or 'TENANT' was expected.",
							PERSISTENCE_MULTI_TENANCY_MODE),
					iae);
		}

		// With OFF, persistence.tenants_list is neither read nor required, and the only tenant is
		// NO_TENANT.
		if (multiTenancyMode==MultiTenancyMode.OFF) 
			tenants = Collections.singleton(NO_TENANT);
		else 
			tenants = determineTenants();

        // Konfigurationen aufbauen
        for (String persistenceUnit : persistenceUnits) {
            // Tenants must already be set here, because DATABASE separation builds one
            // configuration per tenant.
            Map<String, String> rawConfiguration = readRawConfigurationForPersistenceUnit(persistenceUnit);

            addConfigurationForPersistenceUnit(persistenceUnit, rawConfiguration);
        }

        // Konfiguration validieren
        validateConfiguration();
    }

    /**
     * Adds the database configuration for the given persistence unit.
     *
     * @param persistenceUnit
     *            the persistence unit to add a database-configuration for
     * @param rawConfiguration
     *            the raw configuration for all tenants, see
     *            {@link ConfigurationManager} for details
     */
    private void addConfigurationForPersistenceUnit(
            String persistenceUnit,
            Map<String, String> rawConfiguration) {
        // OFF keeps one shared configuration per unit. HOSPITAL and TENANT both go through the
        // separation mode, and TENANT is only checked afterwards in validateConfiguration.
        switch (multiTenancyMode) {
        case OFF:
            configurations.put(persistenceUnit,
                    Collections.singletonMap(NO_TENANT, new DatabaseConfiguration(NO_TENANT, rawConfiguration)));
            break;
        case HOSPITAL:
        case TENANT:
            addConfigurationForTenants(persistenceUnit, rawConfiguration);
            break;
        default:
            break;
        }
    }

    @Override
    public MultiTenancyMode getMultiTenancyMode() {
        return multiTenancyMode;
    }

    @Override
    public MultiTenancyDataSeparationMode getMultiTenancyDataSeparationMode(String persistenceUnit) {
        String prefix = String.format(PREFIX, persistenceUnit);
        // This is read from the properties on every call and is not cached. A missing value means
        // COLUMN. An unknown value escapes valueOf as IllegalArgumentException, not
        // IllegalConfigurationException.
        String modeName = properties.getProperty(prefix + "multi_tenancy_data_separation_mode", MultiTenancyDataSeparationMode.COLUMN.name()).trim();

        return MultiTenancyDataSeparationMode.valueOf(modeName);
    }

    /**
     * Add a new tenant with all related information to the given persistence
     * unit.
     *
     * @param persistenceUnit
     *            the persistence unit to add a configuration for a tenant for
     * @param rawConfiguration
     *            the raw configuration for all tenants, see
     *            {@link ConfigurationManager} for details
     * @throws IllegalConfigurationException
     *             if the configuration is invalid
     */
    private void addConfigurationForTenants(String persistenceUnit, Map<String, String> rawConfiguration)
            throws IllegalConfigurationException {
    	MultiTenancyDataSeparationMode multiTenancyDataSeparationMode = getMultiTenancyDataSeparationMode(persistenceUnit);
        Objects.requireNonNull(multiTenancyDataSeparationMode, "databaseConfigModule must not ne null");
        LOGGER.info(String.format("Database configuration mode is %s for persistence unit '%s'", 
        		multiTenancyDataSeparationMode, persistenceUnit));

        // DATABASE gives each tenant its own copy with the JDBC URL rewritten. Every other mode
        // stores one shared configuration under NO_TENANT.
        if (multiTenancyDataSeparationMode == MultiTenancyDataSeparationMode.DATABASE) {
            for (String tenant : tenants) {
                LOGGER.info(String.format("Configuring persistence unit '%s' for tenant '%s' ...", persistenceUnit, tenant));

            	// Copy raw configuration and replace the tenant placeholder in the JDBC url
                Map<String,String> tenantConfiguration = new HashMap<>();

                for (Map.Entry<String, String> rawEntry : rawConfiguration.entrySet()) {
                	String key = rawEntry.getKey();
                	String value = rawEntry.getValue();

                	if ("hibernate.connection.url".equals(key)) {
                		String urlProperty = value;
                		// Every DATABASE unit must carry the placeholder, otherwise all tenants
                		// would get the same URL.
                		if (!urlProperty.contains(TENANT_PLACEHOLDER)) {
                			throw new IllegalConfigurationException(
                					String.format("Illegal value for property '%s.persistence.%s'. Not found variable '%s'.", persistenceUnit, "hibernate.connection.url", TENANT_PLACEHOLDER)
                			);
                		}
                		value = urlProperty.replaceAll(Pattern.quote(TENANT_PLACEHOLDER), tenant);
                	}

                	// All keys other than the URL are copied unchanged.
                	tenantConfiguration.put(key,value);
                }
                
                // DatabaseConfiguration adden...
                configurations
                    .computeIfAbsent(persistenceUnit, unit -> new LinkedHashMap<>())
                    .put(tenant, new DatabaseConfiguration(tenant, tenantConfiguration));
            }
        } else {
            // A LinkedHashMap keeps tenants in list order in the DATABASE branch.
            configurations
                .computeIfAbsent(persistenceUnit, unit -> new LinkedHashMap<>())
                .put(NO_TENANT, new DatabaseConfiguration(NO_TENANT, rawConfiguration));
        }
    }

    /**
     * Validate this configuration manager.
     *
     * @throws IllegalConfigurationException
     *             if the configuration is invalid
     */
    private void validateConfiguration() throws IllegalConfigurationException {
        // Nothing is checked for OFF, because every unit then uses the shared NO_TENANT
        // configuration.
        if (multiTenancyMode == MultiTenancyMode.OFF) {
            return;
        }

        for (String persistenceUnit : persistenceUnits) {
            // in multi-tenancy mode TENANT, only the separation mode DATABASE is
            // allowed
            if (multiTenancyMode == MultiTenancyMode.TENANT && getMultiTenancyDataSeparationMode(persistenceUnit) != MultiTenancyDataSeparationMode.DATABASE) {
                throw new IllegalConfigurationException(String.format(
                        "Illegal value for property '%s.persistence.multi_tenancy_data_separation_mode'. Only '%s' is supported in multi-tenancy mode '%s'.",
                        persistenceUnit, MultiTenancyDataSeparationMode.DATABASE, MultiTenancyMode.TENANT));
            }
        }
    }

    /**
     * Liest aus der internen Liste von Properties alle Daten mit dem Prefix der
     * Persistenz-Einheit für deren Konfiguration.
     * 
     * @param persistenceUnit
     *            Name der JPA-Persistenz-Einheit für die Konfiguration erstellt
     *            wird
     * @return die gelesene Konfiguration, leer, wenn keine Daten vorliegen
     */
    private Map<String, String> readRawConfigurationForPersistenceUnit(String persistenceUnit) {
        Map<String, String> configuration = new HashMap<>();

        String prefix = String.format(PREFIX, persistenceUnit);

        // keySet covers only keys set directly on this Properties object, not its defaults.
        properties.keySet().forEach(pk -> {
            String key = String.valueOf(pk);
            String value = properties.getProperty(key);

            // The unit prefix is stripped. For example,
            // "SimpleQE.persistence.hibernate.connection.url" is stored as
            // "hibernate.connection.url".
            if (key.startsWith(prefix)) {
                configuration.put(key.substring(prefix.length()), value);
            }
        });

        return configuration;
    }

    /**
     * Liefert die Namen der Persistence-Units, die in der Datei konfiguriert
     * wurden.
     * 
     * @return alle Persistence-Units
     */
    private Collection<String> determinePersistenceUnits() {
        Set<String> units = new HashSet<>();

        properties.forEach((pk, pv) -> {
            String propertyName = String.valueOf(pk);

            // Annahme: Url muss jede Persistence-Unit besitzen...
            if (propertyName.contains("persistence.hibernate.connection.url")) {
                // Keeps the unit name before ".persistence". For example,
                // "SimpleQE.persistence.hibernate.connection.url" gives "SimpleQE".
                String unit = propertyName.replaceAll("([^.]+)\\.persistence.*", "$1");

                if (!TextUtils.isEmpty(unit)) {
                    units.add(unit);
                }
            }
        });

        // A HashSet, so the order of units is unspecified and a unit appears at most once.
        return units;
    }

    @Override
    public Map<String, String> getConfiguration(String persistenceUnit, String tenant) {
        MultiTenancyDataSeparationMode multiTenancyDataSeparationMode = getMultiTenancyDataSeparationMode(persistenceUnit);

		// The tenant is used as the key only for DATABASE separation. Otherwise NO_TENANT is used
		// whatever tenant is passed. An unknown unit or tenant yields null.
		DatabaseConfiguration databaseConfiguration = Optional.ofNullable(configurations.get(persistenceUnit))
				.map(map -> map.get(
						multiTenancyDataSeparationMode == MultiTenancyDataSeparationMode.DATABASE ? tenant : NO_TENANT))
				.orElse(null);
        
        return Optional.ofNullable(databaseConfiguration).map(DatabaseConfiguration::getConfiguration).orElse(null);
    }

    @Override
    public Collection<String> getTenants() {
        // Read-only view. With OFF it holds only NO_TENANT.
        return Collections.unmodifiableCollection(tenants);
    }

    /**
     * Parst die Properties und sucht die Tenants.
     * 
     * @return alle gefundenen (also konfigurierten) Tenants in der
     *         Konfigurationsdatei.
     * @throws IllegalConfigurationException
     *             falls irgendein Fehler in der Konfiguration vorliegt
     */
    private Collection<String> determineTenants() {
    	// Entries are trimmed and empty ones dropped, for example " AMV2, ,V5 " gives [AMV2, V5].
    	// Duplicates collapse, and the order of first appearance is kept.
    	Collection<String> tenantSet = Stream.of(properties.getProperty(PROPERTY_PERSISTENCE_TENANTS_LIST, "").split(",")) //$NON-NLS-1$
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // A missing or blank list is rejected, because HOSPITAL and TENANT need at least one
        // tenant.
        if (tenantSet.isEmpty()) {
            throw new IllegalConfigurationException(String
                .format("Illegal value for property '%s'. Please specify a comma separated list of tenants.", //$NON-NLS-1$
                    PROPERTY_PERSISTENCE_TENANTS_LIST));
        }

        return tenantSet;
    }

    @Override
    public Collection<String> getPersistenceUnits() {
        return Collections.unmodifiableCollection(persistenceUnits);
    }

    @Override
    public void reinitialize() {
        // Re-reads the same Properties object, so changes made to it since construction take
        // effect. The same exceptions as the constructor can occur, and the previous state is kept.
        Map<String, Map<String, DatabaseConfiguration>> oldConfigurations = configurations;
        Collection<String> oldTenants = tenants;
        Collection<String> oldPersistenceUnits = persistenceUnits;
        MultiTenancyMode oldMultiTenancyMode = multiTenancyMode;
        try {
            initializeConfiguration();
        } catch (RuntimeException e) {
            configurations = oldConfigurations;
            tenants = oldTenants;
            persistenceUnits = oldPersistenceUnits;
            multiTenancyMode = oldMultiTenancyMode;
            throw e;
        }
    }

    private static class DatabaseConfiguration {
        /**
         * Id des Mandanten.
         */
        private String tenant;
        /**
         * Konfiguration der Modul-Persistenz-Einheit.
         */
        private Map<String, String> configuration;

        /**
         * Konstruktor.
         * 
         * @param tenant
         *            Id des Mandanten
         * @param configuration
         *            Konfiguration
         */
        public DatabaseConfiguration(String tenant, Map<String, String> configuration) {
            super();
            this.tenant = tenant;
            this.configuration = configuration;
        }

        /**
         * Liefert die Id des Mandanten.
         * 
         * @return Id des Mandanten
         */
        public String getTenant() {
            return tenant;
        }

        /**
         * Liefert die Konfiguration.
         * 
         * @return Konfiguration
         */
        public Map<String, String> getConfiguration() {
            // A read-only view of the stored map, not a copy. In non-DATABASE modes the stored map
            // is the raw map read for the unit.
            return Collections.unmodifiableMap(configuration);
        }
    }

}
