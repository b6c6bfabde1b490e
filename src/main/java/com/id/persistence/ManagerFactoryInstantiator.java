package com.id.persistence;

import com.id.persistence.dao.JpaDaoFactory;
import com.id.persistence.migration.MigrationDefinitions;

import javax.persistence.EntityManager;

/**
 * Instantiator for a {@link ManagerFactory}.
 */
public interface ManagerFactoryInstantiator {
    /**
     * Creates an instance of the {@link ManagerFactory} from this instantiator.
     * @return an instance of the {@link ManagerFactory} from this instantiator
     */
    ManagerFactory getInstance();
    
    /**
     * Creates an instance of the sub {@link ManagerFactory} from this instantiator.
     * @param subSchemaName the sub schema name or prefix that should be returned
     * @return an instance of the sub {@link ManagerFactory} from this instantiator or null if no sub {@link ManagerFactory} with the provided subSchemaName is registered
     */
    ManagerFactory getInstance(String subSchemaName);
    
    /**
     * Creates an instance of the sub {@link ManagerFactory} from this instantiator.
     * @param subSchemaName the sub schema name or prefix that should be returned
     * @param readOnly true if the required instance should be readOnly
     * @param entityManager the optional entityManager to use for instance (may be null)
     * @return an instance of the sub {@link ManagerFactory} from this instantiator or null if no sub {@link ManagerFactory} with the provided subSchemaName is registered
     */
    ManagerFactory getInstance(String subSchemaName, boolean readOnly, EntityManager entityManager);
    
    /**
     * Returns the persistenceUnit to instantiate the {@link ManagerFactory} for.
     * @return the persistenceUnit to instantiate the {@link ManagerFactory} for
     */
    String getPersistenceUnit();
    
    /**
     * Returns the current database migrations
     * @return the current database migrations
     */
    MigrationDefinitions getMigrationDefinitions();
    
    /**
     * Checks whether the database is available at first time and no {@link DependencyResolverException} is thrown.
     * If the database is not available at first time this {@link ManagerFactoryInstantiator} won't provide {@link ManagerFactory}s.
     * @return true if no(!) {@link DependencyResolverException} should be thrown during database access or false if a {@link DependencyResolverException} should be thrown
     */
    boolean isAvailable();
    
    /**
     * Checks whether this persistenceUnit is suspended.
     * @return true if this persistenceUnit is suspended or false otherwise
     */
    boolean isSuspended();
    
    /**
     * Sets the suspended state of this persistenceUnit.
     * @param suspended the suspended status to set
     */
    void setSuspended(boolean suspended);
    
    /**
     * Sets the disposed state of this persistenceUnit
     */
    void dispose();
    
    /**
     * Returns the schema version for the persistence unit of this manager factory instantiator.
     * @return the schema version for the persistence unit of this manager factory instantiator
     */
    int getSchemaVersion();
    
    /**
     * Returns a {@link JpaDaoFactory} for this persistence unit
     * @return the {@link JpaDaoFactory} for this persistence unit
     */
    JpaDaoFactory getJpaDaoFactory();
}
