package com.id.persistence;

import com.id.persistence.dao.JpaDaoFactory;
import com.id.persistence.migration.MigrationDefinitions;
import com.id.shared.app.util.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Provides access to all installed {@link ManagerFactory}s.
 */
public class ManagerFactories {
    /**
     * The log of this class.
     */
    private static final Logger logger = Logger.getLogger(ManagerFactories.class);
    
    /**
     * Shared by both register methods, so the message names the plain instantiator even when a sub
     * instantiator is null.
     */
    private static final String MSG_MANAGER_FACTORY_INSTANTIATOR_MUST_NOT_BE_NULL = "managerFactoryInstantiator must not be null";
    
    /**
     * The set of registered ManagerFactories to use them directly or indirectly.
     */
    private static final ConcurrentMap<String, ManagerFactoryInstantiator> managerFactories = new ConcurrentHashMap<>();
    
    /**
     * The listeners listening to changes of the {@link #managerFactories};
     */
    private static final List<ManagerFactoryListener> listeners = new CopyOnWriteArrayList<>();
    
    /**
     * Returns a new or recycled ManagerFactory for the provided persistenceUnit. Tries to recycle a {@link EntityManager} if possible.
     * @param persistenceUnit the persistenceUnit to instantiate the ManagerFactory for
     * @return the ManagerFactory for the provided persistenceUnit
     */
    public static ManagerFactory getManagerFactory(String persistenceUnit) {
        // Delegates with a null manager and readOnly false through the three-argument overload.
        return getManagerFactory(persistenceUnit, null);
    }
    
    /**
     * Returns a new or recycled ManagerFactory for the provided persistenceUnit. Tries to recycle a {@link EntityManager} if possible.
     * @param persistenceUnit the persistenceUnit to instantiate the ManagerFactory for
     * @param manager the entityManager to use if possible
     * @return the ManagerFactory for the provided persistenceUnit
     */
    public static ManagerFactory getManagerFactory(String persistenceUnit, EntityManager manager) {
        return getManagerFactory(persistenceUnit, manager, false);
    }
    
    /**
     * Registers the provided managerFactoryInstantiator for its persistence unit.
     * @param managerFactoryInstantiator the managerFactoryInstantiator to instantiate the ManagerFactory from.
     * @return true if the managerFactoryInstantiator hasn't been registered before to this factory and was registered successfully or false otherwise
     */
    
    public static boolean registerManagerFactory(ManagerFactoryInstantiator managerFactoryInstantiator) {
        // Checked before getPersistenceUnit is called. A null unit would still fail at
        // putIfAbsent, because ConcurrentHashMap rejects null keys.
        if (managerFactoryInstantiator == null) {
            throw new IllegalArgumentException(MSG_MANAGER_FACTORY_INSTANTIATOR_MUST_NOT_BE_NULL);
        }
        String persistenceUnit = managerFactoryInstantiator.getPersistenceUnit();
        // putIfAbsent is atomic, so the first instantiator for a unit wins. A later one for the
        // same unit returns false, is not stored, and fires no event.
        boolean success = managerFactories.putIfAbsent(persistenceUnit, managerFactoryInstantiator) == null;
        if (success) {
            logger.info(String.format("Registered manager factory for persistence unit '%s' successfully to '%s'.", persistenceUnit, ManagerFactories.class.getName()));
            // Fired after the map holds the entry, on the registering thread. A listener that
            // throws reaches the caller while the registration stays in place.
            fireRegisteredManagerFactory(persistenceUnit);
        }
        return success;
    }
    
