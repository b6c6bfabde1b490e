package com.midaza.rt.db;

import com.midaza.jdo.admin.SecurityDescription;
import com.midaza.jdo.safety.Backup;
import com.midaza.jdo.safety.ShadowFileFactory;
import com.midaza.product.Product;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.resource.Resource;
import com.midaza.rt.util.scope.DatabaseScope;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Base for local backends. It holds the optional database cache, the lazily created lock service
 * factory and the dependants notified on close. Unsupported operations throw through the factory's
 * binding support.
 */
public abstract class LocalDatabase implements DatabaseAdapter {
    //-------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------

    /** Database property {@value}: cache size. */
    public static final String KEY_DATABASE_CACHESIZE = "databaseCacheSize";
    /** Database property {@value}: cache debugging info. */
    public static final String KEY_DATABASE_CACHEINFO = "databaseCacheInfo";
    /** Database property {@value}: verbose cache debugging info. */
    public static final String KEY_DATABASE_CACHEVERBOSE = "databaseCacheVerbose";
    /** Database property {@value}: custom cache class. */
    public static final String KEY_CUSTOM_CACHE_CLASS = "customCacheClass";

    /** Database property {@value}: name of lock service factory package */
    public static final String LSF_PACKAGE_KEY = "lsfPackage";
    /** Name of the implementor of LockServiceFactory. */
    public static final String LSF_CLASS_NAME = "LockServiceFactoryImp";
    /** Standard (ODMG) implementation of the lock service factory. */
    public static final String LSF_DEFAULT_PACKAGE = "com.midaza.rt.concurrency.odmg";
    /** Delegating implementation of the lock service factory. */
    public static final String DELEGATING_LSF_PACKAGE =
                            "com.midaza.rt.concurrency.delegating";
    /** Database property {@value}: number of tries to lock an object */
    public static final String DEL_LSF_RETRY_KEY = "lockRetryCount";
    /** Database property {@value}: delay between retries */
    public static final String DEL_LSF_DELAY_KEY = "lockRetryDelay";

    /** Default number of tries */
    public static final String TRIES_DEFAULT = "1";
    /** Default length of delay */
    public static final String DELAY_DEFAULT = "300";

    private LocalPersManagerFactory pmFactory;
    private DatabaseCache databaseCache;

    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------

    /**
     * Constructs a LocalDatabase for a LocalPersManagerFactory.
     * @param pmFactory The LocalPersManagerFactory
     *        that <code>this</code> LocalDatabase belongs to.
     */
    public LocalDatabase(LocalPersManagerFactory pmFactory) {
        this.pmFactory = pmFactory;
    }

    /**
     * Gets the associated LocalPersManagerFactory.
     * @return the LocalPersManagerFactory supplied in the constructor.
     */
    public LocalPersManagerFactory getLocalPersManagerFactory() {
        return pmFactory;
    }

    /**
     * Get the EventSink for propagating notifications.
     * @return the EventSink obtained from the LocalPersManagerFactory
     *         supplied in the constructor.
     */
    protected final EventSink eventSink() {
        return pmFactory.getEventSink();
    }

    //-------------------------------------------------------------------------
    // database cache handling
    //-------------------------------------------------------------------------

    /**
     * Sets the database cache to use.
     * @param databaseCache the cache to use.
     */
    private void setDatabaseCache(DatabaseCache databaseCache) {
        this.databaseCache = databaseCache;
    }

