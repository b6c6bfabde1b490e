package com.id.persistence;

import com.id.persistence.dao.JpaDaoFactory;
import com.id.persistence.migration.MigrationDefinitions;

import java.util.Collection;

/**
 * Supports {@link ManagerFactory} that may be dependent on other {@link ManagerFactory}s.
 */
public interface MultiManagerFactoryInstantiator extends ManagerFactoryInstantiator {
    /**
     * Returns the prefixes of all registered sub schemas.
     * 
     * @return the prefixes of all registered sub schemas
     */
    Collection<String> getSubSchemaPrefixes();
    
    /**
     * Returns the {@link MigrationDefinitions} for the dependent {@link ManagerFactory} of the provided subSchemaName.
     * 
     * @param subSchemaName the name of the requested {@link ManagerFactory}'s {@link MigrationDefinitions}
     * @return the {@link MigrationDefinitions} for the provided name
     */
    MigrationDefinitions getMigrationDefinitions(String subSchemaName);

    /**
     * Returns a {@link ManagerFactory} schema version for the provided name.
     * 
     * @param subSchemaName the name of the requested {@link ManagerFactory}
     * @return a {@link ManagerFactory} schema version for the provided name
     */
    int getSchemaVersion(String subSchemaName);
    
    /**
     * Returns a {@link JpaDaoFactory} for the dependent {@link ManagerFactory} for the provided name.
     * 
     * @param subSchemaName the name of the requested {@link ManagerFactory}
     * @return a {@link JpaDaoFactory} for the dependent {@link ManagerFactory} for the provided name
     */
    JpaDaoFactory getJpaDaoFactory(String subSchemaName);
    
    /**
     * Registers the provided {@link SubManagerFactoryInstantiator}. 
     * @param subManagerFactoryInstantiator the {@link SubManagerFactoryInstantiator} to register
     */
    void registerSubManagerFactoryInstantiator(SubManagerFactoryInstantiator subManagerFactoryInstantiator);
    
    /**
     * Unregisters the provided {@link SubManagerFactoryInstantiator}. 
     * @param subManagerFactoryInstantiator the {@link SubManagerFactoryInstantiator} to unregister
     */
    void unregisterSubManagerFactoryInstantiator(SubManagerFactoryInstantiator subManagerFactoryInstantiator);
    
    /**
     * Gets the {@link SubManagerFactoryInstantiator} for the provided subSchemaPrefix.
     * @param subSchemaPrefix the subSchemaPrefix of the requested {@link SubManagerFactoryInstantiator}
     * @return the requested {@link SubManagerFactoryInstantiator} if registered or null otherwise
     */
    SubManagerFactoryInstantiator getSubManagerFactoryInstantiator(String subSchemaPrefix);
}
