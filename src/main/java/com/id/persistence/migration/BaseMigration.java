/*
 * Creates, upgrades, maintains and drops the schema of a persistence unit, using the JDBC settings
 * in its configuration map. schemaUpdate validates the settings and loads the driver. It then lets
 * checkDatabase classify the database as holding the IDMETAINFO marker table, empty, or missing,
 * first creating a missing SQL Server or Derby database. Next it runs the unit's create or
 * stepwise update tasks, rereads the stored version to confirm the target, and on success runs
 * maintenance tasks. A synchronized set of unit names blocks parallel updates of one unit.
 * schemaDrop repeats the checks and runs the drop tasks for the stored version.
 */
package com.id.persistence.migration;

import com.id.persistence.EntityManagerHolder;
import com.id.persistence.ManagerFactories;
import com.id.persistence.ManagerFactory;
import com.id.persistence.ManagerFactoryInstantiator;
import com.id.persistence.MetaInfoManager;
import com.id.persistence.dao.JpaDaoFactory;
import com.id.persistence.migration.tasks.MigrationTask;
import com.id.shared.FileProperties;
import com.id.shared.app.util.TextUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class BaseMigration {

  protected static final Logger logger = Logger.getLogger(BaseMigration.class);

  /**
   * Result codes of checkDatabase: 1 when the IDMETAINFO table is found, 0 when the database is
   * reachable without it, and -1 when it does not exist.
   */
  private static final int STATE_EXISTS_WITH_SCHEMA = 1;
  private static final int STATE_EXISTS_EMPTY = 0;
  private static final int STATE_NOT_EXISTS = -1;
  
  /**
   * Names of persistence units whose schemaUpdate is running. The synchronized wrapper makes each
   * add, remove and contains atomic, so add doubles as a per-unit lock.
   */
  private static Set<String> schemaUpdatesInProgress = Collections.synchronizedSet(new HashSet<>());

  /**
   * True when a manager factory is registered for the unit in ManagerFactories.
   */
  public static boolean supports( String persistenceUnit ) {
    return ManagerFactories.isManagerFactoryRegistered(persistenceUnit);
  }
  
  public static boolean schemaUpdatesInProgress() {
    return schemaUpdatesInProgress.size() > 0;
  }
  
  public static boolean schemaUpdateInProgress( String persistenceUnit ) {
    return schemaUpdatesInProgress.contains(persistenceUnit);
  }

  /**
   * The shorter overloads fill in defaults. With no EntityManager, one is taken from
   * EntityManagerHolder when needed. With no configuration, the holder's is used. Maintenance is
   * enabled unless passed explicitly, and a null sub-schema means the main schema.
   */
  public static void schemaUpdate( String persistenceUnit ) {
    schemaUpdate(persistenceUnit, null, null);
  }
  
  public static void schemaUpdate( String persistenceUnit, EntityManager manager, String subSchema ) {
    schemaUpdate(persistenceUnit, manager, null, subSchema);
  }

  @SuppressWarnings("unchecked")
  public static void schemaUpdate( String persistenceUnit, EntityManager manager, Map configuration, String subSchema ) {
    schemaUpdate(persistenceUnit, manager, configuration, true, subSchema);
  }
  
  public static void schemaUpdate( String persistenceUnit, EntityManager manager, Map configuration, boolean runMaintenance ) {
    schemaUpdate(persistenceUnit, manager, configuration, runMaintenance, null);
  }

  /**
   * Every RuntimeException raised inside is caught and logged, including the in-progress rejection
   * and the configuration checks. The caller therefore learns of failures only from the log, and a
   * normal return says nothing about whether the schema is current.
   */
  public static void schemaUpdate( String persistenceUnit, EntityManager manager, Map configuration, boolean runMaintenance, String subSchema ) {
    boolean registered = false;
    
    try {
      
      // add returns false when another call already holds this unit, so checking and marking
      // happen as one atomic step.
      if (!schemaUpdatesInProgress.add(persistenceUnit)) {
        throw new IllegalStateException(
            String.format("Das Datenbank-Schema der Persistence-Unit '%s' wird bereits aktualisiert.", persistenceUnit));
      }
      // Set only after this call's own add succeeded, so the finally block never removes the entry
      // of an update still running in another thread.
      registered = true;
      
      EntityManagerHolder emh = EntityManagerHolder.getInstance();
      
      // Without a passed map, the holder's configuration is used. If there is none, the unit
      // counts as not configured and the method returns quietly; the finally block still releases
      // the unit.
      if ( configuration == null ) {
        configuration = emh.getConfiguration(persistenceUnit);
      }
      
      if ( configuration == null ) {
        logger.info(String.format("Database '%s' is not configured.", persistenceUnit));
        return;
      }
      
      // The map's keys are read without a prefix, as plain hibernate.connection.* entries.
      JdbcConnectionData jdbcConnectionData = extractJdbcConnectionDataFromConfiguration(configuration);
      
      if ( jdbcConnectionData.getUrl() == null ) {
        throw new IllegalStateException("No database url in " + FileProperties.getFileName());
      }

      if ( jdbcConnectionData.getDriverClass() == null ) {
        throw new IllegalStateException("No JDBC driver in " + FileProperties.getFileName());
      }
      
      // A URL carrying an integratedSecurity= option, in any letter case, skips both the user and
      // the password check below.
      boolean integratedSecurity = jdbcConnectionData.getUrl().toLowerCase().contains("integratedsecurity=");
      
      if ( jdbcConnectionData.getUser() == null && !integratedSecurity ) {
        throw new IllegalStateException("No user in " + FileProperties.getFileName());
      }
      
      if ( jdbcConnectionData.getPassword() == null && !integratedSecurity ) {
        throw new IllegalStateException("No password in " + FileProperties.getFileName());
      }
  
      // A null database type means the URL prefix is none of those recognized by
      // extractJdbcConnectionDataFromConfiguration.
      if ( jdbcConnectionData.getDatabase() == null ) {
        throw new IllegalStateException("Invalid database url or database not supported: " + jdbcConnectionData.getUrl());
      }
      
      try {
        // Loading the class by name lets the driver register with DriverManager before
        // checkDatabase opens connections.
        Class.forName( jdbcConnectionData.getDriverClass() );
      } catch( ClassNotFoundException ex ) {
        throw new IllegalStateException(String.format("Error loading driver '%s'.", jdbcConnectionData.getDriverClass()));
      }
  
      // May create a missing SQL Server or Derby database; a result of -1 ends the run with only a
      // log entry.
      int dbState = checkDatabase( jdbcConnectionData );
      
      if ( dbState == STATE_NOT_EXISTS ) {
        logger.info("Database does not exist and cannot be created.");
        return;
      }
      
      // For a sub-schema, a database that already holds the main schema may still lack the
      // sub-schema. If the sub-schema's meta info has no SCHEMA_VERSION entry, the state drops to
      // empty so the create tasks run instead of updates.
      if (!TextUtils.isEmpty(subSchema) && dbState == STATE_EXISTS_WITH_SCHEMA) {
        if (manager == null) {
          manager = emh.getEntityManager(persistenceUnit);
        }
        
        if (!getMetaInfoManager(persistenceUnit, manager, subSchema).exists("SCHEMA_VERSION")) { 
          dbState = STATE_EXISTS_EMPTY;
        }
      }
      
      // A null subSchema selects the main schema's definitions and target version.
      MigrationDefinitions migrationDefinitions = ManagerFactories.getMigrationDefinitions(subSchema, persistenceUnit);
      int schemaVersion = ManagerFactories.getSchemaVersion(subSchema, persistenceUnit);
      
      boolean success = false;
      
      if ( dbState == STATE_EXISTS_WITH_SCHEMA ) {
  
        if (manager == null) {
          logger.info(String.format("'%s' database exists and is available with ID schema information.", persistenceUnit));
          logger.info(String.format("Loading hibernate and establishing connection to '%s' ...", jdbcConnectionData.getUrl()));
          manager = emh.getEntityManager(persistenceUnit);
        }
        
        MetaInfoManager metaInfoManager = getMetaInfoManager(persistenceUnit, manager, subSchema);
        
        // A schema without a SCHEMA_VERSION entry is treated as version 0, so the update path
        // starts from 0.
        int databaseCurrentSchemaVersion;
        if ( metaInfoManager.exists("SCHEMA_VERSION") ) { 
          databaseCurrentSchemaVersion = metaInfoManager.getSchemaVersion();
          logger.info(String.format("'%s' schema has version %d", persistenceUnit, databaseCurrentSchemaVersion));
        } else {
          databaseCurrentSchemaVersion = 0;
          logger.info(String.format("'%s' schema has no version information. Using %d as version.", persistenceUnit, databaseCurrentSchemaVersion));
        }
        
        if ( databaseCurrentSchemaVersion != schemaVersion ) {
          
          // null signals that no chain of tasks leads from the stored to the target version, for
          // example when the stored version is higher. The method then returns without success and
          // without maintenance.
          List<? extends MigrationTask> migrationTasks = migrationDefinitions.getMigrationTasksForUpdate(databaseCurrentSchemaVersion, schemaVersion);
        
          if ( migrationTasks == null ) {
            logger.error(String.format("No update tasks available to elevate database schema from %d to %d.", databaseCurrentSchemaVersion, schemaVersion));
            logger.error("This can happen, if database schema is newer than ID LOGIK server.");
            logger.error(String.format("Database '%s' is not available.", persistenceUnit));
            return;
          }
          
          logger.info(String.format("Elevating schema from %d to Schema %d in %d steps.", databaseCurrentSchemaVersion, schemaVersion, migrationTasks.size()));
              
          Iterator<? extends MigrationTask> td = migrationTasks.iterator();
          while( td.hasNext() ) {
            MigrationTask migrationTask = td.next();
            logger.info(String.format("Running '%s' ...", migrationTask.getName()));
            // Tasks run in list order, each getting the database type and the same EntityManager.
            migrationTask.run( jdbcConnectionData.getDatabase(), manager );
          }
  
          // Reread through a freshly built manager factory to confirm the tasks wrote the target.
          // For example, with stored 5 and target 7 the tasks must leave 7; otherwise success
          // stays false and maintenance is skipped.
          int updatedSchemaVersion = getCurrentSchemaVersion(persistenceUnit, manager, subSchema);
              
          if ( updatedSchemaVersion == schemaVersion ) {
            success = true;
            logger.info(String.format("'%s' schema was updated successfully to version %d.", persistenceUnit, updatedSchemaVersion));
          } else {
            success = false;
            logger.fatal(String.format("'%s' schema version was not set as expected after udpate (%d != %d).",
                persistenceUnit, updatedSchemaVersion, schemaVersion));
          }
          
        } else {
          logger.info("Schema is up-to-date.");
          success = true;
        }
              
      } else if ( dbState == STATE_EXISTS_EMPTY ) {
        // An empty database or a missing sub-schema is built directly at the target version by the
        // create tasks, not stepwise through older versions.
        if (manager == null) {
          manager = emh.getEntityManager(persistenceUnit);
        }

        if (TextUtils.isEmpty(subSchema)) {
          logger.info(String.format("Empty database found. Creating '%s' database schema for version %d ...", persistenceUnit, schemaVersion));
        } else {
          logger.info(String.format("Creating sub-schema '%s' in database '%s' for version %d ...", subSchema, persistenceUnit, schemaVersion));
        }

        List<? extends MigrationTask> migrationTasks = migrationDefinitions.getMigrationTasksForCreate(schemaVersion);
        Iterator<? extends MigrationTask> it = migrationTasks.iterator();
        while( it.hasNext() ) {
          MigrationTask migrationTask = it.next();
          logger.info(String.format("Running '%s' ...", migrationTask.getName()));
          migrationTask.run( jdbcConnectionData.getDatabase(), manager );
        }       
          
        // Same check as after an update: the create tasks are expected to store the target version
        // themselves.
        int updatedSchemaVersion = getCurrentSchemaVersion(persistenceUnit, manager, subSchema);
        
        if ( updatedSchemaVersion == schemaVersion ) {
          if (TextUtils.isEmpty(subSchema)) {
            logger.info(String.format("'%s' schema was created in version %d successfully.", persistenceUnit, updatedSchemaVersion));
          } else {
            logger.info(String.format("Sub-schema '%s' for persitence unit '%s' was created in version %d successfully.", subSchema, persistenceUnit, updatedSchemaVersion));
          }
          success = true;
        } else {
          success = false;
          
          if (TextUtils.isEmpty(subSchema)) {
            logger.fatal(String.format("Schema version for persistence unit '%s' has not expected value after update (%d != %d).",
                persistenceUnit, updatedSchemaVersion, schemaVersion));
          } else {
            logger.fatal(String.format("Sub-schema '%s' version for persistence unit '%s' has not expected value after update (%d != %d).",
                subSchema, persistenceUnit, updatedSchemaVersion, schemaVersion));
          }
        }
        
      }
  
      // Maintenance runs only when the schema was up to date, updated, or created with the
      // expected version, and only if requested. A null or empty task list is skipped.
      if ( success && runMaintenance ) {
        List<? extends MigrationTask> migrationTasks = migrationDefinitions.getMigrationsTasksForMaintenance();
        if ( migrationTasks != null && migrationTasks.size() > 0 ) {
          logger.info(String.format("Maintaining database in %d steps.", migrationTasks.size()));
          Iterator<? extends MigrationTask> it = migrationTasks.iterator();
          while( it.hasNext() ) {
            MigrationTask migrationTask = it.next();
            logger.info(String.format("Executing task '%s' ...", migrationTask.getName()));
            migrationTask.run( jdbcConnectionData.getDatabase(), manager );
          }
        }
      }
      
    } catch( RuntimeException e ) {
      logger.error("Exception during executing of database tool", e);
    } finally {
      // Releases the unit on every exit path, including early returns and caught exceptions, so a
      // later call can update it again.
      if (registered) {
        schemaUpdatesInProgress.remove(persistenceUnit);
      }
    }
  }
  
  /**
   * Builds a manager factory for the unit or sub-schema, bound to the given EntityManager, calls
   * its checkCurrentSchemaVersion, and returns the version held by its meta-info manager. A
   * missing instantiator raises IllegalStateException, which schemaUpdate catches and logs.
   */
  private static int getCurrentSchemaVersion( String persistenceUnit, EntityManager manager, String subSchema ) {
    ManagerFactoryInstantiator instantiator = ManagerFactories.getSubSchemaInstantiator(subSchema, persistenceUnit)
        .orElseThrow(() -> new IllegalStateException(String.format("No manager factory instantiator registered for persistence unit '%s'.", persistenceUnit)));
    ManagerFactory mgrFactory = instantiator.getInstance(null, true, manager);
    mgrFactory.checkCurrentSchemaVersion();
    MetaInfoManager metaInfoManager = mgrFactory.getMetaInfoManager();
    return metaInfoManager.getSchemaVersion();
  }
  
  /**
   * Returns a new MetaInfoManager that reads through the meta-info DAO of the registry's DAO
   * factory. setEntityManager is called on that factory first, so its DAOs work on the given
   * EntityManager.
   */
  private static MetaInfoManager getMetaInfoManager(String persistenceUnit, EntityManager manager, String subSchema) {
    MetaInfoManager mgr = new MetaInfoManager();
    JpaDaoFactory factory = ManagerFactories.getJpaDaoFactory(subSchema, persistenceUnit);
    factory.setEntityManager(manager);
    mgr.setDao(factory.getMetaInfoDao());
    
    return mgr;
  }
  
  public static void schemaDrop( String persistenceUnit ) {
    schemaDrop( persistenceUnit, null );
  }

  public static void schemaDrop( String persistenceUnit, EntityManager manager ) {
    schemaDrop(persistenceUnit, manager, null);
  }
  
  @SuppressWarnings("unchecked")
  public static void schemaDrop( String persistenceUnit, EntityManager manager, Map configuration ) {
    MigrationDefinitions migrationDefinitions = ManagerFactories.getMigrationDefinitions(persistenceUnit);

    EntityManagerHolder emh = EntityManagerHolder.getInstance();
    
    if ( configuration == null ) {
      configuration = emh.getConfiguration(persistenceUnit);
    }
    
    if ( configuration == null ) {
      logger.info(String.format("Datenbank %s nicht installiert.", persistenceUnit.toUpperCase()));
      return;
    }
    
    JdbcConnectionData jdbcConnectionData = extractJdbcConnectionDataFromConfiguration(configuration);
    
    if ( jdbcConnectionData.getUrl() == null )
      throw new IllegalStateException("Keine Datenbank-URL in diacos.properties");

    if ( jdbcConnectionData.getDriverClass() == null )
      throw new IllegalStateException("Kein JDBC-Treiber in diacos.properties");
    
    if ( jdbcConnectionData.getUser() == null )
      throw new IllegalStateException("Kein Datenbankbenutzer in diacos.properties spezifiziert.");

    if ( jdbcConnectionData.getPassword() == null )
      throw new IllegalStateException("Kein Benutzerpasswort in diacos.properties spezifiziert.");

    if ( jdbcConnectionData.getDatabase() == null )
      throw new IllegalStateException("Datenbank-URL ungültig oder nicht unterstützte Datenbank: " + jdbcConnectionData.getUrl());
    
    try {
      Class.forName( jdbcConnectionData.getDriverClass() );
    } catch( ClassNotFoundException ex ) {
      throw new IllegalStateException(String.format("Kann Treiber '%s' nicht laden.", jdbcConnectionData.getDriverClass()));
    }

    int dbState = checkDatabase( jdbcConnectionData, false );
    
    // Nothing to drop when the database is missing or lacks the IDMETAINFO table.
    if ( dbState == STATE_NOT_EXISTS ) {
      logger.error("Datenbank existiert nicht.");
      return;
    }
    
    if ( dbState == STATE_EXISTS_EMPTY ) {
      logger.info("Datenbank ist bereits leer.");
      return;
    }

    int dbSchemaVersion = -1;
    
    logger.info("Datenbank besitzt ein ID-Schema und ist erreichbar.");
    logger.info(String.format("Stelle Verbindung über Hibernate zu Datenbank '%s' her", jdbcConnectionData.getUrl()));
    
    if (manager == null) {
      manager = emh.getEntityManager(persistenceUnit);
    }
    
    MetaInfoManager mgr = new MetaInfoManager();
    JpaDaoFactory factory = ManagerFactories.getJpaDaoFactory(persistenceUnit);
    factory.setEntityManager(manager);
    mgr.setDao(factory.getMetaInfoDao());
    // As in schemaUpdate, a missing SCHEMA_VERSION entry counts as version 0, and the drop tasks
    // are chosen for that stored version.
    if ( mgr.exists("SCHEMA_VERSION") ) { 
      dbSchemaVersion = mgr.getSchemaVersion();
      logger.info(String.format("%s-Schema ist versioniert und hat die Version: %d", persistenceUnit, dbSchemaVersion));
    } else {
      dbSchemaVersion = 0;
      logger.info(String.format("Schema hat keine Versionsinformation. Es wird Schema-Version %d angenommen.", dbSchemaVersion));
    }
    
    List<? extends MigrationTask> migrationTasks = migrationDefinitions.getMigrationTasksForDrop(dbSchemaVersion);
    Iterator<? extends MigrationTask> it = migrationTasks.iterator();
    while( it.hasNext() ) {
      MigrationTask migrationTask = it.next();
      logger.info(String.format("Ausführung des Migration-Task '%s' ...", migrationTask.getName()));
      migrationTask.run( jdbcConnectionData.getDatabase(), manager );
    }       
  }
  
  @SuppressWarnings("rawtypes")
  private static JdbcConnectionData extractJdbcConnectionDataFromConfiguration( Map configuration ) {
    return extractJdbcConnectionDataFromConfiguration("", configuration);
  }

  @SuppressWarnings("unused")
  private static JdbcConnectionData extractJdbcConnectionDataFromDiacosProperties( String persistenceUnit, Map configuration ) {
    return extractJdbcConnectionDataFromConfiguration(persistenceUnit + ".persistence.", FileProperties.current());
  }

  @SuppressWarnings("rawtypes")
  private static JdbcConnectionData extractJdbcConnectionDataFromConfiguration( String prefix, Map configuration ) {
    JdbcConnectionData jdbcConnectionData = new JdbcConnectionData();
    jdbcConnectionData.setDriverClass((String)configuration.get(prefix + "hibernate.connection.driver_class"));
    jdbcConnectionData.setUrl((String)configuration.get(prefix + "hibernate.connection.url"));
    jdbcConnectionData.setUser((String)configuration.get(prefix + "hibernate.connection.username"));
    jdbcConnectionData.setPassword((String)configuration.get(prefix + "hibernate.connection.password"));

    SupportedDatabase database = null;
    if ( jdbcConnectionData.getUrl() != null ) {
      if ( jdbcConnectionData.getUrl().startsWith("jdbc:sqlserver") ) {
        database = SupportedDatabase.SQLSERVER;
      } else if ( jdbcConnectionData.getUrl().startsWith("jdbc:jtds:sqlserver") ) {
        database = SupportedDatabase.SQLSERVER;
      } else if ( jdbcConnectionData.getUrl().startsWith("jdbc:oracle") ) {
        database = SupportedDatabase.ORACLE;
      } else if ( jdbcConnectionData.getUrl().startsWith("jdbc:derby") ) {
        database = SupportedDatabase.DERBY;
      } else if ( jdbcConnectionData.getUrl().startsWith("jdbc:h2") ) {
        database = SupportedDatabase.H2;
      }
    }
    jdbcConnectionData.setDatabase(database);
    
    return jdbcConnectionData;
    
  }
  
  /**
   * Same as calling checkDatabase with create set to true.
   */
  public static int checkDatabase( JdbcConnectionData jdbcConnectionData ) {
    return checkDatabase(jdbcConnectionData, true);
  }
  
  /**
   * Returns 1, 0 or -1 as described at the state constants. For SQL Server and Derby it first
   * makes sure the database itself exists. It then opens a connection with the full URL and scans
   * all tables for IDMETAINFO.
   */
  public static int checkDatabase( JdbcConnectionData jdbcConnectionData, boolean create ) {
    
    Connection connection = null;
    
    try {
      if ( jdbcConnectionData.getDatabase() == SupportedDatabase.SQLSERVER ) {
        String database = jdbcConnectionData.getUrl().replaceAll(".*databaseName=([^;]+);?.*", "$1");
        String url = jdbcConnectionData.getUrl().replaceAll("databaseName=[^;]+;?", "");
        if ( database.equals(jdbcConnectionData.getUrl()) && url.startsWith("jdbc:jtds:sqlserver") ) {
          database = url.replaceAll("^jdbc:jtds:sqlserver://[^/;]+/([^;]+).*$", "$1");
          url = url.replaceAll("^(jdbc:jtds:sqlserver://[^/;]+)/[^;]*", "$1");
        }
        logger.info("Checking for database availability with URL = " + url);
        connection = DriverManager.getConnection(url, jdbcConnectionData.getUser(), jdbcConnectionData.getPassword());
        boolean found = false;
        // Catalog names are compared ignoring case.
        ResultSet rs = connection.getMetaData().getCatalogs();
        while( rs.next() ) {
          String tableCat = rs.getString("TABLE_CAT");
          if ( tableCat.equalsIgnoreCase(database) ) {
            found = true;
            break;
          }
        }
        rs.close();
        
        if ( !found ) {
          logger.info( String.format("Creating database '%s' ...", database));
          Statement statement = connection.createStatement();
          try {
            // JDBC reports a count of 0 for statements that return nothing. Any other count is
            // taken as failure and returned as -1.
            int c = statement.executeUpdate(String.format("CREATE DATABASE [%s]", database)); 
            if ( c != 0 ) {
              connection.close();
              return STATE_NOT_EXISTS;
            }
            
            logger.info(String.format("Database '%s' was created successfully.", database));
          } finally {
            statement.close();
          }
        }
        
        // Closed here because the variable is reused for the second connection below, and the
        // finally block only closes the last one.
        connection.close();
        
      } else if ( jdbcConnectionData.getDatabase() == SupportedDatabase.DERBY ) {
        // The database path sits between derby: and the first semicolon:
        // jdbc:derby:data/app;user=u gives data/app, checked as a file path. If it is absent,
        // connecting with create=true makes Derby create it.
        String database = jdbcConnectionData.getUrl().replaceAll(".*derby:([^;]+);?.*", "$1");
        if ( !(new File(database)).exists() ) {
          String url = String.format("jdbc:derby:%s;create=true", database);
          connection = DriverManager.getConnection(url);
          try {
            logger.info(String.format("Database '%s' was created successfully.", database));
          } catch( Exception ex ) {
            logger.error("Error while creating derby database.", ex);
            return STATE_NOT_EXISTS;
          } finally {
            connection.close();
          }
        }
        
      }
      
      // Try to get the connection. If database does not exists, method will fail.
      connection = DriverManager.getConnection(jdbcConnectionData.getUrl(), jdbcConnectionData.getUser(), jdbcConnectionData.getPassword());
      if ( connection.isClosed() ) {
        throw new IllegalStateException("Got closed database connection.");
      }
      
      
      
      boolean found = false;
      // Null patterns list the tables of every catalog and schema, and IDMETAINFO marks a database
      // that holds the schema.
      ResultSet rs = connection.getMetaData().getTables(null, null, null, null);
      while( rs.next() ) {
        String tableName = rs.getString("TABLE_NAME");
        String schemaName = rs.getString("TABLE_SCHEM");
        // Null schema names become empty so the comparison below has a String.
        if ( schemaName == null ) { 
          schemaName = ""; 
        }
        if ( tableName.equals("IDMETAINFO") ) {
          // For Derby and Oracle the table only counts in the schema named like the user, ignoring
          // case, or in any schema when the user is empty. Other databases accept the first match.
          if ( jdbcConnectionData.getDatabase() == SupportedDatabase.DERBY || jdbcConnectionData.getDatabase() == SupportedDatabase.ORACLE ) {
            if ( schemaName.toLowerCase().equals(jdbcConnectionData.getUser().toLowerCase()) || jdbcConnectionData.getUser().length() == 0 ) {
              found = true;
              break;
            }
          } else {
            found = true;
            break;
          }
        }
      }
      rs.close();
      
      if ( found ) {
        // Databases exists "STATE_EXISTS_WITH_SCHEMA".
        return 1;
      }
      
      // Database exists "STATE_EXISTS_EMPTY".
      return 0;
      
    } catch( SQLException e ) {
      // SQLState 4060 is read as a missing database (-1), and S0001 or 18456 as a failed login.
      // Any other exception, including one without SQLState, becomes an IllegalStateException.
      if ( e.getSQLState() != null ) {
        if ( e.getSQLState().equals("4060") ) {
          // Database does not exist "STATE_NOT_EXISTS".
          return -1;
        } else if ( e.getSQLState().equals("S0001") || e.getSQLState().equals("18456") ) {
          throw new IllegalStateException("Login to database server was not successful! SQLState = " + e.getSQLState());
        }
      }
      throw new IllegalStateException("Unexpected SQL exception occured: " + e.getMessage() + " , SQLState = " + e.getSQLState());
    } finally {
      // Closes whatever connection is still referenced. Errors on close are ignored so they cannot
      // replace the result or exception.
      if ( connection!= null ) {
        try {
          connection.close();
        } catch (SQLException e) {}
      }
    }
  }
  
  /**
   * Connection settings read from a configuration map, plus the database type derived from the
   * URL. A field stays null when its key or a recognized prefix is missing.
   */
  protected static class JdbcConnectionData {
    
    private String url;
    private String user;
    private String password;
    private String driverClass;
    private SupportedDatabase database;
    
    public String getUrl() {
      return url;
    }
    
    public void setUrl(String url) {
      this.url = url;
    }
    
    public String getUser() {
      return user;
    }
    
    public void setUser(String user) {
      this.user = user;
    }
    
    public String getPassword() {
      return password;
    }
    
    public void setPassword(String password) {
      this.password = password;
    }

    public SupportedDatabase getDatabase() {
      return database;
    }

    public void setDatabase(SupportedDatabase database) {
      this.database = database;
    }

    public String getDriverClass() {
      return driverClass;
    }

    public void setDriverClass(String driverClass) {
      this.driverClass = driverClass;
    }
  }
  
}