    /**
     * Configures the database cache.
     * @param props properties to configure the object cache.
     * customCacheClass names the class (full package path, and name) of the custom cache class.
     */
    protected final void configureDBCache1(Properties props) {

        // Without properties the cache field stays as it was, null meaning disabled.
        if (props == null) {
            return;
        }

        // A custom cache class takes precedence. The size, verbose and info keys are then not read
        // here, but the whole property set is passed to configure().
        String cname = props.getProperty(KEY_CUSTOM_CACHE_CLASS);
        if (cname != null && cname.length() != 0) {
            try {
                // Any failure is wrapped as an internal error: a class that cannot be found, is
                // not a DatabaseCache, cannot be instantiated, or whose configure() throws.
                DatabaseCache cache = (DatabaseCache)Class.forName(cname).newInstance();
                cache.configure(props);
                setDatabaseCache(cache);
            } catch (Exception e) {
                throw pmFactory.bindingSupport().internal("error while attempting to initialize custom cache: ", e).Throw();
            }
            return;
        }

        // A missing size or a size of zero or less leaves the cache disabled. A non-numeric value
        // throws NumberFormatException, which is not caught here.
        int databaseCacheSize = Integer.parseInt(props.getProperty(KEY_DATABASE_CACHESIZE, "0"));
        if (databaseCacheSize <= 0) {
            return;
        }

        int cacheVerbose = Integer.parseInt(props.getProperty(KEY_DATABASE_CACHEVERBOSE, "0"));
        // Info defaults to -1 while verbose defaults to 0. Both are passed to DatabaseCacheImpl
        // unchanged.
        int cacheInfo = Integer.parseInt(props.getProperty(KEY_DATABASE_CACHEINFO, "-1"));

        DatabaseCache cache = new DatabaseCacheImpl(
                this, databaseCacheSize, cacheVerbose, cacheInfo);
        setDatabaseCache(cache);
    }

    /**
     * Returns the cache used for the get-by-id.
     *
     * @return the cache, or <code>null</code> if the cache is disabled.
     */
    protected final DatabaseCache getDatabaseCache() {
        return databaseCache;
    }

    //-------------------------------------------------------------------------
    // DatabaseAdapter Implementation
    //-------------------------------------------------------------------------

    public void open(
            String host, String dbName, int port, String backendProperties,
            String engineProperties, int openMode) {
    }

    public void close() {
        // dependants stays null until the first register(). Each dependant is notified, but the
        // set is not cleared.
        if (dependants != null) {
            // The cast is needed because dependants is a raw HashSet.
            for (BoundToDatabase boundToDatabase : (HashSet<BoundToDatabase>) dependants) {
                boundToDatabase.databaseClosed();
            }
        }
    }

    /**
     * Configure some database option.
     * <p>
     * <b>Real meaning of this operation is implementand dependent.</b>
     * @param opName the operation name. Refers to the command that needs to be
     *                  performed.
     * @param properties the properties. Note that properties value may be used
     *                  to pass in object references.
     * @return 0 in general
     */
    public int configure(String opName, Properties properties) {
        // The base class accepts no configure operation at all. Every name is rejected.
        throw pmFactory.bindingSupport()
                .poetException("'" + opName +
                        "' is not a valid configure operation name").Throw();
    }

    public void reconnect(String host, int port) {
        throw pmFactory.bindingSupport()
                .unsupported("reconnect").Throw();
    }

    public boolean isReconnectEnabled() {
        throw pmFactory.bindingSupport()
                .unsupported("reconnect").Throw(); // the unsupported exception doesn't return and a return is needed, just for the compiler
    }

    public void setReconnectServer(String reconnectServer) {
        throw pmFactory.bindingSupport()
                .unsupported("reconnect").Throw();
    }
    
    public String getReconnectServer() {
        throw pmFactory.bindingSupport().
                unsupported("reconnect").Throw(); // the unsupported exception doesn't return and a return is needed, just for the compiler
    }


    /**
     * Run an administration utility.
     * <p>
     * <b>Real meaning of this operation is implementand dependent.</b>
     * @param utilityName the utility name. Refers to the command that needs to
     *                  be performed.
     * @param properties the properties. Note that properties value may be used
     *                  to pass in object references.
     * @return 0 in general
     */
    public int admin(String utilityName, Properties properties) {
        // The base class accepts no administration utility. Every name is rejected.
        throw pmFactory.bindingSupport()
                .poetException("'" + utilityName +"' is not a valid administration utility name").Throw();
    }


    public abstract ClassManager getClassManager(String className);

    public abstract Context getConfiguration();

