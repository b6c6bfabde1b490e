package com.id.persistence;

import java.util.List;

/**
 * Provides access to a {@link MetaInfoManager} and all {@link GenericManager}s depending on an instantiated service.
 */
public interface ManagerFactory {
    /**
     * Returns the one and only {@link MetaInfoManager} of this {@link ManagerFactory}.
     * @return the one and only {@link MetaInfoManager} of this {@link ManagerFactory}
     */
    MetaInfoManager getMetaInfoManager();

    /**
     * Returns a list containing all {@link GenericManager}s depending on an instantiated Service.
     * @return a list containing all {@link GenericManager}s depending on an instantiated Service
     */
    List<GenericManager> getAll();
    
    /**
     * Checks whether the database schema version is the same as the current code schema version.
     * @return true if both schema versions match or false otherwise
     */
    boolean checkCurrentSchemaVersion();
    
    /**
     * Returns this {@link ManagerFactory} unwrapped as of provided tyoe.
     * @param <K> the generic type of {@link ManagerFactory}
     * @param type the type to unwrap the {@link ManagerFactory} as off.
     * @return the unwrapped {@link ManagerFactory}
     */
    default <K extends ManagerFactory> K unwrap(Class<K> type) {
        // Accepts only a type that this object is an instance of. Any other type is
        // rejected with IllegalArgumentException before the cast is attempted.
        if (!type.isInstance(this)) {
            throw new IllegalArgumentException(String.format("class of type '%s' cannot be unwrapped to '%s'.", getClass().getName(), type.getName()));
        }
        return type.cast(this);
    }
}
