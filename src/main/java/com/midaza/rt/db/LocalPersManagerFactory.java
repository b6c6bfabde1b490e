/*
 * Implements a JDO persistence manager factory that holds connection settings, pools one open
 * database adapter per connection URL and hands out persistence managers over those adapters.
 * Settings guarded by frozen() become read-only once the first persistence manager has been
 * obtained. The private getPersistenceManager(URL) reuses or opens a pooled database and counts
 * users in a DbPoolEntry. deregister lowers that count and closes the database at zero unless
 * explicitClose is set. close() closes every tracked manager and then force-closes every pooled
 * database. The pool, the weak set of managers and the lazy adapter factory are all guarded by
 * syncObject, and open, close and create steps are reported to the current EventSink.
 */
package com.midaza.rt.db;

import com.midaza.jdo.PersistenceManagers;
import com.midaza.jdo.admin.SecurityDescription;
import com.midaza.product.Product;
import com.midaza.rt.classhelper.ClassHelperAdapter;
import com.midaza.rt.db.weak.WeakReferences;
import com.midaza.rt.db.weak.WeakSet;
import com.midaza.rt.db.weak.strong.AdapterImpl;
import com.midaza.rt.net.URL;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.resource.Resource;
import com.bralevo.core.common.ExceptionWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.spi.JDOPermission;

/**
 * LocalPersistenceManagerFactory is used to obtain a specialized version of
 * a PersistenceManager.  This will connect a user to a specific database that
 * exists as a member of a particular database URL.
 */
