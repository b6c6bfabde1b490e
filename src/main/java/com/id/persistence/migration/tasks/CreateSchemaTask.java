/*
 * Builds the database schema by running the create script for one schema version and database
 * product on the entity manager's JDBC connection, inside one transaction. A caller may pass its
 * own manager. Otherwise the one held for this task's persistence unit is used.
 */
package com.id.persistence.migration.tasks;

import com.id.persistence.EntityManagerHolder;
import com.id.persistence.migration.DdlScriptProvider;
import com.id.persistence.migration.SupportedDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

/**
 * Performs the script-based creation of the RDBMS schema.
 *
 *
 */
public class CreateSchemaTask extends AbstractMigrationTask
{

	private Logger logger = Logger.getLogger(this.getClass());

	private DdlScriptProvider scriptProvider;
	private int schemaVersion;

	public CreateSchemaTask(int schemaVersion, String persistenceUnit, DdlScriptProvider scriptProvider)
	{
		super(persistenceUnit);
		this.scriptProvider = scriptProvider;
		this.schemaVersion = schemaVersion;
	}

	public void run(SupportedDatabase rdbmsProduct, EntityManager manager)
	{
		// The script is fetched before any manager or transaction is touched, so a failing
		// provider leaves no transaction open.
		final List<String> script = scriptProvider.getCreateScript(rdbmsProduct, schemaVersion);

		if (manager == null)
		{
			manager = EntityManagerHolder.getInstance().getEntityManager(getPersistenceUnit());
		}

		try
		{

			manager.getTransaction().begin();

			manager.unwrap(Session.class).doWork(new Work()
			{
				public void execute(Connection connection) throws SQLException
				{
					Statement statement = connection.createStatement();

					try
					{
						for (String sqlstatement : script)
						{
							// Lines starting with "--" and empty lines are skipped. Each other
							// line is sent as one whole statement.
							if (!sqlstatement.startsWith("--") && sqlstatement.length() > 0)
							{
								logger.info(String.format("Schema creation with sql '%s'", sqlstatement));
								statement.executeUpdate(sqlstatement);
							}
						}
					}
					finally
					{
						// A failure while closing is only logged, so it cannot replace an
						// exception thrown by a statement in the loop.
						try
						{
							statement.close();
						}
						catch (SQLException e)
						{
							logger.warn("Error on closing SQL statement", e);
						}
					}
				}
			});

			manager.getTransaction().commit();

		}
		finally
		{
			// Still active only when the work or the commit did not complete, so a successful run
			// skips the rollback.
			if (manager.getTransaction().isActive())
			{
				logger.error("Die Schema-Erstellung ist schief gelaufen. Ein Rollback wird vermutlich nicht vollständig durchgeführt werden.");
				logger.error("Kontaktieren Sie den Support (support@vendor.example).");
				manager.getTransaction().rollback();
			}

		}

	}

	public String getName()
	{
		return "Creation of database schema";
	}
}
