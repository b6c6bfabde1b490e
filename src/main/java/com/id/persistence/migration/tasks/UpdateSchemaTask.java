/*
 * Upgrades the schema by running the provider's update script from one version to another. Each
 * statement runs on the entity manager's JDBC connection inside one transaction. Before running,
 * "{{query}}" placeholders are replaced by values read from the database. A statement whose
 * placeholder query returns no row is skipped. Any failure leaves the transaction active, and it
 * is then rolled back.
 */
package com.id.persistence.migration.tasks;

import com.id.persistence.EntityManagerHolder;
import com.id.persistence.migration.DdlScriptProvider;
import com.id.persistence.migration.SupportedDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

/**
 * Upgrades the DB schema using specific update SQL scripts.
 *
 *
 */
public class UpdateSchemaTask extends AbstractMigrationTask
{

	private Logger logger = Logger.getLogger(this.getClass());
	private DdlScriptProvider scriptProvider;
	private int sourceVersion;
	private int destVersion;

	public UpdateSchemaTask(int sourceVersion, int destVersion, String persistenceUnit,DdlScriptProvider scriptProvider)
	{
		super(persistenceUnit);
		this.scriptProvider = scriptProvider;
		this.sourceVersion = sourceVersion;
		this.destVersion = destVersion;
	}

	public void run(SupportedDatabase rdbms, EntityManager manager)
	{

		final List<String> script = scriptProvider.getUpdateScript(rdbms, sourceVersion, destVersion);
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
							if (!sqlstatement.startsWith("--") && sqlstatement.length() > 0)
							{

								// A null result means a placeholder query found no row, so only
								// this statement is skipped.
								sqlstatement = replaceDoubleCurlyBraces(connection, sqlstatement);

								if (sqlstatement != null)
								{

									logger.info(String.format("Schema update with '%s'", sqlstatement));
									statement.executeUpdate(sqlstatement);
								}
								else
								{
									logger.info("Skipping update statement.");
								}

							}
						}
					}
					finally
					{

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

			// Still active only when the work or the commit did not complete.
			if (manager.getTransaction().isActive())
			{

				logger.fatal("Schema update failed. Your RDBMS has not performed a rollback - maybe.");
				logger.fatal("Replace your database instance with the last backup and contact 'support@vendor.example'.");

				manager.getTransaction().rollback();
			}

		}

	}

	/**
	 * Replaces each "{{query}}" with the first column of the query's first row; a SQL null becomes
	 * the literal NULL. For example, "UPDATE t SET n = {{SELECT max(id) FROM u}}" with result 42
	 * becomes "UPDATE t SET n = 42".
	 */
	private String replaceDoubleCurlyBraces(Connection connection, String sqlstatement) throws SQLException
	{

		if (sqlstatement != null && !sqlstatement.isEmpty() && sqlstatement.contains("{{"))
		{

			// The query text may not contain "}", since the placeholder ends at the first one.
			Pattern p = Pattern.compile("\\{\\{([^}]*)\\}\\}");
			Matcher m = p.matcher(sqlstatement);
			String resultingSqlStatement = sqlstatement;

			while (m.find())
			{

				String query = m.group(1);
				logger.info("Evaluating query in curly braces: " + query);

				Statement st = connection.createStatement();
				try
				{
					ResultSet rs = st.executeQuery(query);
					try
					{

						if (rs.next())
						{
							String value = rs.getString(1);
							logger.info("Result is: " + value);

							// Pattern.quote and quoteReplacement make the query and value literal,
							// so "$" or "\" in them is copied unchanged. Every copy of the same
							// placeholder is replaced at once.
							resultingSqlStatement = resultingSqlStatement.replaceAll(Pattern.quote("{{" + query + "}}"), Matcher.quoteReplacement(value == null ? "NULL" : value));

						}
						else
						{
							logger.info("No result for curly brace connet: " + query);
							// Returning null here abandons the whole statement, even if other
							// placeholders were already resolved.
							return null;
						}

					}
					finally
					{
						rs.close();
					}
				}
				finally
				{
					st.close();
				}

			}

			return resultingSqlStatement;

		}
		else
		{
			return sqlstatement;
		}
	}

	public String getName()
	{
		return "Updating database schema";
	}

}
