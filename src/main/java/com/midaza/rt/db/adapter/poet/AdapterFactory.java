/*
 * Builds the POET-backed adapters the runtime asks for (database, transaction, extent, query,
 * blob, monitor, server administration, config and persistence manager). newInstance creates a
 * factory and makes sure one Library, shared by every instance, is loaded; getVersion reads it.
 * check turns the optional "poet" backend properties into a Context, from a configuration file
 * when one is named, and keeps it for getContext and getConfigurationFile. Each transaction,
 * extent, query and blob method first asks the POETDatabase for a ReconnectAdapter and lets it
 * build the adapter when present. The casts assume POETDatabase and LocalPersistenceManager
 * arguments.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.LibraryInfo;
import com.midaza.rt.db.ConfigAdapter;
import com.midaza.rt.db.DatabaseAdapter;
import com.midaza.rt.db.DatabaseMonitorAdapter;
import com.midaza.rt.db.ExtentAdapter;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.PersistenceManagerAdapter;
import com.midaza.rt.db.QueryAdapter;
import com.midaza.rt.db.ServerAdministrationAdapter;
import com.midaza.rt.db.TransactionAdapter;
import com.midaza.rt.library.Library;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.bralevo.spi.BlobAdapter;

import java.net.MalformedURLException;
import java.util.Properties;

import javax.jdo.PersistenceManagerFactory;

/**
 * POET backend implementation of {@link com.midaza.rt.db.AdapterFactory}.
 *
 */
