/*
 * Contract for supplying entity managers for one persistence unit: a current one per caller, new
 * ones, the factory, scheduled actions, and close and shutdown operations.
 */
package com.id.persistence.entitymanager;

import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

public interface EntityManagerSupplier {

	String getPersistenceUnit();

	EntityManager get();

	EntityManager create();

	Collection<Runnable> getScheduledActions();

	void scheduleActions(final Collection<Runnable> runnables);

	void resetIfNotOpen();

	void close();

	void shutdownPersistenceUnit();

	EntityManagerFactory getEntityManagerFactory();
}
