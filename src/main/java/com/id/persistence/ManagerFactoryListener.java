package com.id.persistence;

/**
 * Listener to listen to changes of registered/unregistered {@link ManagerFactories}
 */
public interface ManagerFactoryListener {

    /**
     * Signals that a {@link ManagerFactoryInstantiator} has been registered for the following persistenceUnit.
     * @param persistenceUnit the persistence unit of the registered {@link ManagerFactoryInstantiator}
     */
    default void registeredManagerFactory(String persistenceUnit) {
    }

    /**
     * Signals that a sub {@link ManagerFactory} has been registered for the following persistenceUnit.
     * @param subSchemaPrefix the prefix of the sub schema the sub {@link ManagerFactory} belongs to
     * @param persistenceUnit the persistence unit of the parent {@link ManagerFactoryInstantiator} 
     */
    default void registeredSubManagerFactory(String subSchemaPrefix, String persistenceUnit) {
    }

    /**
     * Signals that a {@link ManagerFactoryInstantiator} has been unregistered for the following persistenceUnit.
     * @param persistenceUnit the persistence unit of the unregistered {@link ManagerFactoryInstantiator}
     */
    default void unregisteredManagerFactory(String persistenceUnit) {
    }

    /**
     * Signals that a sub {@link ManagerFactory} has been unregistered for the following persistenceUnit.
     * @param subSchemaPrefix the prefix of the sub schema the sub {@link ManagerFactory} belongs to
     * @param persistenceUnit the persistence unit of the parent {@link ManagerFactoryInstantiator}
     */
    default void unregisteredSubManagerFactory(String subSchemaPrefix, String persistenceUnit) {
    }

}
