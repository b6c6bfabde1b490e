package com.id.persistence;

import javax.persistence.EntityManager;

/**
 * Interface for DAO implementations based on an entity manager.
 */
public interface EntityManagerBasedDao {

    /**
     * Provides the entity manager used by this DAO.
     * 
     * @return the EM
     */
    EntityManager getEntityManager();

}
