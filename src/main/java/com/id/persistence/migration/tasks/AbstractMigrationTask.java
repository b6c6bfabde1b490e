package com.id.persistence.migration.tasks;

/**
 * Stores the persistence unit that tasks use to look up an EntityManager when run gets none.
 */
public abstract class AbstractMigrationTask implements MigrationTask
{

	private String persistenceUnit;

	/**
	 * @param persistenceUnit
	 *            the name of the Persistence Unit which has been passed to the persistence.xml.
	 */
	public AbstractMigrationTask(String persistenceUnit)
	{
		this.persistenceUnit = persistenceUnit;
	}


	public String getPersistenceUnit()
	{
		return this.persistenceUnit;
	}

}