    protected volatile LockServiceFactory lsf;
    /**
     * Only set when the delegating package was chosen through lockRetryCount. Otherwise this is 0.
     */
    public int getLockRetryCount() {
        return retryCount;
    }

    private int retryCount;
    public int getLockRetryDelay() {
        return retryDelay;
    }

    private int retryDelay;

    protected String getLSFDefaultPackage() {
        return LSF_DEFAULT_PACKAGE;
    }

    /**
     * The value returned here is handed to the lock service factory's initialize().
     */
    protected DatabaseScope getDatabaseScope() {
        return null;
    }
    
    private void createLockServiceFactory() {
        // Backend properties are looked up by the protocol of this adapter's factory.
        String protocol = getAdapterFactory().getProtocol();
        Properties props = getLocalPersManagerFactory().getBackendProperties(protocol);
        createLockServiceFactory(props);
    }

    /** @return <code>true</code> if locking is enabled */    
    protected boolean isLockingEnabled() {
        return true;
    }   
    
    protected final void createLockServiceFactory(Properties props) {
        // Fast path without the lock. Nothing is created when a factory already exists, when the
        // product has locking transactions off, or when isLockingEnabled() is overridden to return
        // false. In that case createLockService returns null.
        if (lsf != null || !Product.get().lockingTransactions() || !isLockingEnabled()) {
            return;
        }
        synchronized (this) {
            // Checked again under the monitor because another thread may have created the factory
            // after the unsynchronized check. Without it a second factory would be created and
            // registered.
            if (lsf != null) {
                return;
            }
            String packageName = null;
            boolean paramsCorrupt = false;
            LockServiceFactory factory;
            try {
                if (props != null) {
                    packageName = props.getProperty(LSF_PACKAGE_KEY);
                    // Package choice, in priority order: an explicit lsfPackage; otherwise the
                    // delegating package when lockRetryCount is present; otherwise
                    // getLSFDefaultPackage(). Retry count and delay are parsed only on the
                    // delegating path, so they stay 0 when lsfPackage is given.
                    if (packageName == null) {
                        String count = props.getProperty(DEL_LSF_RETRY_KEY);
                        if (count != null){
                            packageName = DELEGATING_LSF_PACKAGE;
                            try {
                                // Out-of-range values fall back to the defaults. For example,
                                // lockRetryCount "0" gives 1, and lockRetryDelay "-5" or an absent
                                // delay gives 300. A non-numeric value throws
                                // NumberFormatException inside this try.
                                retryCount = Integer.parseInt(
                                    props.getProperty(DEL_LSF_RETRY_KEY, TRIES_DEFAULT));
                                retryDelay = Integer.parseInt(
                                    props.getProperty(DEL_LSF_DELAY_KEY, DELAY_DEFAULT));
                                if (retryCount < 1) {
                                    retryCount = Integer.parseInt(TRIES_DEFAULT);
                                }
                                if (retryDelay < 0) {
                                    retryDelay = Integer.parseInt(DELAY_DEFAULT);
                                }
                            } catch (Exception e) {
                                paramsCorrupt = true;
                                throw pmFactory.bindingSupport()
                                    .runtime("corrupt parameters for lock service factory in " + packageName).Throw();
                            }
                        } else {
                            packageName = getLSFDefaultPackage();
                        }
                    }
                } else {
                    packageName = getLSFDefaultPackage();
                }
                // The class name is the package plus LSF_CLASS_NAME. With the default package this
                // gives com.midaza.rt.concurrency.odmg.LockServiceFactoryImp. The class needs an
                // accessible no-argument constructor.
                factory = (LockServiceFactory)Class.forName(
                        packageName + "." + LSF_CLASS_NAME).newInstance();
            } catch (ClassNotFoundException cnfex) {
                throw pmFactory.bindingSupport()
                        .runtime("no lock service factory in " + packageName).Throw();
            } catch (Exception ex) {
                if (paramsCorrupt && ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                }
                throw pmFactory.bindingSupport().runtime("corrupt lock service factory in " + packageName).Throw();
            }
            // Runs under the monitor before lsf is assigned. The scope passed in is null unless
            // getDatabaseScope() is overridden.
            factory.initialize(getConfiguration(), getDatabaseScope(), getLocalPersManagerFactory());
            // Registered as a dependant so that close() calls databaseClosed() on the factory.
            register(factory);
            lsf = factory;
        }
    }