public final class AdapterFactory
    extends com.midaza.rt.db.AdapterFactory
{
    /**
     * Shared monitor for all factory instances, guarding the one-time load of lib.
     */
    private static Object instanceCondition = new Object(); // lock object
    /**
     * Static, so all factories share one Library; it is set before newInstance returns any
     * instance, so getVersion finds it non-null.
     */
    private static Library lib;

    /**
     * Stays null until check runs, and stays null after it when the properties name no
     * configuration file.
     */
    private String configurationFile;
    /**
     * Null until check has run.
     */
    private Context context;

    /**
     * Private so newInstance is the only way to get an instance, which guarantees init has run.
     */
    private AdapterFactory()
    {
    }

    private void init()
    {
        // Test and assignment sit under the lock so that concurrent newInstance calls load the
        // Library once; later calls see lib set and do nothing.
        synchronized(instanceCondition) {
            if (lib == null) {
                lib = Library.get(new LibraryInfo());
                instanceCondition.notifyAll();
            }
        }
    }

    /**
     * Each call returns a new factory with its own context, while the Library stays shared.
     */
    public static final AdapterFactory newInstance()
    {
        AdapterFactory adapter = new AdapterFactory();
        adapter.init();
        return adapter;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.db.AdapterFactory#check(com.midaza.rt.db.LocalPersManagerFactory)
     */
    protected void check(LocalPersManagerFactory pmFactory)
    {
        // Null means no backend parameters were given at all, so a default Context is used.
        Properties props = pmFactory.getBackendProperties("poet");
        if (props == null) {    // no parameters?
            context = Context.create();
        }
        else {
            try {
                // For example, properties with configurationFile set to a file name lead to
                // Context.create on that name; without the key the default Context is created as
                // in the null case.
                configurationFile = props.getProperty("configurationFile", null);
                if (configurationFile == null) {    // no configuration file name supplied
                    context = Context.create();
                }
                else {
                    context = Context.create(configurationFile);
                }
            }
            catch (ContextException e) {
                // A bad configuration file is reported as a backend exception carrying the file
                // name and the cause's message.
                throw pmFactory.bindingSupport().poetException("error in configuration file '" + configurationFile + "': " + e.getMessage()).Throw();
            }
            catch (MalformedURLException e) {
                throw pmFactory.bindingSupport().poetException("error during creation a context with configuration file '" + configurationFile + "': " + e.getMessage()).Throw();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.db.AdapterFactory#makeDatabase(com.midaza.rt.db.LocalPersManagerFactory)
     */
    public DatabaseAdapter makeDatabase(LocalPersManagerFactory pmFactory)
    {
        return new POETDatabase(pmFactory);
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.db.AdapterFactory#makeTransaction(com.midaza.rt.db.DatabaseAdapter)
     */
    public TransactionAdapter makeTransaction(DatabaseAdapter db)
    {
        // When the database has a ReconnectAdapter, it builds the transaction; otherwise a plain
        // POETTransaction is bound to this database.
        ReconnectAdapter reconnectAdapter = ((POETDatabase) db).getReconnectAdapter();
        if (reconnectAdapter != null)
            return reconnectAdapter.makeTransaction(db);
        return new POETTransaction((POETDatabase) db);
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.db.AdapterFactory#makeTransaction(com.midaza.rt.db.DatabaseAdapter, com.midaza.rt.db.PersistenceManagerAdapter)
     */
    public TransactionAdapter makeTransaction(DatabaseAdapter db, PersistenceManagerAdapter pm)
    {
        // Same delegation as the single-argument form, with the persistence manager passed on to
        // either path.
        ReconnectAdapter reconnectAdapter = ((POETDatabase) db).getReconnectAdapter();
        if (reconnectAdapter != null)
            return reconnectAdapter.makeTransaction(db, pm);
        return new POETTransaction((POETDatabase) db, (LocalPersistenceManager) pm);
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.db.AdapterFactory#makeExtent(com.midaza.rt.db.PersistenceManagerAdapter, java.lang.String, boolean)
     */
    public ExtentAdapter makeExtent(PersistenceManagerAdapter pm, String s, boolean b)
    {
        // The database is reached through the persistence manager, which must be a
        // LocalPersistenceManager bound to a POETDatabase.
        ReconnectAdapter reconnectAdapter = ((POETDatabase) ((LocalPersistenceManager) pm).getDatabase()).getReconnectAdapter();
        if (reconnectAdapter != null)
            return reconnectAdapter.makeExtent(pm, s, b);
        return new POETExtent((LocalPersistenceManager) pm, s, b);
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.db.AdapterFactory#makeQuery(com.midaza.rt.db.PersistenceManagerAdapter)
     */
    public QueryAdapter makeQuery(PersistenceManagerAdapter pm)
    {
        // Same ReconnectAdapter delegation as makeExtent, applied to queries.
        ReconnectAdapter reconnectAdapter = ((POETDatabase) ((LocalPersistenceManager) pm).getDatabase()).getReconnectAdapter();
        if (reconnectAdapter != null)
            return reconnectAdapter.makeQuery((LocalPersistenceManager) pm);
        return new POETQuery((LocalPersistenceManager) pm);
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.db.AdapterFactory#makeBlob(com.midaza.rt.db.PersistenceManagerAdapter, short)
     */
    public BlobAdapter makeBlob(PersistenceManagerAdapter pm, short fieldType)
    {
        LocalPersistenceManager lpm = (LocalPersistenceManager) pm;
        // Same ReconnectAdapter lookup as for extents and queries; fieldType is passed unchanged
        // to either blob builder.
        ReconnectAdapter reconnectAdapter = ((POETDatabase) ((LocalPersistenceManager) pm).getDatabase()).getReconnectAdapter();
        if (reconnectAdapter != null)
            return reconnectAdapter.makeBlob(lpm, fieldType);
        
        return new POETBlob(lpm, fieldType);
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.db.AdapterFactory#makeDatabaseMonitor(com.midaza.rt.db.LocalPersManagerFactory)
     */
    public DatabaseMonitorAdapter makeDatabaseMonitor(LocalPersManagerFactory pmFactory)
    {
        return new POETDatabaseMonitor(pmFactory);
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.db.AdapterFactory#makeServerAdministration(com.midaza.rt.db.LocalPersManagerFactory)
     */
    public ServerAdministrationAdapter makeServerAdministration(LocalPersManagerFactory pmFactory)
    {
        return new POETServerAdministration(pmFactory);
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.db.AdapterFactory#makeConfig()
     */
    public ConfigAdapter makeConfig()
    {
        return new POETConfig();
    }

    public String getConfigurationFile()
    {
        return configurationFile;
    }

    public Context getContext()
    {
        return context;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.db.AdapterFactory#getVersion()
     */
    public String getVersion()
    {
        // lib is non-null here because init ran in newInstance.
        return lib.getVersionAsString();
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.db.AdapterFactory#makePersistenceManager(javax.jdo.PersistenceManagerFactory, com.midaza.rt.db.DatabaseAdapter)
     */
    public PersistenceManagerAdapter makePersistenceManager(PersistenceManagerFactory pmf, DatabaseAdapter db)
    {
        // pmf must be a LocalPersManagerFactory or the cast fails.
        return new LocalPersistenceManager((LocalPersManagerFactory) pmf, db);
    }
}
