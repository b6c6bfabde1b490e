package com.id.persistence.migration.tasks;

import com.id.persistence.migration.SupportedDatabase;

import javax.persistence.EntityManager;

/**
 * Base interface for all migration steps. Any migration step can be part of an entire migration which has been defined as a
 * {@link DatabaseMigration} class. You can chain {@link MigrationTask}s to a {@link DatabaseMigration} in order to customize the
 * overall steps which have to be taken depending on the migrated schema version. If you e.g. need to update from version 1 to
 * version 2 of an underlying schema version than you need as part of this update to execute some schema alterations (e.g. new
 * fields, refactoring) or migrate the data (e.g. transforming a varchar field to an integer based id). Since these 2 migration
 * steps depend on each other, they many be linked inside a migration.
 * 
 * 
 */
public interface MigrationTask
{

	/**
	 * 
	 * @return a name or description of the migration step which is used for logging purposes.
	 */
	public String getName();

	/**
	 * The actual business logic of this class. You can use JPA to run standard jpql queries or native sql statements using any of
	 * the registered {@link IEntityManager}s.
	 * 
	 * 
	 * @param rdbms
	 *            an indicator which database is currently supported during the ongoing migration process. This is a specially
	 *            important property when working with native sql statements or when using schema creation functionalities.
	 * @param manager
	 *            the {@link EntityManager} instances that is used to run the migration. Each {@link MigrationTask} has to be
	 *            configured to run with a specific {@link IEntityManager} (given the fact, that the schema version matches as
	 *            well)
	 */
	public void run(SupportedDatabase rdbms, EntityManager manager);

	/**
	 * Returns the name of the persistence unit to connect to.
	 */
	public String getPersistenceUnit();

}
