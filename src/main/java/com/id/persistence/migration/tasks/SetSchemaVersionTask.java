package com.id.persistence.migration.tasks;

import com.id.persistence.EntityManagerHolder;
import com.id.persistence.ManagerFactories;
import com.id.persistence.MetaInfoManager;
import com.id.persistence.dao.JpaDaoFactory;
import com.id.persistence.migration.SupportedDatabase;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Updates the schema version of an underlying database.
 *
 *
 */
public class SetSchemaVersionTask extends AbstractMigrationTask
{

	private Logger logger = Logger.getLogger(this.getClass());
	private int version;
	private String subSchemaPrefix;

	/**
	 * @param version
	 *            which will be written to the database after this migration task has been run.
	 * @param persistenceUnit
	 */
	public SetSchemaVersionTask(int version, String persistenceUnit)
	{
		// Without a sub-schema prefix the DAO factory receives null.
		this(version, persistenceUnit, null);
	}

	/**
	 * @param version
	 *            which will be written to the database after this migration task has been run.
	 * @param persistenceUnit
	 */
	public SetSchemaVersionTask(int version, String persistenceUnit, String subSchemaPrefix)
	{
		super(persistenceUnit);
		this.version = version;
		this.subSchemaPrefix = subSchemaPrefix;
	}

	public String getName()
	{
		return "Setting schema version";
	}

	public void run(SupportedDatabase rdbms, EntityManager manager)
	{
		if (manager == null)
		{
			manager = EntityManagerHolder.getInstance().getEntityManager(getPersistenceUnit());
		}

		try
		{
			manager.getTransaction().begin();

			MetaInfoManager metaInfoManager = new MetaInfoManager();

			// The DAO factory is given this manager, so the version is written through it and
			// committed below.
			JpaDaoFactory daoFactory = ManagerFactories.getJpaDaoFactory(this.subSchemaPrefix,this.getPersistenceUnit());
			daoFactory.setEntityManager(manager);

			metaInfoManager.setDao(daoFactory.getMetaInfoDao());

			logger.info("Setting database schema version...");
			metaInfoManager.setSchemaVersion(this.version);

			manager.getTransaction().commit();

		}
		finally
		{
			// Active only if writing or committing the version failed; it is rolled back and the
			// exception propagates.
			if (manager.getTransaction().isActive())
			{
				logger.fatal("Cannot update the version number of the current database schema! Please restore your database with a backup and contact 'support@vendor.example'.");
				manager.getTransaction().rollback();
			}

		}

	}

}
