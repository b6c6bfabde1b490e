package com.id.persistence.migration.tasks;

import com.id.persistence.EntityManagerHolder;
import com.id.persistence.migration.DdlScriptProvider;
import com.id.persistence.migration.SupportedDatabase;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Performs the schema deletion.
 *
 *
 */
public class DropSchemaTask extends AbstractMigrationTask
{

	private Logger logger = Logger.getLogger(this.getClass());

	private DdlScriptProvider scriptProvider;
	private int schemaVersion;

	/**
	 *
	 * @param schemaVersion
	 *            the version of the schema which you want to drop.
	 * @param persistenceUnit
	 *            the schema of the Persistence Unit which has been passed to the persistence.xml.
	 * @param scriptProvider
	 *            just look at the javadoc of {@link DdlScriptProvider}
	 */
	public DropSchemaTask(int schemaVersion, String persistenceUnit, DdlScriptProvider scriptProvider)
	{
		super(persistenceUnit);
		this.scriptProvider = scriptProvider;
		this.schemaVersion = schemaVersion;
	}

	/**
	 * Runs the drop script for the version given at construction in one transaction; a null
	 * manager is looked up by persistence unit.
	 */
	public void run(SupportedDatabase rdbmsProduct, EntityManager manager)
	{
		final List<String> script = scriptProvider.getDropScript(rdbmsProduct, schemaVersion);

		if (manager == null)
		{
			manager = EntityManagerHolder.getInstance().getEntityManager(getPersistenceUnit());
		}

		try
		{

			manager.getTransaction().begin();


			for (String s : script)
			{
				// Comment lines ("--") and empty lines are skipped; the other statements run in
				// script order as native queries.
				if (!s.startsWith("--") && s.length() > 0)
				{
					logger.info(String.format("Drop '%s'", s));
					manager.createNativeQuery(s).executeUpdate();
				}
			}

			manager.getTransaction().commit();

		}
		finally
		{
			// Active only if a statement or the commit threw; it is rolled back and the exception
			// propagates.
			if (manager.getTransaction().isActive())
			{
				logger.error("Dropping of schema has failed. Maybe not all operations have been rolled back properly.");
				manager.getTransaction().rollback();
			}

		}

	}

	public String getName()
	{
		return "Dropping of database schema";
	}
}