    /**
     * Registers a sub manager factory for an already registered (multi) manager factory.
     * @param subManagerFactoryInstantiator the instantiator for the sub manager factory
     * @return true if the subManagerFactory was successfully registered or false otherwise
     */
    public static boolean registerSubManagerFactory(SubManagerFactoryInstantiator subManagerFactoryInstantiator) {
        if (subManagerFactoryInstantiator == null) {
            throw new IllegalArgumentException(MSG_MANAGER_FACTORY_INSTANTIATOR_MUST_NOT_BE_NULL);
        }
        String persistenceUnit = subManagerFactoryInstantiator.getPersistenceUnit();
        // The parent must already be registered and implement MultiManagerFactoryInstantiator.
        // Otherwise this logs an error and the sub instantiator is dropped.
        MultiManagerFactoryInstantiator multiManagerFactoryInstantiator = getMultiManagerFactoryInstantiator(persistenceUnit);
        if (multiManagerFactoryInstantiator == null) {
            return false;
        }
        multiManagerFactoryInstantiator.registerSubManagerFactoryInstantiator(subManagerFactoryInstantiator);
        // Fired once the parent has accepted the sub instantiator. The method returns true without
        // checking anything the parent reports.
        fireRegisteredSubManagerFactory(subManagerFactoryInstantiator.getSubSchemaPrefix(), persistenceUnit);
        return true;
    }

    /**
     * Returns null, with an error log, for both an unknown unit and a unit whose instantiator
     * cannot hold sub instantiators. Callers cannot tell the two cases apart.
     */
    private static MultiManagerFactoryInstantiator getMultiManagerFactoryInstantiator(String persistenceUnit) {
        ManagerFactoryInstantiator instantiator = managerFactories.get(persistenceUnit);
        if (instantiator == null) {
            logger.error(String.format("No manager factory for persistence unit '%s' was registered yet. Listen to registration and register sub manager factory then!", persistenceUnit));
            return null;
        }
        if (!(instantiator instanceof MultiManagerFactoryInstantiator)) {
            logger.error(String.format("Manager factory for persistence unit '%s' has no support for sub manager factories.", persistenceUnit));
            return null;
        }
        return (MultiManagerFactoryInstantiator)instantiator;
    }
    
    /**
     * Tries to unregister a ManagerFactory with the provided persistenceUnit from the set of available ManagerFactories. Fails if the persistenceUnit is null or unknown.
     * @param persistenceUnit the persistenceUnit of the ManagerFactory to be unregistered
     * @return true if unregistered, false otherwise
     */
    public static boolean unregisterManagerFactory(String persistenceUnit) {
        if (persistenceUnit == null) {
            throw new IllegalArgumentException("persistenceUnit must not be null");
        }
        
        // Only drops the map entry. The instantiator is not disposed here; call dispose first if
        // that is needed.
        boolean success = managerFactories.remove(persistenceUnit) != null;
        
        if (success) {
            fireUnregisteredManagerFactory(persistenceUnit);
        }
        return success;
    }
    
    /**
     * Tries to unregister a subManagerFactory with the provided schema prefix for the provided persistence unit. Fails if the persistence unit is null or unknown or the sub schema prefix is unknown.
     * @param subSchemaPrefix the subSchemaPrefix of the requested sub manager factory
     * @param persistenceUnit the persistence unit of the MultiManagerFactory
     * @return true if the sub manager factory exists and was unregistered or false otherwise
     */
    public static boolean unregisterSubManagerFactory(String subSchemaPrefix, String persistenceUnit) {
        if (persistenceUnit == null) {
            throw new IllegalArgumentException("persistenceUnit must not be null");
        }
        MultiManagerFactoryInstantiator multiManagerFactoryInstantiator = getMultiManagerFactoryInstantiator(persistenceUnit);
        if (multiManagerFactoryInstantiator == null) {
            return false;
        }
        // An unknown prefix is rejected; otherwise the parent's instantiator for the prefix is
        // passed straight to unregister.
        if (multiManagerFactoryInstantiator.getSubManagerFactoryInstantiator(subSchemaPrefix) == null) {
            return false;
        }
        multiManagerFactoryInstantiator.unregisterSubManagerFactoryInstantiator(multiManagerFactoryInstantiator.getSubManagerFactoryInstantiator(subSchemaPrefix));
        // Reached only for a known prefix, so listeners and the return value reflect the lookup.
        fireUnregisteredSubManagerFactory(subSchemaPrefix, persistenceUnit);
        return true;
    }

