/*
 * Lazily builds one Hibernate EntityManagerFactory for a persistence unit from a config map, and
 * gives each thread its own EntityManager. That manager is cached in a ThreadLocal until close
 * removes it or resetIfNotOpen drops it once closed. The factory is built once under the instance
 * lock, and for in-memory Derby URLs the connection pool settings are stripped from the config
 * first. Each thread can also collect Runnables in its own insertion-ordered set, which this class
 * only stores and hands back. shutdownPersistenceUnit closes the factory and stops a Derby
 * database and does nothing for other database types.
 */
package com.id.persistence.entitymanager;

import com.id.persistence.JPAUtils;
import com.id.persistence.PersistenceConst;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.log4j.Logger;
import org.hibernate.ejb.Ejb3Configuration;

public class ConfigEntityManagerSupplier implements EntityManagerSupplier {

	private static final Logger LOGGER = Logger
	        .getLogger(ConfigEntityManagerSupplier.class);

	private final String persistenceUnit;
	/**
	 * Built on first use by getEntityManagerFactory and shared by all threads; only that
	 * synchronized method assigns it.
	 */
	private EntityManagerFactory entityManagerFactory;
	/**
	 * The caller's map itself is kept, and prepareInMemoryDatabase removes keys from it.
	 */
	private final Map config;

	/**
	 * Each thread sees only the manager it stored itself.
	 */
	private final ThreadLocal<EntityManager> entityManager;
	/**
	 * Stays null for a thread until that thread first calls scheduleActions.
	 */
	private final ThreadLocal<Collection<Runnable>> runnables;

	public ConfigEntityManagerSupplier(final String persistenceUnit, final Map config) {

		this.persistenceUnit = Objects.requireNonNull(persistenceUnit, "Persistence unit must not be null");
		this.config = Objects.requireNonNull(config, "Configuration must not be null");

		entityManager = new ThreadLocal<>();
		runnables = new ThreadLocal<>();
	}

	@Override
	public String getPersistenceUnit() {

		return persistenceUnit;
	}

