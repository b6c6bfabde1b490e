package com.id.persistence;

import java.util.Set;

/**
 * A persistence unit user.
 */
public interface PersistenceUnitUser {
    /**
     * Returns a set containing all required persistence units names.
     * @return a set containing all required persistence units names
     */
    Set<String> getRequiredPersistenceUnits();
}