    /**
     * Returns a new or recycled ManagerFactory for the provided persistenceUnit. Tries to recycle a {@link EntityManager} if possible.
     * @param persistenceUnit the persistenceUnit to instantiate the ManagerFactory for
     * @param manager the entityManager to use if possible
     * @param readOnly true if the requested instance should be readOnly
     * @return the ManagerFactory for the provided persistenceUnit
     */
    public static ManagerFactory getManagerFactory(String persistenceUnit, EntityManager manager, boolean readOnly) {
        if (persistenceUnit == null) {
            throw new IllegalArgumentException("persistenceUnit must not be null");
        }
        
        // Always requests the main factory: the sub schema name passed on is null.
        ManagerFactoryInstantiator instantiator = managerFactories.get(persistenceUnit);
        if (instantiator != null) {
            return instantiator.getInstance(null, readOnly, manager);
        }
        // An unknown unit is logged and answered with null rather than an exception, so callers
        // must null-check.
        logPersistenceUnitNotRegistered(persistenceUnit);
        return null;
    }

    private static void logPersistenceUnitNotRegistered(String persistenceUnit) {
        logger.error(String.format("Persistence unit '%s' was not registered to '%s'.", persistenceUnit, ManagerFactories.class.getName()));
    }
    
    /**
     * Checks whether a ManagerFactory for the provided persistenceUnit has been registered and is available.
     * @param persistenceUnit the persistenceUnit which's ManagerFactory is to be checked
     * @return true if available false otherwise
     */
    public static boolean isManagerFactoryAvailable(String persistenceUnit) {
        if (persistenceUnit == null) {
            throw new IllegalArgumentException("persistenceUnit must not be null");
        }
        ManagerFactoryInstantiator instantiator = managerFactories.get(persistenceUnit);
        // A unit that is registered but not yet available counts as unavailable.
        return instantiator != null && instantiator.isAvailable();
    }
    
    /**
     * Checks whether a ManagerFactory for the provided persistenceUnit has already been registered.
     * @param persistenceUnit the persistenceUnit which's ManagerFactory is to be checked
     * @return true if registered false otherwise
     */
    public static boolean isManagerFactoryRegistered(String persistenceUnit) {
        if (persistenceUnit == null) {
            throw new IllegalArgumentException("persistenceUnit must not be null");
        }
        return managerFactories.get(persistenceUnit) != null;
    }

    /**
     * Retrieves the current schema version of the required database from the provided persistence units meta info manager or -1 if a problem occurred.
     * @param persistenceUnit the persistence unit to try to get the database schema version from
     * @return the schema version of the required database or -1 if required database is not yet available
     */
    public static int getSchemaVersion(String persistenceUnit) {
        return getSchemaVersion(null, persistenceUnit);
    }

    /**
     * Retrieves the current schema version of the required database from the provided persistence units meta info manager or -1 if a problem occurred.
     * @param subSchemaPrefix the subSchemaPrefix to check schema version for
     * @param persistenceUnit the persistence unit to try to get the database schema version from
     * @return the schema version of the required database or -1 if required database is not yet available
     */
    public static int getSchemaVersion(String subSchemaPrefix, String persistenceUnit) {
        // -1 covers an unknown unit, a unit without sub support, and an unknown prefix, because
        // each of these leaves the Optional empty.
        return getSubSchemaInstantiator(subSchemaPrefix, persistenceUnit)
                .map(ManagerFactoryInstantiator::getSchemaVersion)
                .orElse(-1);
    }

