package com.id.persistence;

/**
 * Instantiator for a sub {@link ManagerFactory}.
 */
public interface SubManagerFactoryInstantiator extends ManagerFactoryInstantiator {
    /**
     * Returns the sub schema prefix required by this {@link SubManagerFactoryInstantiator} to provide the sub {@link ManagerFactory}.
     * @return the sub schema prefix required by this {@link SubManagerFactoryInstantiator} to provide the sub {@link ManagerFactory}
     */
    String getSubSchemaPrefix();
}
