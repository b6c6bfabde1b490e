/*
 * Adds get and set access to a JPA EntityManager to DaoFactory.
 */
package com.id.persistence.dao;

import javax.persistence.EntityManager;

public interface JpaDaoFactory extends DaoFactory {

    void setEntityManager(EntityManager em);

    EntityManager getEntityManager();

}
