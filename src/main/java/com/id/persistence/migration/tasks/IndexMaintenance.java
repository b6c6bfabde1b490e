/*
 * Compares the indexes named in the provider's create-indices script with those the database
 * reports through JDBC metadata, and creates the missing ones. It works in two passes. The first
 * parses each script line into its index name, table and column key, grouping index names by
 * table. The second reads each table's existing indexes and builds order-insensitive column keys
 * for them. An expected index is skipped when an index with the same column set exists, or, on
 * Oracle, when an index already covers its columns. Everything runs in one transaction that is
 * committed at the end.
 */
package com.id.persistence.migration.tasks;

import com.id.persistence.EntityManagerHolder;
import com.id.persistence.migration.DdlScriptProvider;
import com.id.persistence.migration.SupportedDatabase;
import com.id.shared.app.util.TextUtils;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.hibernate.ejb.HibernateEntityManager;

/**
 * Checks if all required indexes exist and creates them if needed.
 *
 *
 */
public class IndexMaintenance extends ProcessDataTask
{

	private static final Logger logger = Logger.getLogger(IndexMaintenance.class);

	private DdlScriptProvider scriptProvider;

	public IndexMaintenance(String persistenceUnit, DdlScriptProvider scriptProvider)
	{
		super(persistenceUnit);
		this.scriptProvider = scriptProvider;
	}

	@Override
	public String getName()
	{
		return "Check database indices";
	}

	/**
	 * Builds an order- and case-insensitive key for a column set. Each name is upper-cased and
	 * trimmed, the list is sorted, and the names are joined with "_". For example, ["b ", "a"]
	 * becomes "A_B", the same key as ["A", "B"].
	 */
	private String createKeyFromColumnNames(List<String> columnNames)
	{
		// Um einen Index mit den selben Spalten zu erkennen,
		// dient dieses Schlüsselbau für einen Vergleich.
		List<String> colList = new ArrayList<String>();
		for (String col : columnNames)
		{
			colList.add(col.toUpperCase().trim());
		}
		Collections.sort(colList);
		StringBuilder key = new StringBuilder();
		for (String keyCol : colList)
		{
			if (key.length() != 0)
			{
				key.append("_");
			}
			key.append(keyCol);
		}
		return key.toString();
	}