public class LocalPersManagerFactory
        implements PersistenceManagerFactory {

    private static final boolean debug = false;

    /**
     * Passed to DatabaseAdapter.open when a new adapter is opened for a URL. The value depends on
     * readOnly at that moment.
     */
    public static final int OPEN_READ_ONLY = 1;
    public static final int OPEN_READ_WRITE = 2;

    /**
     * Open databases keyed by their connection URL.
     */
    private HashMap pool = new HashMap();

    /**
     * Defaults to zero. It can only be changed through setDatabaseTimeout while the pool holds no
     * entries.
     */
    private long databaseTimeout = 0;
    /**
     * When set, loadUserClass and loadUserResource use only this loader, with no fallback to the
     * context loader or this class.
     */
    private ClassLoader metaClassLoader;
    /**
     * Created on the first call to getLazyUserOptionsRetriever and returned on every later call.
     */
    private UserOptionsRetriever lazyUserOptionsRetriever;

    /**
     * These two flags have setters that skip frozen(), so they can still change after persistence
     * managers exist.
     */
    private boolean includeOdmgBuiltInTypes = false;
    private boolean nestedTransactionsEnabled = false;

    /**
     * Only stored and returned here. Its setter does not call frozen().
     */
    private String connectionId = null;
    /**
     * Set by enableProgressEvent only when the factory itself is the attachment and no database is
     * pooled for url. disableProgressEvent clears it.
     */
    private Resource adminProgressResource;

    /**
     * Set by freeze() after a persistence manager is handed out and never reset. From then on
     * every setter that calls frozen() throws a retryable runtime exception.
     */
    boolean isFrozen = false;

    /*** Parameters ***/

    /**
     * Holds connection URL.
     */
    private URL url;

    /**
     * When both are non-null, getPersistenceManager() builds the pool key from url plus these
     * credentials. If either is null, url is used as it stands.
     */
    private String userName;        // javax.jdo.option.ConnectionUserName
    private String passWord;        // javax.jdo.option.ConnectionPassword

    /**
     * Holds a store specific to the type of database.
     */
    private Object connectionFactory;

    /**
     * name of the connection factory to get connectionFactory from
     */
    private String connectionFactoryName;

    /**
     * Holds the secondary datastore specific to the type of database.
     */
    private Object connectionFactory2;

    /**
     * name of the connection factory to get connectionFactory2 from
     */
    private String connectionFactory2Name;

    private String driverName;
    /**
     * Defaults to true, like ignoreCache below. The properties factory overrides either only when
     * its property reads "true" or "false".
     */
    private boolean multithreaded = true;        // javax.jdo.option.Multithreaded
    private boolean optimistic;        // javax.jdo.option.Optimistic
    private boolean retainValues;        // javax.jdo.option.RetainValues
    private boolean restoreValues;        // javax.jdo.option.RestoreValues
    private boolean nonTransactionalWrite;        // javax.jdo.option.NonTransactionalWrite
    private boolean ignoreCache = true;        // javax.jdo.option.IgnoreCache
    /**
     * When true, the reference count of a pooled database reaching zero leaves it open. Only
     * close() or close(DatabaseAdapter) then shut it.
     */
    private boolean explicitClose = false; // explicitClose
    /**
     * Not guarded by frozen(). A change affects only databases opened afterwards, because pooled
     * adapters keep the flag they were opened with.
     */
    private boolean readOnly;        // open function for server connection

    private String genericObjectFactory;

    /**
     * Holds transaction and backend properties, the language and the backend configuration
     * contexts. The configuration methods near the end delegate here.
     */
    private LocalConfiguration config = new LocalConfiguration();

    /**
     * Starts as a NullEventSink instance. setEventSink replaces it and pushes the new sink to
     * every tracked persistence manager.
     */
    private EventSink eventSink = new NullEventSink();

    /**
     * Recoding description of the database
     */
    private SecurityDescription recodingDescription = null;

    /**
     * Encryption description of the database
     */
    private SecurityDescription encryptionDescription = null;

    /**
     * Communication description of the database
     */
    private SecurityDescription communicationDescription = null;

    /**
     * Set in the constructor, which throws when it is null. The class-loading methods therefore
     * use it without a null check.
     */
    private ClassHelperAdapter classHelper = null;

    /**
     * Set of PMs created from this factory.
     */
    private WeakSet myPmSet;

    /**
     * Exception handling support.
     */
    private BindingSupport bindingSupport;

    /**
     * Shared by all instances. Every constructor overwrites it, so the static castException and
     * userException use the binding support of the most recently constructed factory.
     */
    private static BindingSupport staticBindingSupport = BindingSupport
            .getBindingSupport();

    /**
     * Guards pool, myPmSet and lazy creation of the adapter factory. getSyncObject exposes it, so
     * outside code can join the same lock.
     */
    private final Object syncObject = new Object();

    public LocalPersManagerFactory() {
        bindingSupport = BindingSupport.getBindingSupport();
        // Runs while isFrozen is still false, so the frozen() check inside the setter cannot throw
        // here.
        setRestoreValues(false);
        // The weak-set implementation is chosen by whether the binding support reports ODMG mode.
        if (bindingSupport.isOdmg()) {
            myPmSet = WeakReferences.createWeakSet();
        } else {
            myPmSet = new AdapterImpl().createWeakSet();
        }
        // Overwrites the static copy, which affects static helpers for all factories.
        staticBindingSupport = bindingSupport;
        classHelper = ClassHelperAdapter.getClassHelper();
        if (classHelper == null) {
            bindingSupport.runtime(
                    "Incomplete FastObjects jar file: No ClassHelperImpl class found.")
                    .Throw();
        }
    }

    /**
     * Creates persistence manager. If there is no DatabaseAdapter for corresponding url then it will be created.
     */
    public PersistenceManager getPersistenceManager() {
        // Credentials go into the pool key. For example, host h, path p, port 6000 with user u
        // builds a new URL from those parts and u's password, and that URL is the key looked up in
        // pool.
        PersistenceManager pm;
        if (userName == null || passWord == null) {
            pm = getPersistenceManager(this.url);
        } else {
            pm = getPersistenceManager(
                    new URL(url.getProtocol(), url.getHost(), url.getPath(),
                            userName, passWord, url.getPort()));
        }

        // Connection settings are read-only from now on.
        freeze();
        return pm;
    }

    /**
     * Create PersistenceManager for given user and password
     * @param userName user name
     * @param password user password
     */
    public PersistenceManager getPersistenceManager(String userName,
                                                    String password) {
        // Always uses the given credentials instead of the fields. url must have been set, or
        // url.getProtocol() throws NullPointerException.
        PersistenceManager pm = getPersistenceManager(
                new URL(url.getProtocol(), url.getHost(), url.getPath(),
                        userName, password, url.getPort()));
        // Connection settings are read-only from now on.
        freeze();
        return pm;
    }

    public final void setConnectionUserName(String s) {
        // Throws once any persistence manager has been handed out.
        frozen();
        userName = s;
    }

    public final String getConnectionUserName() {
        return userName;
    }

    public final void setConnectionPassword(String s) {
        frozen();
        passWord = s;
    }

    public final void setConnectionURL(final String url) {
        frozen();

        try {
            // A parse failure becomes a retryable runtime exception whose message carries the
            // rejected text.
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw bindingSupport().canRetryRuntime("Wrong URL " + url, e)
                    .Throw();
        }
    }

    public final void setConnectionId(String connectionId) {
        this.connectionId = connectionId;

    }

    public final String getConnectionId() {
        return connectionId;
    }


    public final String getConnectionURL() {
        // Requires a prior setConnectionURL, otherwise this throws NullPointerException.
        return url.toString();
    }

    public final void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public final boolean isReadOnly() {
        return readOnly;
    }

    public final URL getURL() {
        return url;
    }


    public final void setConnectionDriverName(String s) {
        frozen();
        driverName = s;
    }

    public final String getConnectionDriverName() {
        return driverName;
    }

    public final void setConnectionFactoryName(String s) {
        frozen();
        connectionFactoryName = s;
    }

    public final String getConnectionFactoryName() {
        return connectionFactoryName;
    }

    public final void setConnectionFactory(Object s) {
        frozen();
        connectionFactory = s;
    }

    public final Object getConnectionFactory() {
        return connectionFactory;
    }

    public final void setConnectionFactory2Name(String s) {
        frozen();
        connectionFactory2Name = s;
    }

    public final String getConnectionFactory2Name() {
        return connectionFactory2Name;
    }

    public final void setConnectionFactory2(Object s) {
        frozen();
        connectionFactory2 = s;
    }

    public final Object getConnectionFactory2() {
        return connectionFactory2;
    }

    public final void setMultithreaded(boolean multithreaded) {
        frozen();
        this.multithreaded = multithreaded;
    }

    public final boolean getMultithreaded() {
        return multithreaded;
    }

    public final void setOptimistic(boolean optimistic) {
        frozen();
        this.optimistic = optimistic;
    }

    public final boolean getOptimistic() {
        return optimistic;
    }

    public final void setRetainValues(boolean retainValues) {
        frozen();
        this.retainValues = retainValues;
    }

    public final boolean getRetainValues() {
        return retainValues;
    }

    public final void setRestoreValues(boolean restoreValues) {
        frozen();
        this.restoreValues = restoreValues;
    }

    public final boolean getRestoreValues() {
        return restoreValues;
    }

    /**
     * Only false is accepted and nothing is stored. true throws an unsupported exception, so the
     * getter below always answers false.
     */
    public final void setNontransactionalRead(boolean nontransactionalRead) {
        if (nontransactionalRead) {
            throw bindingSupport().unsupported("setNontransactionalRead(true)")
                    .Throw();
        }
    }

    public final boolean getNontransactionalRead() {
        return false;
    }

    public final void setNontransactionalWrite(boolean nontransactionalWrite) {
        frozen();
        this.nonTransactionalWrite = nontransactionalWrite;
    }

    public final boolean getNontransactionalWrite() {
        return nonTransactionalWrite;
    }

    public final void setIgnoreCache(boolean ignoreCache) {
        frozen();
        this.ignoreCache = ignoreCache;
    }

    public final boolean getIgnoreCache() {
        return ignoreCache;
    }

    public final void setGenericObjectFactory(String genericObjectFactory) {
        frozen();
        this.genericObjectFactory = genericObjectFactory;
    }

    public final String getGenericObjectFactory() {
        return genericObjectFactory;
    }

    /**
     * Builds a new Properties on each call, with a fixed vendor name and the version string read
     * from _pt_VersionInfo.
     */
    public final Properties getProperties() {
        String verStr = "unknown";
        verStr = (new _pt_VersionInfo()).getVersionNumberAsString();

        Properties p = new Properties();
        p.put("VendorName", "FastObjects by Poet");
        p.put("VersionNumber", verStr);

        return p;
    }

    /**
     * Returns a new list on each call. The Optimistic option is listed only when
     * Product.get().optimisticLocking() reports support.
     */
    public final Collection supportedOptions() {
        ArrayList l = new ArrayList();
        l.add("javax.jdo.option.TransientTransactional");
        l.add("javax.jdo.option.NontransactionalWrite");
        l.add("javax.jdo.option.RetainValues");
        l.add("javax.jdo.option.RestoreValues");
        l.add("javax.jdo.option.DatastoreIdentity");
        l.add("javax.jdo.option.ArrayList");
        l.add("javax.jdo.option.LinkedList");
        l.add("javax.jdo.option.Vector");
        l.add("javax.jdo.option.HashSet");
        l.add("javax.jdo.option.TreeSet");
        l.add("javax.jdo.option.List");
        l.add("javax.jdo.option.Array");
        l.add("javax.jdo.option.NullCollection");
        l.add("javax.jdo.query.JDOQL");
        l.add("org.odmg.OQL");
        l.add("javax.jdo.option.Map");
        l.add("javax.jdo.option.HashMap");
        l.add("javax.jdo.option.TreeMap");
        l.add("javax.jdo.option.Hashtable");
        if (Product.get().optimisticLocking()) {
            l.add("javax.jdo.option.Optimistic");
        }
        return l;
    }

    /**
     * Maps "true" and "false", compared case-insensitively, to 1 and 0. Null or any other text
     * gives -1, which callers treat as "leave the default". For example, "TRUE" gives 1 and "yes"
     * gives -1.
     */
    private static int triple(String value) {
        if (value != null) {
            if (value.equalsIgnoreCase("true")) {
                return 1;
            }
            if (value.equalsIgnoreCase("false")) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Every setter runs on a fresh, unfrozen factory, so frozen() never throws here. A
     * NonTransactionalRead value of "true" still makes setNontransactionalRead throw.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory(
            Properties props) {
        String s;
        int i;
        LocalPersManagerFactory pmf = new LocalPersManagerFactory();
        if ((s = props.getProperty("javax.jdo.option.ConnectionURL")) != null) {
            pmf.setConnectionURL(s);
        }
        if ((s = props.getProperty("javax.jdo.option.ConnectionUserName")) != null) {
            pmf.setConnectionUserName(s);
        }
        if ((s = props.getProperty("javax.jdo.option.ConnectionPassword")) != null) {
            pmf.setConnectionPassword(s);
        }
        if ((s = props.getProperty("javax.jdo.option.ConnectionDriverName")) != null) {
            pmf.setConnectionDriverName(s);
        }
        if ((i = triple(
                props.getProperty("javax.jdo.option.Multithreaded"))) != -1) {
            pmf.setMultithreaded(i != 0);
        }
        if ((i = triple(props.getProperty("javax.jdo.option.Optimistic"))) != -1) {
            pmf.setOptimistic(i != 0);
        }
        if ((i = triple(
                props.getProperty("javax.jdo.option.RetainValues"))) != -1) {
            pmf.setRetainValues(i != 0);
        }
        if ((i = triple(
                props.getProperty("javax.jdo.option.RestoreValues"))) != -1) {
            pmf.setRestoreValues(i != 0);
        }
        if ((i = triple(props.getProperty(
                "javax.jdo.option.NonTransactionalRead"))) != -1) {
            pmf.setNontransactionalRead(i != 0);
        }
        if ((i = triple(props.getProperty(
                "javax.jdo.option.NonTransactionalWrite"))) != -1) {
            pmf.setNontransactionalWrite(i != 0);
        }
        if ((i = triple(
                props.getProperty("javax.jdo.option.IgnoreCache"))) != -1) {
            pmf.setIgnoreCache(i != 0);
        }
        if ((i = triple(props.getProperty("explicitClose"))) != -1) {
            pmf.setExplicitClose(i != 0);
        }
        if ((s = props.getProperty("GenericObjectFactory")) != null) {
            pmf.setGenericObjectFactory(s);
        }

        Properties backProps = new Properties();
        Properties transProps = new Properties();
        // Keys are cast to String, so a non-String key put into the Properties throws
        // ClassCastException. Prefixed keys are stored without their prefix; for example, a
        // backend-prefixed key ending in pageSize is stored as pageSize.
        for (Enumeration en = props.keys(); en.hasMoreElements(); ) {
            String key = (String) en.nextElement();
            if (key.startsWith("fastobjects.backend.")) {
                String newKey = key.substring("fastobjects.backend.".length());
                backProps.put(newKey, props.get(key));
            } else if (key.startsWith("fastobjects.transaction.")) {
                String newKey = key
                        .substring("fastobjects.transaction.".length());
                transProps.put(newKey, props.get(key));
            }
        }
        // A group is handed to config only when it has entries. The backend group is stored under
        // the fixed backend name.
        if (backProps.size() > 0) {
            pmf.setBackendProperties("fastobjects", backProps);
        }
        if (transProps.size() > 0) {
            pmf.setTransactionProperties(transProps);
        }
        return pmf;
    }

    ///////////////////////////////////////////////////////////////////////////
    // end JDO methods
    ///////////////////////////////////////////////////////////////////////////

    public AdapterFactory getAdapterFactory() {
        // The factory is chosen by URL protocol on the first call and kept for the life of this
        // object. A later setConnectionURL with another protocol still uses the first factory.
        if (url == null) {
            throw bindingSupport().runtime(
                    "Operation requires database URL.").Throw();
        }

        // Fast path without the lock. The field is volatile, so an instance published by another
        // thread is seen fully built.
        if (factory != null) {
            return factory;
        }

        synchronized (syncObject) {
            // Checked again under the lock so that two racing callers create only one factory.
            if (factory == null) {
                factory = AdapterFactory.make(url.getProtocol(), this);
            }
        }

        return factory;
    }

    private volatile AdapterFactory factory;

    /**
     * Creates DatabaseAdapter for this URL's protocol.
     */
    public final DatabaseAdapter makeDatabaseAdapter() {
        // Each call creates a new adapter. Only getPersistenceManager(URL) puts adapters into the
        // pool.
        return getAdapterFactory().makeDatabase(this);
    }

    /**
     * Returns JDO Persistence Manager for given url and user parameters
     */
    private PersistenceManager getPersistenceManager(URL url) {
        // Under syncObject, reuses the pooled database for the key or opens a new one. It then
        // creates the manager, gives it the current sink and tracks it. Events fire in the order
        // open, opened, create, created.
        PersistenceManagerAdapter pm;
        synchronized (syncObject) {
            DbPoolEntry poolEntry = (DbPoolEntry) pool.get(url);
            PersistenceManagerAdapter m = null;
            DatabaseAdapter db = null;

            // poolEntry.open() raises the reference count and returns the adapter. A nulled
            // adapter falls through, and the put below replaces that entry.
            if (poolEntry == null || (db = poolEntry.open()) == null) {
                db = makeDatabaseAdapter();
                int openFlag = (readOnly)
                        ? OPEN_READ_ONLY
                        : OPEN_READ_WRITE;

                getEventSink().fireOpen(this);
                // If open throws, nothing is put into the pool and no manager is created.
                db.open(url.getHost(), url.getPath(), openFlag,
                        url.getUserName(), url.getPassword(), url.getPort());
                // The new entry starts at one reference, which counts the manager created below.
                pool.put(url, new DbPoolEntry(db));
                getEventSink().fireOpened(this);
            }

            getEventSink().fireCreate(this);
            pm = createPersistenceManager(this, db);
            pm.setEventSink(getEventSink());
            // Tracking lets close, getOpenPersistenceManagers and setEventSink reach this manager.
            // deregister removes it again.
            myPmSet.add(pm);
            getEventSink().fireCreated(PersistenceManagers.cast(pm));
        }
        return pm;
    }

    /**
     * Creates PersistenceManager for given db.
     */
    protected PersistenceManagerAdapter createPersistenceManager(
            LocalPersManagerFactory pmf, DatabaseAdapter db) {
        return getAdapterFactory().makePersistenceManager(this, db);
    }


    /**
     * Lowers the reference count of the entry whose adapter is the same instance as the manager's
     * database, and drops the entry once it reports the database closed. For example, two managers
     * on one URL give refs 2. The first deregister leaves 1, and the second closes and removes the
     * entry, unless explicitClose keeps it at 0 for reuse.
     */
    final void deregister(PersistenceManager pm) {
        synchronized (syncObject) {
            myPmSet.remove(pm);

            // decrement the refs for DB
            LocalDatabase dbToClose = ((LocalPersistenceManager) pm)
                    .getDatabase();

            Iterator iterKeys = pool.keySet().iterator();
            while (iterKeys.hasNext()) {
                URL key = (URL) iterKeys.next();
                DbPoolEntry dbPoolEntry = (DbPoolEntry) pool.get(key);
                if (dbPoolEntry.db == dbToClose) {
                    if (dbPoolEntry.close()) {
                        pool.remove(key);
                    }
                    // Each adapter instance sits in at most one entry, so the search stops at the
                    // first match.
                    break;
                }
            }
        }
    }

    /**
     * Close database adapter.
     */
    final void close(DatabaseAdapter dbToClose) {
        // Closes the matching database whatever its reference count and removes its entry.
        // Managers still using it stay in myPmSet.
        synchronized (syncObject) {
            Iterator iterKeys = pool.keySet().iterator();
            while (iterKeys.hasNext()) {
                URL key = (URL) iterKeys.next();
                DbPoolEntry dbPoolEntry = (DbPoolEntry) pool.get(key);
                if (dbPoolEntry.db == dbToClose) {
                    System.out.println("---- closeInactiveDB() " + key);
                    dbPoolEntry.forcedClose();
                    pool.remove(key);
                    break;
                }
            }
        }
    }

    final void setDatabaseTimeout(long time) {
        // Entries kept at zero references under explicitClose still count as open here.
        if (getDatabaseCount() > 0) {
            throw bindingSupport().canRetryRuntime(
                    "Databases are already open").Throw();
        }
        databaseTimeout = time;
    }

    final long getDatabaseTimeout() {
        return databaseTimeout;
    }

    final int getDatabaseCount() {
        return pool.size();
    }

    ///////////////////////////////////////////////////////////////////////////
    // JDO methods
    ///////////////////////////////////////////////////////////////////////////

    public final void close() {
        // With a security manager installed, the caller needs the JDO permission to close a
        // factory.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) sm.checkPermission(JDOPermission.CLOSE_PERSISTENCE_MANAGER_FACTORY);

        synchronized (syncObject) {
            LocalPersistenceManager pm;
            // pick takes managers out of the weak set one at a time until it returns null.
            while ((pm = (LocalPersistenceManager) myPmSet.pick()) != null) {
                // Locks each manager's own sync object inside the factory lock, so the lock order
                // here is factory first, then manager.
                synchronized (pm.getSyncObject()) {
                    if (!pm.isClosed()) {
                        try {
                            pm.close();
                        } catch (RuntimeException e) {
                            // The failed manager is put back before rethrowing. The remaining
                            // managers and all databases stay in place, so close() can be retried.
                            myPmSet.add(pm);
                            throw bindingSupport
                                    .canRetryRuntime(
                                            "Closing persistence manager failed",
                                            e).Throw();
                        }
                    }
                }
            }

            // closing all the open (and previously closed) databases
            Iterator iter = pool.keySet().iterator();
            // Force-closes every entry, including those kept at zero references by explicitClose,
            // before the pool is cleared.
            while (iter.hasNext()) {
                DbPoolEntry dbPoolEntry = (DbPoolEntry) pool.get(iter.next());
                dbPoolEntry.forcedClose();
            }
            pool.clear();
        }
    }

    /**
     * Drains the weak set and puts back only managers that are still open. Closed ones are dropped
     * from tracking for good. The returned set is a snapshot.
     */
    public final HashSet getOpenPersistenceManagers() {
        HashSet ret = new HashSet();
        synchronized (syncObject) {
            LocalPersistenceManager pm;
            while ((pm = (LocalPersistenceManager) myPmSet.pick()) != null) {
                if (!pm.isClosed()) {
                    ret.add(pm);
                }
            }

            // Return to the pool.
            Iterator i = ret.iterator();
            while (i.hasNext()) {
                myPmSet.add(i.next());
            }
        }
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    // end JDO methods
    ///////////////////////////////////////////////////////////////////////////

    public Collection getOpenConnectionURLs() {
        ArrayList ret;
        synchronized (syncObject) {
            // A snapshot of the pool keys as strings, taken under the lock.
            ret = new ArrayList();
            for (Iterator iterator = pool.keySet().iterator(); iterator
                    .hasNext(); ) {
                URL url = (URL) iterator.next();
                ret.add(url.toString());
            }
        }
        return ret;
    }

    private void freeze() {
        isFrozen = true;
    }

    private void frozen() {
        if (isFrozen) {
            throw bindingSupport()
                    .canRetryRuntime("this is read-only after getPersistenceManager")
                    .Throw();
        }
    }

    /*** Poet specific methods ***/

    /**
     * Reconnect the connected database.
     */
    public final void reconnect(String newurl, int options) {
        // Looks up the entry under the current url, so a pool entry must exist for that key. The
        // adapter is asked to reconnect only while it is non-null.
        synchronized (syncObject) {
            DbPoolEntry dbPoolEntry = (DbPoolEntry) pool.get(url);
            if (dbPoolEntry.db != null) {
                dbPoolEntry.db.reconnect(newurl, options);
            }
        }
    }

    /**
     * Rewire the database connection url after a reconnect.
     */
    public final void rewireUrlAfterReconnect() {
        // Re-keys the pooled entry under a URL whose host is the configured reconnect server and
        // points url at it. getReconnectServer borrows a manager, which reacquires syncObject;
        // that works because Java monitors are reentrant for the same thread.
        synchronized (syncObject) {
            DbPoolEntry dbPoolEntry = (DbPoolEntry) pool.get(url);
            if (dbPoolEntry.db != null) {
                String dbname = url.getPath();
                String serverName = getReconnectServer();
                String protocol = url.getProtocol();
                String userName = url.getUserName();
                String password = url.getPassword();
                int port = url.getPort();
                if (port == 0)         // a zero port is passed on as unspecified
                {
                    port = -1;
                }
                // For example, port 0 becomes -1 in the new key, while 5000 is kept.
                URL newUrl = new URL(protocol, serverName, dbname, userName,
                        password, port);

                // The old key is removed first and url is replaced last, so later lookups by url
                // find the same entry under newUrl. This assignment bypasses frozen().
                pool.remove(url);
                pool.put(newUrl, dbPoolEntry);
                url = newUrl;
            }
        }
    }

    /**
     * Set the server to reconnect to if the server goes down during a
     * transaction.
     */
    public final void setReconnectServer(String serverName) {
        // Borrowing a manager through the pool makes sure the database is open. The finally block
        // closes it even if the setter throws.
        LocalPersistenceManager pm = (LocalPersistenceManager) getPersistenceManager(
                this.url);
        try {
            pm.getDatabase().setReconnectServer(serverName);
        } finally {
            pm.close();
        }
    }

    /**
     * Get the reconnect server setting.
     */
    public final String getReconnectServer() {
        // Same borrow-and-close pattern as setReconnectServer, and the value is read before the
        // finally block closes the manager.
        LocalPersistenceManager pm = (LocalPersistenceManager) getPersistenceManager(
                this.url);
        LocalDatabase db = null;
        try {
            db = pm.getDatabase();
            return db.getReconnectServer();
        } finally {
            pm.close();
        }
    }


    /**
     * Set the recoding description of the database to be opened.
     */
    public final void setRecodingDescription(final SecurityDescription rd) {
        // The three security setters skip frozen(), so they can still be changed after managers
        // exist.
        recodingDescription = rd;
    }

    /**
     * Set the encryption description of the database to be opened.
     */
    public final void setEncryptionDescription(final SecurityDescription ed) {
        encryptionDescription = ed;
    }

    /**
     * Set the communication description of the database to be opened.
     */
    public final void setCommunicationDescription(final SecurityDescription cd) {
        communicationDescription = cd;
    }

    /**
     * Get the recoding description of the database to be opened.
     *
     * @return the recoding description of the backend, or null is no such
     * recoding description exists.
     */
    public final SecurityDescription getRecodingDescription() {
        return recodingDescription;
    }

    /**
     * Get the encryption description of the database to be opened.
     *
     * @return the encryption description of the backend, or null is no such
     * encryption description exists.
     */
    public final SecurityDescription getEncryptionDescription() {
        return encryptionDescription;
    }

    /**
     * Get the communication description of the database to be opened.
     *
     * @return the communication description of the backend, or null is no such
     * communication description exists.
     */
    public final SecurityDescription getCommunicationDescription() {
        return communicationDescription;
    }

    public final DatabaseMonitorAdapter getDatabaseMonitor() {
        // Each call asks the adapter factory for a new monitor, so it needs a connection URL.
        return getAdapterFactory().makeDatabaseMonitor(this);
    }

    /**
     * Create new ServerAdministrationAdapter
     */
    public final ServerAdministrationAdapter makeServerAdministration() {
        return getAdapterFactory().makeServerAdministration(this);
    }

    public final void setClassLoader(ClassLoader cl) {
        metaClassLoader = cl;
    }

    public final ClassLoader getClassLoader() {
        return metaClassLoader;
    }

    /**
     * Load a user class with the meta class loader if one is set, otherwise
     * with the context class loader, falling back to Class.forName.
     */
    public final Class loadUserClass(String name)
            throws ClassNotFoundException {
        // With a meta loader set, a ClassNotFoundException from it propagates without any
        // fallback.
        if (metaClassLoader != null) {
            return classHelper.loadClass(name, metaClassLoader);
        }
        try {
            ClassLoader ctcl = classHelper.getContextClassLoader();
            return classHelper.loadClass(name, ctcl);
        } catch (ClassNotFoundException ce) {
            // if we don't have a context classloader then just load the class
            return Class.forName(name);
        }
    }

    /**
     * Open a user resource with the meta class loader if one is set, otherwise
     * with the context class loader, falling back to this class.
     * Returns null if the resource is not found.
     */
    public final InputStream loadUserResource(String name)
            throws IOException {
        // This local java.net.URL shadows the url field, which holds the connection URL.
        java.net.URL url = null;
        if (metaClassLoader != null) {
            url = metaClassLoader.getResource(name);
        } else {
            ClassLoader ctcl = classHelper.getContextClassLoader();
            if (ctcl != null) {
                url = ctcl.getResource(name);
            }
            if (url == null) {
                // The leading slash makes the name absolute from the root of this class's loader.
                url = getClass().getResource("/" + name);
            }
        }
        if (url != null) {
            // The caller owns the opened stream and must close it.
            return url.openStream();
        } else {
            return null;
        }
    }

    /**
     * Return a UserOptionRetriever for use in
     * dealing with a DatabaseMonitor. Only one of these
     * is created and it is reused.
     */
    public final UserOptionsRetriever getLazyUserOptionsRetriever() {
        // Created on first use without locking, with this factory and its binding support.
        if (lazyUserOptionsRetriever == null) {
            lazyUserOptionsRetriever = new JdoLazyUserOptionsRetriever(this,
                    bindingSupport);
        }
        return lazyUserOptionsRetriever;
    }

    /**
     * Get an object that can be called to create exceptions.
     */
    public final BindingSupport exception() {
        // Returns the same object as bindingSupport().
        return bindingSupport;
    }

    /**
     * Get an object that can be called to create exceptions.
     */
    public final BindingSupport bindingSupport() {
        return bindingSupport;
    }

    public final void setTransactionProperties(Properties p) {
        // Unlike the backend properties, transaction properties can change after managers exist.
        config.setTransactionProperties(p);
    }

    public final Properties getTransactionProperties() {
        return config.getTransactionProperties();
    }

    public final void setBackendProperties(String name, Properties p) {
        // Backend properties and the language are guarded by frozen().
        frozen();
        config.setBackendProperties(name, p);
    }

    public final Properties getBackendProperties(String name) {
        return config.getBackendProperties(name);
    }

    public final String getLanguage() {
        return config.getLanguage();
    }

    public final void setLanguage(String language) {
        frozen();
        config.setLanguage(language);
    }

    public final void setIncludeOdmgBuiltInTypes(
            boolean includeOdmgBuiltInTypes) {
        this.includeOdmgBuiltInTypes = includeOdmgBuiltInTypes;
    }

    public final boolean includeOdmgBuiltInTypes() {
        return includeOdmgBuiltInTypes;
    }

    final boolean isNestedTransactionsEnabled() {
        return nestedTransactionsEnabled;
    }

    public final void setNestedTransactionsEnabled(
            boolean nestedTransactionsEnabled) {
        this.nestedTransactionsEnabled = nestedTransactionsEnabled;
    }

    public final Context getConfiguration(String backendName) {
        return config.getBackendConfiguration(backendName);
    }

    public final void putToBackendConfiguration(String backend,
                                                String[] path, String name, String value) {
        try {
            config.putToBackendConfiguration(backend, path, name, value);
        } catch (ContextException e) {
            // A ContextException is rethrown as a runtime exception with the same message and the
            // original as cause.
            throw bindingSupport().runtime(e.getMessage(), e).Throw();
        }
    }

    public final String getFromBackendConfiguration(String backend,
                                                    String[] path, String name) {
        try {
            return config.getFromBackendConfiguration(backend, path, name);
        } catch (ContextException e) {
            throw bindingSupport().runtime(e.getMessage(), e).Throw();
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    public final EventSink getEventSink() {
        return eventSink;
    }

    public final EventSink setEventSink(EventSink eventSink) {
        // The field is swapped before the lock is taken. The previous sink is returned so the
        // caller can restore it.
        EventSink oldEventSink = this.eventSink;
        this.eventSink = eventSink;

        // Change event sinks for open persistence managers.
        synchronized (syncObject) {
            LocalPersistenceManager pm;
            HashSet pset = new HashSet();
            // Every tracked manager gets the new sink and is put back, closed ones included,
            // unlike getOpenPersistenceManagers.
            while ((pm = (LocalPersistenceManager) myPmSet.pick()) != null) {
                pset.add(pm);
                pm.setEventSink(this.eventSink);
            }

            // Return to the pool.
            Iterator i = pset.iterator();
            while (i.hasNext()) {
                myPmSet.add(i.next());
            }
        }
        return oldEventSink;
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns the LocalDatabase open for the connection URL.
     */
    private LocalDatabase getDB() {
        // This reads the pool under syncObject, the lock its writers hold.
        synchronized (syncObject) {
            // Looks up the entry under the current url. A missing entry, or one whose adapter was
            // nulled, raises the binding support's no-connection exception.
            DbPoolEntry dbPoolEntry = (DbPoolEntry) pool.get(url);
            if (dbPoolEntry == null || dbPoolEntry.db == null) {
                throw bindingSupport().noConnection().Throw();
            }
            return (LocalDatabase) dbPoolEntry.db;
        }
    }

    /**
     * These event methods lock this instance and then syncObject inside getDB, so the lock order
     * is factory monitor, then syncObject.
     */
    synchronized final Resource enableOperationEvent(Object attachment) {
        return getDB().enableOperationEvent(attachment);
    }

    synchronized final Resource enableConcurrencyEvent(Object attachment) {
        return getDB().enableConcurrencyEvent(attachment);
    }

    /**
     * Checks for a pooled database under syncObject and then releases it; getDB takes the lock
     * again in the else branch.
     */
    synchronized final Resource enableProgressEvent(Object attachment) {
        boolean noDb;
        synchronized (syncObject) {
            DbPoolEntry dbPoolEntry = (DbPoolEntry) pool.get(url);
            noDb = dbPoolEntry == null || (dbPoolEntry.db == null);
        }
        // Only an administration request by the factory itself, with no database pooled, uses a
        // new unpooled adapter. Its resource is kept in adminProgressResource. Other requests go
        // to the pooled database and are not stored.
        if (attachment == this && noDb) {
            // no open database: use a fresh adapter for administration progress
            adminProgressResource = (makeDatabaseAdapter())
                    .enableProgressEvent(attachment);
        } else {
            return getDB().enableProgressEvent(attachment);
        }
        return adminProgressResource;
    }

    synchronized final void disableProgressEvent(Object attachment) {
        // Only the factory's own attachment clears the stored resource. The adapter that produced
        // it is not called.
        if (attachment == this) {
            adminProgressResource = null;
        }
    }

    public final Resource getAdminProgressResource() {
        return adminProgressResource;
    }

    ///////////////////////////////////////////////////////////////////////////

    public final Object getSyncObject() {
        return syncObject;
    }

    /*
     *  on true closing the last persistence manager of a database does NOT
     *  close the attached database
     */
    public final void setExplicitClose(boolean explicitClose) {
        // Guarded by frozen() because pooled entries read explicitClose when their reference count
        // drops.
        frozen();
        this.explicitClose = explicitClose;
    }

    public final boolean getExplicitClose() {
        return explicitClose;
    }

    public void CleanUpConfig() {
    }

    ///////////////////////////////////////////////////////////////////////////

    // Helper class holds database and counts how many PM's for such database are open.
    // this.pool holds one DbPoolEntry object per open database.
    private class DbPoolEntry {
        /**
         * Counts managers using db. Under explicitClose it can fall to zero and rise again when
         * the entry is reused.
         */
        int refs;     // number of persistence managers using db
        DatabaseAdapter db;

        DbPoolEntry(DatabaseAdapter db) {
            this.db = db;
            refs = 1;
        }

        final DatabaseAdapter open() {
            // Increments even when db has been nulled. The caller then replaces the entry.
            refs++;
            return db;
        }

        // returns true if the database was closed.
        final boolean close() {
            // Only the decrement that reaches zero without explicitClose closes the database. For
            // example, refs 2 gives 1 and false, then 0 and true.
            refs--;
            if (refs == 0 && !explicitClose) {

                // A runtime exception from fireClose, db.close or fireClosed ends the try and
                // skips what follows. It is dropped, and db is still nulled.
                try {
                    getEventSink().fireClose(LocalPersManagerFactory.this);
                    db.close();
                    getEventSink().fireClosed(LocalPersManagerFactory.this);
                } catch (RuntimeException e) {
                    // ignore
                }
                db = null;
                return true;
            }
            return false;
        }

        // closes, regardless.
        final void forcedClose() {
            // Ignores refs and explicitClose. It reports and swallows runtime exceptions in the
            // same way as close().
            try {
                getEventSink().fireClose(LocalPersManagerFactory.this);
                db.close();
                getEventSink().fireClosed(LocalPersManagerFactory.this);
            } catch (RuntimeException e) {
                // ignore
            }
            db = null;
        }
    }


    // ///////////////////////////////////////////////////////////////////

    static public ExceptionWrapper castException(String message,
                                                 Object object) {
        // The caller throws the returned wrapper. object must be non-null; for example, message
        // "Value" with a String gives "Value (java.lang.String) not of expected type".
        return staticBindingSupport
                .runtime(message + " (" + object.getClass().getName()
                        + ") not of expected type");
    }

    static public ExceptionWrapper userException(String message) {
        // Uses the static binding support, which belongs to the last factory constructed.
        return staticBindingSupport.runtime(message);
    }
}