    /**
     * Retrieves the sub schema for the given prefix, if the prefix is null or empty the the default schema will be delivered.
     * @param subSchemaPrefix the sub schema's prefix
     * @param persistenceUnit the persistence unit of the sub schema
     * @return the optional ManagerFactoryInstantiator for the requested sub schema or none if manager factory wasn't registered for the provided persistenceUnit
     * @throws IllegalArgumentException if persistenceUnit is null
     */
    public static Optional<ManagerFactoryInstantiator> getSubSchemaInstantiator(String subSchemaPrefix, String persistenceUnit) {
        if (persistenceUnit == null) {
            throw new IllegalArgumentException("persistenceUnit must not be null");
        }
        
        // An unknown unit is logged but not rejected; the empty Optional flows through to the
        // caller.
        Optional<ManagerFactoryInstantiator> instantiator = Optional.ofNullable(managerFactories.get(persistenceUnit));
        if (!instantiator.isPresent()) {
            logPersistenceUnitNotRegistered(persistenceUnit);
        }
        
        // A null or empty prefix selects the unit's own instantiator, never a sub one.
        if (TextUtils.isEmpty(subSchemaPrefix)) {
            return instantiator;
        }
        
        // find the (multi) manager factory for the given persistence unit that could provide the requested a sub schema
        return instantiator
        // check if support sub managers
        .filter(i -> i instanceof MultiManagerFactoryInstantiator)
        // cast it
        .map(MultiManagerFactoryInstantiator.class::cast)
        // request the given manager factory instantiator
        .map(i -> i.getSubManagerFactoryInstantiator(subSchemaPrefix));
        
    }

    /**
     * Returns the database migration definitions for the provided persistence unit.
     * @param persistenceUnit the persistence unit to get definitions for
     * @return the database migration definitions for the provided persistence unit
     */
    public static MigrationDefinitions getMigrationDefinitions(String persistenceUnit) {
        return getMigrationDefinitions(null, persistenceUnit);
    }

    /**
     * Returns the database migration definitions for the provided persistence unit.
     * @param subSchemaPrefix the subSchemaPrefix to check schema version for
     * @param persistenceUnit the persistence unit to get definitions for
     * @return the database migration definitions for the provided persistence unit
     */
    public static MigrationDefinitions getMigrationDefinitions(String subSchemaPrefix, String persistenceUnit) {
        return getSubSchemaInstantiator(subSchemaPrefix, persistenceUnit)
                .map(ManagerFactoryInstantiator::getMigrationDefinitions)
                .orElse(null);
    }

    /**
     * Returns the jpa dao factory for the provided persistence unit.
     * @param persistenceUnit the persistence unit to get the jpa dao factory for
     * @return the jpa dao factory for the provided persistence unit
     */
    public static JpaDaoFactory getJpaDaoFactory(String persistenceUnit) {
        return getJpaDaoFactory(null, persistenceUnit);
    }

    /**
     * Returns the jpa dao factory for the provided persistence unit.
     * @param subSchemaPrefix the subSchemaPrefix to check schema version for
     * @param persistenceUnit the persistence unit to get the jpa dao factory for
     * @return the jpa dao factory for the provided persistence unit
     */
    public static JpaDaoFactory getJpaDaoFactory(String subSchemaPrefix, String persistenceUnit) {
        return getSubSchemaInstantiator(subSchemaPrefix, persistenceUnit)
                .map(ManagerFactoryInstantiator::getJpaDaoFactory)
                .orElse(null);
    }
    