	@Override
	public void run(SupportedDatabase rdbms, EntityManager manager)
	{

		if (manager == null)
		{
			manager = EntityManagerHolder.getInstance().getEntityManager(getPersistenceUnit());
		}

		// The transaction begins before the try, so the finally block can always test and roll it
		// back.
		manager.getTransaction().begin();

		try
		{

			logger.info("Checking indices...");

			List<String> createIndicesScript = scriptProvider.getCreateIndicesScript(rdbms);

			Map<String, String> indexNamesToCreateStatements = new HashMap<String, String>();
			Map<String, List<String>> tablesToIndexNames = new HashMap<String, List<String>>();
			Map<String, String> indexNamesToIndexKeys = new HashMap<String, String>();

			//Index-Statements:
			for (String line : createIndicesScript)
			{

				if (line.startsWith("--"))
				{
					continue;
				}

				// Statements with an INCLUDE column list are kept only for SQL Server and dropped
				// for every other product.
				if (rdbms != SupportedDatabase.SQLSERVER && line.contains(" INCLUDE ("))
				{
					// salopp gepfuscht für nicht-Microsoft SQL Server-Datenbanken
					continue;
				}

				// Only lines of the form "create index NAME on TABLE (cols)" match, with
				// lower-case "create index". They are rewritten as "NAME|TABLE|cols". For example,
				// "create index IX_A on T (a, b)" becomes "IX_A|T|a, b", which splits into three
				// parts.
				String clearedLine = line.replaceAll("create[ ]+index[ ]+([A-Za-z_0-9]+)[ ]+[oO][nN][ ]+([A-Za-z_0-9]+)[ ]*\\(([A-Za-z, _0-9]+)\\)", "$1|$2|$3");
				String[] commaSeperated = clearedLine.split("[|]", -1);

				// A line that does not match stays unchanged and usually splits into one part.
				// Non-empty lines of that kind are logged as unrecognized.
				if (commaSeperated.length == 3)
				{
					String indexName = commaSeperated[0];
					String tableName = commaSeperated[1];
					String[] indexColumns = commaSeperated[2].split(",", -1);

					List<String> indexColumnList = new ArrayList<String>();

					for (String indexColumn : indexColumns)
					{
						indexColumnList.add(indexColumn.trim());
					}

					// A repeated index name overwrites its key and statement, but is appended to
					// its table's list again.
					indexNamesToIndexKeys.put(indexName, createKeyFromColumnNames(indexColumnList));

					indexNamesToCreateStatements.put(indexName, line);


					List<String> tableIndexNames = tablesToIndexNames.get(tableName);

					if (tableIndexNames == null)
					{
						tableIndexNames = new ArrayList<String>();
						tablesToIndexNames.put(tableName, tableIndexNames);
					}

					tableIndexNames.add(indexName);

				}
				else
				{
					if (!TextUtils.isEmpty(line))
					{
						logger.error("create index statement was not recognized properly: " + line + " -> " + clearedLine);
					}
				}

			}


			HibernateEntityManager hem = manager.unwrap(HibernateEntityManager.class);
			DatabaseMetaData databaseMetaData = hem.getSession().connection().getMetaData();

			Map<String, List<String>> indexNamesToColumns = new HashMap<String, List<String>>();

			Map<String, String> indexKeysToIndexNames = new HashMap<String, String>();

			for (Map.Entry<String, List<String>> tableEntry : tablesToIndexNames.entrySet())
			{

				String tableName = tableEntry.getKey();
				List<String> createIndexStatementsForTable = tablesToIndexNames.get(tableName);

				Set<String> indexesForTableNamesInDb = new HashSet<String>();

				// Passing unique=false requests every index, not just unique ones. Rows are then
				// kept only when TABLE_NAME equals the script's table name exactly.
				ResultSet rs = databaseMetaData.getIndexInfo(null, null, tableName, false, true);

				while (rs.next())
				{
					if (tableName.equals(rs.getString("TABLE_NAME")))
					{
						String indexName = rs.getString("INDEX_NAME");
						// Rows with no index name stay out of the set, so they can never satisfy
						// an expected index.
						if (indexName != null)
						{
							indexesForTableNamesInDb.add(indexName);
						}
						String column = rs.getString("COLUMN_NAME");
						List<String> indexColumnList = indexNamesToColumns.get(indexName);
						if (indexColumnList == null)
						{
							indexColumnList = new ArrayList<String>();
							indexNamesToColumns.put(indexName, indexColumnList);
						}
						indexColumnList.add(column);

					}

				}

				rs.close();


				for (String indexNameInDb : indexesForTableNamesInDb)
				{
					List<String> columns = indexNamesToColumns.get(indexNameInDb);
					if (columns != null)
					{
						String key = createKeyFromColumnNames(columns);
						// Keys carry the table prefix, so equal column sets on different tables
						// never match each other.
						indexKeysToIndexNames.put(tableName + "_" + key, indexNameInDb);
					}

				}

				for (String indexNameExpected : createIndexStatementsForTable)
				{

					if (!indexesForTableNamesInDb.contains(indexNameExpected))
					{

						// Check if index is redundant to another existing index

						String indexKey = indexNamesToIndexKeys.get(indexNameExpected);
						String indexKeyToCompare = tableName + "_" + indexKey;

						// The expected index is taken as present when an index on the same table
						// has the same column set under another name. For example, expected IX_A
						// on (a, b) matches an existing PK_T on (B, A) via key "T_A_B".
						if (indexKeysToIndexNames.containsKey(indexKeyToCompare))
						{
							if (logger.isDebugEnabled())
							{
								logger.debug(String.format("Index '%s' doesn't exist because it is redundant to '%s'", indexNameExpected, indexKeysToIndexNames.get(indexKeyToCompare)));
							}
							continue;
						}

						// Check if index is already contained in another (unique) index

						if (rdbms == SupportedDatabase.ORACLE)
						{
							// On Oracle an existing index of this table is also accepted when its key
							// contains this key as whole columns ("A_B" holds "A", but "PID" does not
							// hold "ID"), unless its name starts with "SYS".
							boolean indexAlreadyExists = false;
							// Both keys are sorted, so a match needs adjacent sorted columns.
							// Expected "A_C" is not found in existing "A_B_C", while "B_C" is.
							for (String s : indexesForTableNamesInDb)
							{
								List<String> existingColumns = indexNamesToColumns.get(s);
								if (existingColumns != null && ("_" + createKeyFromColumnNames(existingColumns) + "_").contains("_" + indexKey + "_"))
								{
									if (!s.startsWith("SYS"))
									{
										logger.info(String.format("Index '%s' is already contained in '%s'. Oracle would fail here. Ignoring.", indexNameExpected, s));
										indexAlreadyExists = true;
										break;
									}
								}
							}

							if (indexAlreadyExists)
							{
								continue;
							}
						}

						// Create missing index

						logger.info(String.format("Index '%s' doesn't exist. Creating...", indexNameExpected));

						String createIndexStatement = indexNamesToCreateStatements.get(indexNameExpected);

						// A failed creation is logged and the loop goes on with the next index. The
						// statement runs on the session's connection: a failed native query would
						// mark the transaction rollback-only and lose the other indexes at commit.
						try (Statement statement = hem.getSession().connection().createStatement())
						{
							logger.info("SQL: " + createIndexStatement);
							statement.executeUpdate(createIndexStatement);
							logger.info(String.format("Index '%s' has been created successfully.", indexNameExpected));
						}
						catch (Exception e)
						{
							logger.error(String.format("Index '%s' has not been created successfully.", indexNameExpected), e);
						}

					}

				}

			}

			// Reached only after every table has been processed. A failed single creation does not
			// stop the commit.
			manager.getTransaction().commit();

			logger.info("finished.");

		}
		catch (SQLException e)
		{
			// A metadata failure is logged, not rethrown. The finally block then rolls back the
			// open transaction.
			logger.error("SQL error", e);
		}
		finally
		{
			if (manager.getTransaction().isActive())
			{
				manager.getTransaction().rollback();
			}
		}

	}