	@Override
	public EntityManager get() {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String
			        .format("EntityManagerHolder.getEntityManager(): persistenceUnit=\"%s\"",
			                persistenceUnit));
		}

		// A cached manager is returned even after it was closed; resetIfNotOpen has to clear it
		// first for get to create a new one.
		EntityManager entityManager = this.entityManager.get();

		if (entityManager == null) {

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(
						String.format("EntityManagerHolder.getEntityManager(): persistenceUnit=\"%s\" not found. Creating one ...", persistenceUnit));
			}
			entityManager = create();

			this.entityManager.set(entityManager);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format(
			        "EntityManagerHolder.getEntityManager(): persistenceUnit=\"%s\": entityManager.hashCode: %d, entityManager.toString()=\"%s\"",
			        persistenceUnit, entityManager.hashCode(), entityManager.toString()));
		}

		return entityManager;
	}

	@Override
	public EntityManager create() {

		final EntityManagerFactory entityManagerFactory = getEntityManagerFactory();
		if (entityManagerFactory == null) {
			throw new IllegalStateException(
					String.format("No entity manager factory creatable for persistence unit '%s'.", persistenceUnit));
		}
		// create does not cache its result; only get stores the manager in the ThreadLocal, so a
		// caller of create owns and closes it.
		final EntityManager entityManager = entityManagerFactory
				.createEntityManager();
		if (entityManager == null) {
			throw new IllegalStateException(String
					.format("No entity manager creatable for persistence unit '%s'", persistenceUnit));
		}
		return entityManager;
	}

	@Override
	public Collection<Runnable> getScheduledActions() {

		final Collection<Runnable> runnables = this.runnables.get();
		if (runnables == null) {
			// The empty list is immutable, so new actions have to go through scheduleActions.
			return Collections.emptyList();
		}
		// The live set is returned, so actions scheduled later also show up in it.
		return runnables;
	}

	@Override
	public void scheduleActions(
	        final Collection<Runnable> runnables) {

		Collection<Runnable> scheduledRunnables = this.runnables.get();

		if (scheduledRunnables == null) {

			// A LinkedHashSet keeps scheduling order and skips equal Runnables: scheduling [a, b]
			// and then [b, c] leaves [a, b, c].
			scheduledRunnables = new LinkedHashSet<>();

			this.runnables.set(scheduledRunnables);
		}

		// A null collection throws NullPointerException here.
		scheduledRunnables.addAll(runnables);
	}

	@Override
	public void resetIfNotOpen() {

		final EntityManager entityManager = this.entityManager.get();

		// An open manager is kept; only a closed one is dropped, so the next get creates a fresh
		// one.
		if ((entityManager != null) && !entityManager.isOpen()) {
			this.entityManager.remove();
		}
	}

	@Override
	public void close() {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String
			        .format("ConfigEntityManagerSupplier.closeEntityManager(): persistenceUnit=\"%s\"",
			                persistenceUnit));
		}

		final EntityManager entityManager = this.entityManager.get();

		if (entityManager == null) {
			return;
		}

		if (entityManager.isOpen()) {

			// Uncommitted work is rolled back, never committed, before the close.
			if (entityManager.getTransaction().isActive()) {
				entityManager.getTransaction().rollback();
			}

			entityManager.close();

			// The manager is removed only when it was open; a closed one stays cached until
			// resetIfNotOpen runs.
			this.entityManager.remove();

		} else {

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String
				        .format("ConfigEntityManagerSupplier.closeEntityManager(): persistenceUnit=\"%s\": Not open. Nothing to do. entityManager.hashCode: %d, entityManager.toString()=\"%s\"",
				                persistenceUnit, entityManager.hashCode(),
				                entityManager.toString()));
			}
		}
	}

	@Override
	public synchronized EntityManagerFactory getEntityManagerFactory() {

		// Runs under the instance lock, so concurrent first calls build only one factory.
		if (entityManagerFactory == null) {

			// Has to run before configure so that the pool keys are already gone from config when
			// Hibernate reads it.
			prepareInMemoryDatabase();

			final Ejb3Configuration configuration = new Ejb3Configuration().configure(persistenceUnit, config);
			if (configuration == null) {
				throw new IllegalStateException("Hibernate configuration error");
			}
			// Registers the unit's sub-schema classes from JPAUtils on the configuration before
			// the factory is built.
			JPAUtils.getSubSchemaPersistentClasses(persistenceUnit).forEach(configuration::addAnnotatedClass);

			entityManagerFactory = configuration.buildEntityManagerFactory();
		}

		return entityManagerFactory;
	}

	private void prepareInMemoryDatabase() {

		final String url = String.valueOf(config.get("hibernate.connection.url"));

		// A missing URL makes getDatabaseType throw IllegalStateException, which stops factory
		// creation. The keys are copied and collected into a list before removal, so config is not
		// changed while it is being iterated. Every key containing c3p0 in any letter case is
		// removed, plus hibernate.connection.provider_class.
		if (EntityManagerUtils.getDatabaseType(config) == PersistenceConst.DATABASE_DERBY
		        && url.startsWith("jdbc:derby:memory:")) {

			// Disable connection pool for in-memory derby databases
			new ArrayList<Object>(config.keySet())
			        .stream()
			        .filter(String.class::isInstance)
			        .map(String.class::cast)
			        .filter(name -> name.toLowerCase().contains("c3p0")
			                || name.equals("hibernate.connection.provider_class"))
					.collect(Collectors.toList()).forEach(config::remove);

			LOGGER.info("Disabled connection pool for in-memory derby database.");
		}
	}

	@Override
	public void shutdownPersistenceUnit() {

		// Only Derby (DATABASE_DERBY) is shut down here. For other databases this is a no-op, and
		// the factory stays open.
		if (EntityManagerUtils.getDatabaseType(config) != PersistenceConst.DATABASE_DERBY) {
			return;
		}

		final String url = String.valueOf(config.get("hibernate.connection.url"));
		if (url == null) {
			return;
		}
		// Connecting with shutdown=true makes derby shut the database down
		final String shutdownUrl = url + ";shutdown=true";

		try {
			LOGGER.info(String
					.format("Shutting down entity manager factory for persistence unit '%s' ...", persistenceUnit));
			// Closes the factory shared by all threads, building it first if none exists yet.
			getEntityManagerFactory().close();

			LOGGER.info(String
					.format("Shutting down derby database for persistence unit '%s' ...", persistenceUnit));
			// Derby signals a completed shutdown by throwing SQLException, so reaching the catch
			// below is the normal outcome.
			DriverManager.getConnection(shutdownUrl);
		} catch (final SQLException e) {
			// Any other SQLException is logged at debug level only and not rethrown.
			LOGGER.debug("Derby connection was closed", e);
		}
	}
}