    protected LockService createLockService(LocalTransaction txn){
    	// The factory is created lazily on the first lock service request. If locking is disabled,
    	// no service is returned.
    	createLockServiceFactory();
    	if (lsf != null) {
    		return lsf.createLockService(txn);
    	}
    	return null; // no Lock Service
    }
    

    // ---------------------------------------------------------------------
    // Concurrency Info
    // ---------------------------------------------------------------------

    protected List activeTransactions_ = null;

    /*
     * Register the new active transaction.
     */
    protected final void registerTxn(LocalTransaction txn) {
        // A null list means transactions are not tracked, and this and unregisterTxn do nothing.
        // The list itself is the monitor, the same one SyncIterator locks.
        if (activeTransactions_ != null) {
            synchronized (activeTransactions_) {
                activeTransactions_.add(txn);
            }
        }
    }

    /*
     * Unregister the active transaction.
     */
    protected final void unregisterTxn(LocalTransaction txn) {
       if (activeTransactions_ != null) {
          synchronized (activeTransactions_) {
              activeTransactions_.remove(txn);
          }
       }
    }

    /*
     * Returns an iterator of active transactions, or <code>null</code> if
     * active transactions are not tracked.
     * @return iterator of active transactions or <code>null</code>.
     */
    public Iterator activeTransactions() {
        if (activeTransactions_ != null) {
            synchronized (activeTransactions_) {
                // The returned iterator locks the list on each call, not for the whole iteration.
                return new SyncIterator(activeTransactions_.iterator(), activeTransactions_);
            }
        }
        // Returns null, not an empty iterator, when tracking is off.
        return null;
    }

    //---------------------------------------------------------------------
    // Data Safety Services
    //---------------------------------------------------------------------

    /** The message for {@link #backup(com.midaza.jdo.safety.Backup)}. */
    private static final String BACKUP_NOT_SUPPORTED_MSG =
        "Safety-Services: Backup not supported for this backend";

    /** The message for {@link #enableShadowDatabase(com.midaza.jdo.safety.ShadowFileFactory,boolean)} */
    private static final String SHADOW_DB_NOT_SUPPORTED_MSG
        = "Safety-Services: Shadow database not supported for this backend";

    /**
     * Method not supported for this backend.
     * @param info The backup information.
     */
    public void backup(Backup info) {
        throw pmFactory.bindingSupport().notImplemented(BACKUP_NOT_SUPPORTED_MSG).Throw();
    }

    /**
     * Shadow database not supported for this backend.
     * @param shadowFileFactory the ShadowFileFactory to use
     * @param hardMode set to <code>true</code> if every database write should be flushed immediately
     */
    public void enableShadowDatabase(ShadowFileFactory shadowFileFactory, boolean hardMode) {
        throw pmFactory.bindingSupport().notImplemented(SHADOW_DB_NOT_SUPPORTED_MSG).Throw();
    }

    /**
     * Shadow database not supported for this backend.
     */
    public void disableShadowDatabase() {
        throw pmFactory.bindingSupport().notImplemented(SHADOW_DB_NOT_SUPPORTED_MSG).Throw();
    }

    /**
     * Shadow database not supported for this backend.
     */
    public boolean hasShadowDatabaseEnabled() {
        throw pmFactory.bindingSupport().notImplemented(SHADOW_DB_NOT_SUPPORTED_MSG).Throw();
    }

    //-------------------------------------------------------------------------
    // UTILITY: Database Dependency Management
    //-------------------------------------------------------------------------

    /**
     * A set of dependants - these are notified when the database is closed.
     */
    private HashSet dependants;