	/**
	 * Runs indexExistsCheck, where an empty result means the constraint is missing. It then runs
	 * duplicateCheck, whose rows must hold at least two columns; they are logged as
	 * "first|second", and nothing is created when any exist. Only with no duplicates is
	 * createDuplicates executed. Runtime failures are logged, never thrown.
	 */
	private void checkConstraint(EntityManager manager, String indexExistsCheck, String expectedConstraintName, String expectedTableName, String duplicateCheck, String createDuplicates)
	{
		try
		{
			Query query = manager.createNativeQuery(indexExistsCheck);
			List<?> indexExists = query.getResultList();

			if (indexExists.size() == 0)
			{

				logger.info(String.format("Missing constraint '%s'.", expectedConstraintName));

				query = manager.createNativeQuery(duplicateCheck);
				List<?> results = query.getResultList();
				if (results.size() > 0)
				{
					logger.warn(String.format("Found duplicate entities in table '%s'.", expectedTableName));
					for (Object row : results)
					{
						Object[] rowAsArray = (Object[]) row;
						logger.warn(rowAsArray[0] + "|" + rowAsArray[1]);
					}
				}
				else
				{
					logger.info(String.format("Missing constraint wasn't violated yet. Trying to create missing unique index '%s'.", expectedConstraintName));
					try
					{
						query = manager.createNativeQuery(createDuplicates);
						query.executeUpdate();
						logger.info(String.format("Successfully created unique constraint '%s'.", expectedConstraintName));
					}
					catch (RuntimeException e)
					{
						logger.error(String.format("Error creating unique constraint '%s'.", expectedConstraintName), e);
					}
				}

			}
		}
		catch (RuntimeException e)
		{
			logger.error("Unexpected exception", e);
		}
	}

}