    /**
     * Registers a {@link ManagerFactoryListener} to get informed about changes of this {@link ManagerFactories}.
     * Also all registered {@link ManagerFactoryInstantiator}s will be signaled initially to the provided managerFactoryListener.
     * @param managerFactoryListener the {@link ManagerFactoryListener} to register
     */
    public static void registerManagerFactoryListener(ManagerFactoryListener managerFactoryListener) {
        if (managerFactoryListener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        
        // The list accepts duplicates, so a listener registered twice gets every event twice.
        listeners.add(managerFactoryListener);
        // Replays only the top-level units already in the map to the new listener. Sub factories
        // are not replayed, and other listeners are not notified.
        for (String persistenceUnit : managerFactories.keySet()) {
            managerFactoryListener.registeredManagerFactory(persistenceUnit);
        }
    }
    
    /**
     * Unregisters a {@link ManagerFactoryListener}.
     * @param managerFactoryListener the {@link ManagerFactoryListener} to unregister
     */
    public static void unregisterManagerFactoryListener(ManagerFactoryListener managerFactoryListener) {
        if (managerFactoryListener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        
        // Removes a single occurrence. Unknown listeners are ignored silently.
        listeners.remove(managerFactoryListener);
    }
    
    private static void fireRegisteredManagerFactory(String persistenceUnit) {
        if (persistenceUnit == null) {
            throw new IllegalArgumentException("persistenceUnit must not be null");
        }

        // Iterates a snapshot of the copy-on-write list, so listeners may be added or removed
        // during delivery. A listener that throws stops delivery to the ones after it.
        for (ManagerFactoryListener listener : listeners) {
            listener.registeredManagerFactory(persistenceUnit);
        }
    }

    private static void fireUnregisteredManagerFactory(String persistenceUnit) {
        if (persistenceUnit == null) {
            throw new IllegalArgumentException("persistenceUnit must not be null");
        }

        for (ManagerFactoryListener listener : listeners) {
            listener.unregisteredManagerFactory(persistenceUnit);
        }
    }

    private static void fireRegisteredSubManagerFactory(String subSchemaPrefix, String persistenceUnit) {
        if (persistenceUnit == null) {
            throw new IllegalArgumentException("persistenceUnit must not be null");
        }

        for (ManagerFactoryListener listener : listeners) {
            listener.registeredSubManagerFactory(subSchemaPrefix, persistenceUnit);
        }
    }

    private static void fireUnregisteredSubManagerFactory(String subSchemaPrefix, String persistenceUnit) {
        if (persistenceUnit == null) {
            throw new IllegalArgumentException("persistenceUnit must not be null");
        }

        for (ManagerFactoryListener listener : listeners) {
            listener.unregisteredSubManagerFactory(subSchemaPrefix, persistenceUnit);
        }
    }
    
    /** 
     * Checks whether the given persistence unit is suspended.
     * @param persistenceUnit the persistence unit to check
     * @return true if the persistence unit is suspended or if it is unknown false otherwise
     */
    public static boolean isManagerFactorySuspended(String persistenceUnit) {
        if (persistenceUnit == null) {
            throw new IllegalArgumentException("persistenceUnit must not be null");
        }
        
        ManagerFactoryInstantiator instantiator = managerFactories.get(persistenceUnit);
        if (instantiator != null) {
            return instantiator.isSuspended();
        }
        logPersistenceUnitNotRegistered(persistenceUnit);
        // An unknown unit is reported as suspended, so callers gating on this flag treat it as
        // unusable.
        return true;
    }

    /** 
     * Sets the status of suspended to the provided suspended flag.
     * @param persistenceUnit the persistence unit get suspended or not
     * @param suspended the suspended status flag to set
     */
    public static void setManagerFactorySuspended(String persistenceUnit, boolean suspended) {
        if (persistenceUnit == null) {
            throw new IllegalArgumentException("persistenceUnit must not be null");
        }
        
        ManagerFactoryInstantiator instantiator = managerFactories.get(persistenceUnit);
        if (instantiator != null) {
            instantiator.setSuspended(suspended);
        } else {
            logPersistenceUnitNotRegistered(persistenceUnit);
        }
    }
    
    /**
     * Sets the status of the given persistence units instantiator to disposed.
     * @param persistenceUnit the persistence unit to dispose
     */
    public static void dispose(String persistenceUnit) {
        if (persistenceUnit == null) {
            throw new IllegalArgumentException("persistenceUnit must not be null");
        }
        
        ManagerFactoryInstantiator instantiator = managerFactories.get(persistenceUnit);
        if (instantiator != null) {
            instantiator.dispose();
        } else {
            logPersistenceUnitNotRegistered(persistenceUnit);
        }
    }
    
    /** 
     * Returns a collection containing all sub schema prefixes.
     * @param persistenceUnit the persistence unit to retrieve sub schema prefixes for
     * @return a collection containing all sub schema prefixes (may be empty)
     */
    public static Collection<String> getSubSchemaPrefixes(String persistenceUnit) {
        // There is no null guard here. ConcurrentHashMap.get(null) throws NullPointerException
        // instead of the IllegalArgumentException the other methods use.
        ManagerFactoryInstantiator instantiator = managerFactories.get(persistenceUnit);
        if (instantiator instanceof MultiManagerFactoryInstantiator) {
            return ((MultiManagerFactoryInstantiator)instantiator).getSubSchemaPrefixes();
        }
        // An unknown unit and a unit without sub support both give the same immutable empty list.
        return Collections.emptyList();
    }
}