    /**
     * Register a BoundToDatabase with <code>this</code> database.
     * @param anAdapter The BoundToDatabase to register.
     * @see BoundToDatabase
     * @see #unregister(BoundToDatabase)
     */
    protected final void register(BoundToDatabase anAdapter) {
        // The set is created under this object's monitor, with a second null check, so that two
        // first registrations do not each create a set.
        if (dependants == null) {
            synchronized (this) {
                if (dependants == null) {
                    dependants = new HashSet();
                }
            }
        }
        dependants.add(anAdapter);
    }

    /**
     * Unregister a previously registered BoundToDatabase.
     * @param anAdapter The BoundToDatabase to unregister.
     * @see #register(BoundToDatabase)
     * @see BoundToDatabase
     */
    protected final void unregister(BoundToDatabase anAdapter) {
        // Unregistering before any registration does nothing.
        if (dependants == null) {
            return;
        }
        dependants.remove(anAdapter);
    }

    //---------------------------------------------------------------------
    // Secure Communication
    //---------------------------------------------------------------------

    /**
     * Start secure communication with the database. To start a secure session,
     * we have to pass the client and server identification information.
     *
     * @param security the security information: client and server
     */
    public void startSecureCommunication(SecurityDescription security) {
       throw pmFactory.bindingSupport().poetException("Secure Communication is not supported").Throw();
    }

    /**
     * End secure communication with the database.
     */
    public void endSecureCommunication() {
       throw pmFactory.bindingSupport().poetException("Secure Communication is not supported").Throw();
    }
    
    public String toString() {
        // The connection URL comes from the owning factory, so two databases of one factory print
        // the same.
        return "database " + pmFactory.getConnectionURL();
    }

    //-------------------------------------------------------------------------
    // Events
    //-------------------------------------------------------------------------

    /**
     * <p>Return the appropriate resource whose task is to control the dispatching
     * of operation annotation events.
     * Users who calls beginDispatching() on that resource will then
     * receive an emulated event for each operation that is triggered in the first JVM. </p>
     * @param anAdapter The adaptable instance that received the first annotation invocation
     * @return The resource to control the dispatching of operation annotation events
     */
    protected Resource enableOperationEvent(Object anAdapter) {
        throw pmFactory.bindingSupport().unsupported("operation event").Throw();
    }

    /**
     * <p>Return the appropriate resource whose task is to control the dispatching
     * of concurrency annotation events.
     * Users who calls beginDispatching() on that resource will then
     * receive an emulated event for each concurrency operation that is triggered in
     * the first JVM.</p>
     * @param anAdapter The adaptable instance that received the first annotation invocation
     * @return The resource to control the dispatching of operation annotation events
     */
    protected Resource enableConcurrencyEvent(Object anAdapter) {
        throw pmFactory.bindingSupport().unsupported("concurr. event").Throw();
    }

    /**
     * <p>Return the appropriate resource whose task is to control the dispatching
     * of progression annotation events.
     * Users who calls beginDispatching() on that resource will then
     * receive an emulated event for each progression invocation that
     * is triggered in the first JVM.</p>
     * @return The resource to control the dispatching of operation annotation events
     */
    public Resource enableProgressEvent(Object handback)
    {
        throw pmFactory.bindingSupport().unsupported("progress event").Throw();
    }

    /**
     * <p>Test the presence of operation events</p>
     * @return true if there exists at least one operation event
     */
    public boolean hasOperationEvents()
    {
        return false;
    }

    //-------------------------------------------------------------------------
    // SYNC ITERATOR
    //-------------------------------------------------------------------------
    /**
     * Internal iterator for synchronizing activeTransactions() results.
     */
    final static class SyncIterator implements Iterator {
        private Object lock;
        private Iterator delegate;

        SyncIterator(Iterator itr, Object lock) {
            this.lock = lock;
            this.delegate = itr;
        }

        public boolean hasNext() {
            synchronized (lock) {
                return delegate.hasNext();
            }
        }

        public Object next() {
            synchronized (lock) {
                return delegate.next();
            }
        }

        public void remove() {
            synchronized (lock) {
                // This removes the element from the underlying list, not only from the iteration.
                delegate.remove();
            }
        }
    }
}
