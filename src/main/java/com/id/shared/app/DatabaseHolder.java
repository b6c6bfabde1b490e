package com.id.shared.app;

import com.id.shared.BStringList;
import com.id.shared.FileProperties;
import com.id.shared.Utils;
import com.id.shared.app.persist.ID_Object;
import com.midaza.jdo.PersistenceManagerFactories;
import com.midaza.jdo.PersistenceManagers;
import com.midaza.odmg.Configuration;
import com.midaza.odmg.Database;
import com.midaza.odmg.LoginInfo;
import com.midaza.odmg.NoSuchObjectException;
import com.midaza.odmg.NoUniqueTransactionException;
import com.midaza.odmg.ObjectId;
import com.midaza.odmg.ObjectManager;
import com.midaza.odmg.ObjectServices;
import com.midaza.odmg.POETDatabaseConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.apache.log4j.Logger;
import org.odmg.LockNotGrantedException;
import org.odmg.ODMGException;
import org.odmg.Transaction;
import org.odmg.TransactionInProgressException;
import org.odmg.TransactionNotInProgressException;

/**
 * This class manages access to an POET database.
 *
 * @see Database
 */
public class DatabaseHolder {

    public static final String THREAD = "Thread: ";
    private static final Logger LOGGER = Logger.getLogger(DatabaseHolder.class);
    /**
     * Maps a URL to the number of open calls not yet matched by close. DATABASES keeps the
     * Database for the same URL.
     */
    private static final Map<String, Integer> OPEN_COUNTS = new HashMap<String, Integer>();
    private static final Object MUTEX = new Object();
    private static final Map<String, Database> DATABASES = new HashMap<String, Database>();
    private static final String EXCEPTION = "Exception: ";
    private static DatabaseHolder sharedInstance = null;
    /**
     * Shared read-only wrappers, keyed by database object and created at most once per database.
     */
    private final Map<org.odmg.Database, ThreadSharedReadOnlyTransaction> threadSharedReadOnlyTransactions = new ConcurrentHashMap<>();
    private final Map<Database, ObjectServices> objectServicesCache = new ConcurrentHashMap<>();

    /**
     * Constructor
     */
    private DatabaseHolder() {
        // Without a configuration the constructor returns early, so no login callback or language
        // is set, yet the instance is still created and cached.
        final Configuration conf = Configuration.current();

        if (conf == null) {
            LOGGER.error("No valid FastObjects t7 configuration available!");
            return;
        }

        LOGGER.info(String.format("Initializing FastObjects t7 %s DatabaseHolder", conf.getVersion()));

        try {
            conf.setLoginCallback(() -> new LoginInfo("<DB_USER>", "<DB_PASSWORD>"));

            PersistenceManagerFactory pmf = PersistenceManagerFactories.getFactory();

            // The language is set both on the JDO factory and on the ODMG configuration.
            PersistenceManagerFactories.setLanguage(pmf, "de");

            conf.setLanguage("de");

            LOGGER.info("Database locale was set to \"" + PersistenceManagerFactories.getLanguage(pmf) + "\".");

        } catch (Exception e) {
            LOGGER.error("Runtime error", e);
        }
    }

    /**
     * Get Singleton instance of this DatabaseHolder.
     *
     * @return the Singleton instance of this DatabaseHolder
     */
    public static DatabaseHolder sharedInstance() {
        // MUTEX makes concurrent first callers receive the same instance.
        synchronized (MUTEX) {
            if (sharedInstance == null) {
                sharedInstance = new DatabaseHolder();
            }
            return sharedInstance;
        }
    }

    /**
     * @param db make shure that this database is only accessed and configured by one (the same!) thread of execution at a time
     * @return true, if the given database is in online backup mode, otherwise false
     */
    public static boolean isBackupModeActive(Database db) {
        // A null or closed database reports false without asking the engine.
        if (db == null || !db.isOpen()) return false;

        Properties configuration = new Properties();

        try {
            // If the query fails, the error is logged and the empty properties make the result
            // false.
            db.configure(POETDatabaseConstants.IS_EXTERNAL_BACKUP_RUNNING, configuration);
        } catch (ODMGException e) {
            LOGGER.error("Exception caught while checking online backup state of database '" + db + "'", e);
        }
        return configuration.containsKey(Boolean.toString(true));
    }

    public static boolean isWrappedReadOnlyTransaction(Transaction transaction) {
        return ThreadSharedReadOnlyTransaction.isWrappedReadOnlyTransaction(transaction);
    }

    public static Transaction getWrappingThreadSharedReadOnlyTransaction(final Transaction transaction) {
        return ThreadSharedReadOnlyTransaction.getWrappingThreadSharedReadOnlyTransaction(transaction);
    }

    /**
     * The current POET database.
     * <p>
     * Note: this method returns a reference to a database object even if
     * the database engine or the server is in backup mode
     * (see {@link #isBackupModeActive(Database)}). You must not create transactions
     * (even read only) while the database is in backup mode without any specific provisions.
     *
     * @return the current POET database (may be in backup mode).
     */
    public static Database getDatabase(String dbURL) {
        Database result = null;

        if (dbURL == null) return null;

        // if the databases are open access them with the URL
        final boolean anyOpen;
        synchronized (OPEN_COUNTS) {
            anyOpen = !OPEN_COUNTS.isEmpty();
            result = DATABASES.get(dbURL);
        }
        if (anyOpen) {

            return result;
        }
        // if they're not open search all known databases
        else {
            // The fallback scans every database the engine knows, compares URLs ignoring case and
            // returns the first match, or null if none matches.
            final Database[] dbs = Database.getDatabases();

            Database temp;
            String url;

            for (Database db : dbs) {
                temp = db;
                url = temp.getURL();

                if (dbURL.equalsIgnoreCase(url)) {
                    result = temp;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * @param db
     * @return true, if the given database has a transaction for this thread and it is open, otherwise false
     */
    public static boolean isEmbedded(Database db) {
        if (db == null) {
            return false;
        }

        com.midaza.odmg.Transaction transaction = null;

        try {
            // NoUniqueTransactionException means the thread is bound to several transactions. That
            // is logged and treated as not embedded.
            transaction = db.getTransaction();
        } catch (NoUniqueTransactionException e) {
            // Cannot log any further information on the database.
            LOGGER.debug("No unique transaction", e);
            errorLogTransactions(db);
            return false;
        }

        return transaction != null ? transaction.isOpen() : false;
    }

    /**
     * @param db
     */
    private static void errorLogTransactions(Database db) {
        LOGGER.error("Multiple transactions are running in this thread.");

        final com.midaza.odmg.Transaction[] transactions = db.getTransactions();

        if (transactions != null) {
            LOGGER.info("List of currently running transactions:");

            for (com.midaza.odmg.Transaction transaction : transactions) {
                if (transaction != null) {
                    LOGGER.info("Transaction '" + transaction.getName() + "' is bound to threads: " + Arrays.toString(transaction.getThreads()));
                }
            }
        }
    }

    /**
     * @param db
     * @return the poet ODMG Transaction in the database which is bound to another thread but is open, or null if there is none
     */
    static com.midaza.odmg.Transaction getOpenThreadExternalTransaction(Database db) {
        if (db == null) {
            return null;
        }

        final com.midaza.odmg.Transaction current = currentTransaction(db);

        // Only when this thread has no open transaction of its own is a transaction of another
        // thread looked for.
        if (current != null && current.isOpen()) {
            // returned transaction is bound to current thread
            return null;
        }

        final com.midaza.odmg.Transaction[] transactions = db.getTransactions();

        if (transactions == null || transactions.length < 1) {
            return null;
        }

        // The first open transaction in the engine's order is returned. Closed or null entries are
        // skipped.
        for (com.midaza.odmg.Transaction transaction : transactions) {
            if (transaction != null && transaction.isOpen()) {
                // bound to not current Thread but still open
                return transaction;
            }
        }

        return null;
    }

    /**
     * @param db
     * @return the poet ODMG Transaction in the singleton database
     * or null if there is no Database accessible or if there is no transaction in progress
     */
    public static com.midaza.odmg.Transaction currentTransaction(Database db) {
        if (db == null) {
            return null;
        }

        try {
            // A thread bound to several transactions gets null here, after the transactions are
            // listed in the log.
            return db.getTransaction();
        } catch (NoUniqueTransactionException e) {
            // Cannot log any further information on the database.
            LOGGER.debug("No unique transaction", e);
            errorLogTransactions(db);
            return null;
        }
    }

    public static com.midaza.odmg.Transaction currentTransaction(org.odmg.Database db) {
        if (db == null) {
            return null;
        }

        // Non-POET implementations of org.odmg.Database always yield null.
        if (!(db instanceof Database)) {
            return null;
        }

        // explicite cast to poet internal Database is necessary to prevent infinite recursion
        return currentTransaction((Database) db);
    }

    public static Transaction currentReadOnlyTransaction(final Database db) {
        // get internal poet transaction first
        final com.midaza.odmg.Transaction transaction = currentTransaction(db);

        if (transaction == null) {
            return null;
        }

        final Properties properties = transaction.getProperties();

        if (properties == null) {
            return null;
        }

        // The marker compared here is the "readOnly" property that getReadOnlyTxnProps sets to
        // "true", compared ignoring case.
        if (!"true".equalsIgnoreCase(properties.getProperty("readOnly"))) {
            return null;
        }

        // transaction is read only
        // if it is a wrapping transaction for ThreadSharedReadOnlyTransaction return that instead
        final Transaction rst = ThreadSharedReadOnlyTransaction.getWrappingThreadSharedReadOnlyTransaction(transaction);

        // A registered inner transaction is reported as its shared wrapper, so callers see the
        // begin/abort counting of the wrapper.
        return rst == null ? transaction : rst;
    }

    /**
     * @return the POET transaction in the singleton database or null if there is no Database accessible or if there is no transaction in progress
     */
    public static com.midaza.odmg.Transaction currentTransaction() {
        final Database[] dbs = Database.getDatabases();
        int openDbCount = 0;

        if (dbs != null) {
            for (Database db : dbs) {
                if (db != null && db.isOpen()) {
                    openDbCount++;
                    // With more than one open database the thread's transaction is ambiguous, so
                    // null is returned rather than picking one.
                    if (openDbCount > 1) {
                        // there are multiple open access databases, we cannot choose one
                        return null;
                    }
                }
            }
        }
        // Even with a single open database, null is returned unless the engine's current database
        // is that open one.
        if (Database.current() == null || !Database.current().isOpen()) {
            // default database (current) is not marked open
            return null;
        }

        // there is max 1 open access db
        return com.midaza.odmg.Transaction.current();
    }

    /**
     * Get current ObjectServices implementation
     *
     * @return the object services or null if there is no Database accessible
     * @deprecated use {@link #getObjectServices(Database)} instead
     */
    @Deprecated
    public static ObjectServices getObjectServices() {
        final ObjectServices os = ObjectServices.current();

        return os;
    }

    /**
     * Given a class does the method jdoGetManagedFieldCount exist?
     *
     * @param clazz, cannot be null
     * @return if the class was enhanced
     */
    public static boolean isEnhanced(Class clazz) {
        Objects.requireNonNull(clazz);
        boolean enhanced;

        try {
            // getDeclaredMethod looks only at the class itself, so a class that inherits the
            // method from an enhanced superclass reports false. The method is never null when
            // found.
            Method method = clazz.getDeclaredMethod("jdoGetManagedFieldCount");
            enhanced = method != null;
        } catch (NoSuchMethodException exNoMethod) {
            LOGGER.debug("No such method exception", exNoMethod);
            enhanced = false;
        } catch (SecurityException exSecurity) {
            LOGGER.debug("Security exception", exSecurity);
            enhanced = false;
        }
        return enhanced;
    }

    /**
     * Provides information on the current thread and
     * notes if this thread is registered
     * with one or more transactions of the given database at the time of invocation.
     */
    public static String getThreadInfo(Database db) {
        final Thread currentThread = Thread.currentThread();
        final StringBuilder sbResult = new StringBuilder(THREAD).append(currentThread.getName());

        // db must not be null, because it is dereferenced without a check.
        final com.midaza.odmg.Transaction[] transactions = db.getTransactions();

        if (Utils.isEmpty(transactions)) {
            return sbResult.toString();
        }

        for (com.midaza.odmg.Transaction currentTransaction : transactions) {
            final Thread[] threads = currentTransaction.getThreads();

            // One warning line is appended for each transaction that still lists the current
            // thread.
            for (Thread thread : threads) {
                if (thread == currentThread) {
                    sbResult.append("\nATTENTION: this thread is still registered with transaction ").append(currentTransaction.getId()).append(" [").append(currentTransaction).append("]");
                }
            }
        }
        return sbResult.toString();
    }

    /**
     * Gets a read only transaction for the given database that can safely be shared among more than one thread at a time.<p>
     * Each call of {@link Transaction#begin() begin()} or {@link Transaction#join() join()} must be paired with a call of
     * {@link Transaction#abort() abort()} or {@link Transaction#leave() leave()} by the same thread.
     * The internal transaction is only aborted when the last using thread leaves it.
     * <p>
     * This wrapper must only be used for read only transactions!
     *
     * @param db
     * @return a readonly transaction for the given parameters ready for begin() and join()
     */
    public Transaction getThreadSharedReadOnlyTransaction(final org.odmg.Database db) {
        return getThreadSharedReadOnlyTransactionImpl(db);
    }

    synchronized ThreadSharedReadOnlyTransaction getThreadSharedReadOnlyTransactionImpl(final org.odmg.Database db) {
        // One wrapper per database object for the holder's lifetime. If the constructor throws
        // (non-POET database, or an open transaction already bound to this thread), nothing is
        // cached and the exception reaches the caller.
        ThreadSharedReadOnlyTransaction rst = threadSharedReadOnlyTransactions.computeIfAbsent(db, database -> new ThreadSharedReadOnlyTransaction(database));

        return rst;
    }

    /**
     * Same as {@link #getThreadSharedReadOnlyTransaction(org.odmg.Database)}, only the database is based on the PersistenceManagerFactory.
     *
     * @param pmf
     * @return a readonly transaction for the given parameters ready for begin() and join()
     */
    public Transaction getThreadSharedReadOnlyTransaction(PersistenceManagerFactory pmf) {
        return getThreadSharedReadOnlyTransactionImpl(pmf);
    }

    synchronized ThreadSharedReadOnlyTransaction getThreadSharedReadOnlyTransactionImpl(PersistenceManagerFactory pmf) {
        // If the factory's database is not open, it is opened through this holder, which
        // increments its open count.
        final Database db = ThreadSharedReadOnlyTransaction.getDatabase(pmf);

        return getThreadSharedReadOnlyTransactionImpl(db);
    }

    /**
     * The same as openIdent(String, int) using the default mode.
     *
     * @param dbName the database name
     * @return the opened database
     * @throws RuntimeException if a problem occurs with the given parameters
     * @see #open(String, int)
     */
    public synchronized Database openIdent(String dbName) throws RuntimeException {
        // Uses the same default mode as open(String).
        return openIdent(dbName, 2);
    }

    /**
     * Open POET database.
     *
     * @param dbName the database name
     * @param mode   the database open mode
     * @return the database
     */
    public synchronized Database openIdent(String dbName, int mode) {
        final FileProperties cfg = FileProperties.current();
        // The property named dbName holds the database URL. A missing or empty value gives null
        // instead of an exception.
        final String dbIdent = cfg.getProperty(dbName, "");

        if (dbIdent == null || dbIdent.length() == 0) {
            return null;
        }

        return doOpen(dbIdent, mode);
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Open POET database.
     * Must call close() before ending program.
     *
     * @param url the database URL
     * @return the opened database
     * @see #close
     */
    public synchronized Database open(String url) {
        return open(url, 2);
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Open POET database.
     * Must call close() before ending program.
     *
     * @param url  the database URL
     * @param mode the database open mode
     * @return the db
     * @see #close
     */
    public synchronized Database open(String url, int mode) {
        return doOpen(url, mode);
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Open POET database.
     * Must call close() before ending program.
     *
     * @param url  the database URL
     * @param mode the database open mode, overridden by the property DatabaseMode if set
     * @return the db
     */
    private static Database doOpen(String url, int mode) {
        try {
            Database db = null;

            // The lookup, the open and both map updates form one step under this monitor, so two
            // callers opening the same URL share one Database and both get counted.
            synchronized (OPEN_COUNTS) {
                db = getDatabase(url);

                if (db == null) {
                    db = new Database();
                }

                if (!db.isOpen()) {
                    // The DatabaseMode property, when set, overrides the mode argument.
                    db.open(url, FileProperties.current().getIntProperty("DatabaseMode", mode));
                }

                // Counts are keyed by the URL the database reports, not by the url argument, so
                // later lookups must use that same form.
                Object val = OPEN_COUNTS.get(db.getURL());
                int count = val == null ? 0 : ((Integer) val);
                count++;
                Integer valAfter = count;

                OPEN_COUNTS.put(db.getURL(), valAfter);
                DATABASES.put(db.getURL(), db);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("DatabaseHolder.open() on:" + db.toString() + "; open connections: " + valAfter.toString());
                }
            }

            return db;
        } catch (ODMGException e) {
            LOGGER.error(String.format("ODMG exception on db %s", url), e);
            LOGGER.error(Messages.get(5));
            throw new RuntimeException(Messages.get(5, e), e);
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Close POET database.
     *
     * @param db the db
     * @see #open
     */
    public synchronized void close(Database db) {
        doClose(db);
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Close POET database.
     *
     * @param db the db
     * @see #open
     */
    private static void doClose(Database db) {
        if (db == null) {
            return;
        }

        try {
            synchronized (OPEN_COUNTS) {
                final Object val = OPEN_COUNTS.get(db.getURL());
                int count = (val == null) ? 0 : ((Integer) val);

                // With no recorded count (never opened here, or already balanced), the database is
                // closed directly if it is open and the counters are left as they are.
                if (count < 1) {
                    // Sicherheitsabfrage
                    if (db.isOpen()) {
                        db.close();
                    }
                    return;
                }
                count--;

                // Only the close matching the last open really closes the database. For example, open,
                // open, close leaves count 1 with the database open, and the next close takes it to 0
                // and closes it.
                if (count < 1) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("DatabaseHolder.close() on:%s", db.toString()));
                    }
                    db.close();
                } else if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("DatabaseHolder.close() on:%s; open connections: %d", db.toString(), count));
                }

                // The count is stored even when it reaches 0 and is never removed, so once any
                // database has been opened here OPEN_COUNTS never becomes empty again and getDatabase
                // keeps using only the DATABASES lookup.
                OPEN_COUNTS.put(db.getURL(), count);
                DATABASES.put(db.getURL(), db);
            }

        } catch (ODMGException e) {
            LOGGER.error("ODMG exception", e);
            LOGGER.error(Messages.get(6));
            throw new RuntimeException(Messages.get(6, e), e);
        }
    }

    /**
     * An database can be opened more than once.<br>
     * <br>
     * This method tests the number of some open databases with the same url.
     *
     * @param dbUrl
     * @return if for the database url there was a counter
     */
    public boolean isOpen(String dbUrl) {
        return getOpenCount(dbUrl) > 0;
    }

    public boolean isOpen(Database db) {
        return getOpenCount(db) > 0;
    }

    /**
     * An database can be opened more than once.<br>
     * <br>
     * This method tests the number of some open databases with the same url.
     *
     * @param dbUrl
     * @return the number of times the database was opened
     */
    public int getOpenCount(String dbUrl) {
        int ret = 0;
        Database db = getDatabase(dbUrl);
        ret = getOpenCount(db);
        return ret;
    }

    /**
     * An database can be opened more than once.<br>
     * <br>
     * This method tests the number of some open databases with the same url.
     *
     * @param db
     * @return the number of times the database was opened
     */
    public int getOpenCount(Database db) {
        int ret = 0;
        final Object val;
        synchronized (OPEN_COUNTS) {
            if (OPEN_COUNTS.isEmpty() || db == null) {
                return ret;
            }

            val = OPEN_COUNTS.get(db.getURL());
        }

        if (val == null) {
            return ret;
        }

        ret = ((Integer) val);

        // A positive count can coexist with a closed database. This is only logged, and the count
        // is returned unchanged.
        if (ret > 0 && (!db.isOpen()) && LOGGER.isDebugEnabled()) {
            LOGGER.debug("DatabaseHolder.getOpenCount on:" + db.toString() + "; open connectionsCount: " + ret + " but Database itselfe is not open!");
        }
        return ret;
    }

    /**
     * Retrieve the ODMG Database transaction.
     * If transaction is open retrieve the current.
     *
     * @param db the database
     * @return a poet Transaction wrapper, not open (must be opened by begin())
     */
    public com.midaza.odmg.Transaction getTransaction(Database db) {
        if (db == null) {
            return null;
        }

        // The thread's open transaction is returned as it is, with its own properties. Only when
        // there is none is a new one built with the common properties.
        final com.midaza.odmg.Transaction transCurrent = currentTransaction(db);

        if (transCurrent != null && transCurrent.isOpen()) {
            return transCurrent;
        }

        return getNewTransaction(db, getTransactionProperties());
    }

    /**
     * Retrieve the ODMG Database current transaction (if any) or create a new one.
     *
     * @param db  if null, null is returned
     * @param tp
     * @return a poet Transaction wrapper, not open (must be opened by begin()), or null if an open transaction exists
     */
    public com.midaza.odmg.Transaction getNewTransaction(Database db, Properties tp) {
        if (db == null) {
            return null;
        }

        if (tp == null) {
            tp = getTransactionProperties();
        }

        final com.midaza.odmg.Transaction transCurrent = currentTransaction(db);

        // Null here signals that this thread already has an open transaction in db, so callers
        // must not treat null as a missing database.
        if (transCurrent != null && transCurrent.isOpen()) {
            return null;
        }

        final ObjectManager objectManager = db.getObjectManager();

        // A transaction of this thread that exists but is closed is reused and its properties
        // replaced. Otherwise a new one is created, on the object manager when there is one.
        final com.midaza.odmg.Transaction transTmp = transCurrent != null ? transCurrent : objectManager != null ? new com.midaza.odmg.Transaction(objectManager) : new com.midaza.odmg.Transaction(db);
        transTmp.setProperties(tp);

        return transTmp;
    }

    /**
     * Add common properties to the given properties.
     *
     * @param transProperties may be null
     * @return combined properties
     */
    public Properties getTransactionProperties(Properties transProperties) {
        final Properties common = getTransactionProperties();

        if (transProperties == null) {
            return common;
        }

        // The common values overwrite equal keys in the caller's object, which is modified in
        // place and returned.
        transProperties.putAll(common);

        return transProperties;
    }

    /**
     * Get common transaction options properties.
     *
     * @return common properties
     */
    private static Properties getTransactionProperties() {
        Properties properties = new Properties();
        properties.put("readLockMode", "NONE");
        properties.put("deleteLockMode", "EXCLUSIVE");
        properties.put("readAfterTerminate", "true");
        properties.put("unlockWhenDropped", "true");
        return properties;
    }

    /**
     * Retrive ObjectServices for given Database.
     *
     * @param db the database
     * @return the object services
     */
    public ObjectServices getObjectServices(Database db) {
        // Object services are cached per Database for the holder's lifetime, and entries are never
        // removed.
        return objectServicesCache.computeIfAbsent(db, database -> ObjectServices.of(database));
    }

    public ObjectServices getObjectServicesForObject(Object p) {
        final Database db = getDatabaseForObject(p);

        if (db == null) {
            return null;
        }

        return getObjectServices(db);
    }

    /**
     * Retrive Database for given persistent object.
     * The persistent object must refer to a database opened in this process.
     *
     * @param p the object, must be persistent
     * @return its Database
     */
    public Database getDatabaseForObject(Object p) {
        // Objects without a persistence manager, such as transient ones, give null here. awake,
        // markModified, delete, resolve and drop then do nothing.
        final PersistenceManager pm = JDOHelper.getPersistenceManager(p);

        if (pm == null) {
            return null;
        }

        return Database._pt_get(pm.getPersistenceManagerFactory());
    }

    /**
     * Awake a persistent object.
     *
     * @param p the object to awake, cannot be null
     */
    public void awake(Object p) {
        final Database db = getDatabaseForObject(p);
        if (db != null) {
            getObjectServices(db).awake(p);
        }
    }

    /**
     * Mark modified a persistent object.
     *
     * @param p the object to mark, cannot be null
     */
    public void markModified(Object p) {
        final Database db = getDatabaseForObject(p);
        if (db != null) {
            getObjectServices(db).markModified(p);
        }
    }

    /**
     * Delete a persistent object.
     *
     * @param p the object to delete, cannot be null
     */
    public void delete(Object p) {
        final Database db = getDatabaseForObject(p);
        if (db != null) {
            getObjectServices(db).delete(p);
        }
    }

    /**
     * Retrieve persistent ObjectId for an object.
     *
     * @param p the object, may be null
     * @return the given ObjectId
     */
    public ObjectId getObjectId(Object p) {
        // The JDO id is converted into a POET ObjectId. A null object gives null.
        return p == null ? null : ObjectId._pt_fromId(JDOHelper.getObjectId(p));
    }

    /**
     * Gets the transaction an object is bound to.
     * The caller must ensure that transaction is in use (opend and joined)
     *
     * @param p
     * @return
     */
    public com.midaza.odmg.Transaction getTransaction(Object p) {
        final Database db = getDatabaseForObject(p);
        if (db != null) {
            return getObjectServices(db).getTransaction(p);
        }
        return null;
    }

    /**
     * Checks wether an object is persistent and still exists in its database and transaction.
     *
     * @param oid is the id to be checked, must not be null
     * @return true, if the object id class, database and object exist, otherwise false
     */
    public boolean isAlive(ObjectId oid) {
        // The id names no database, so the database is that of the current transaction, as in
        // retrieve(oid). Without one, the result is false.
        final com.midaza.odmg.Transaction tx = currentTransaction();
        Database db = tx == null ? null : tx.getDatabase();
        if (db != null) {
            return getObjectServices(db).isAlive(oid);
        }
        return false;
    }

    /**
     * Tests wether given object was deleted.
     *
     * @param idObj the object, may be null or may be deleted
     * @return if the given object was deleted
     */
    public boolean isDeleted(ID_Object idObj) {
        if (idObj == null) return false;

        if (JDOHelper.isDeleted(idObj)) {
            return true;
        }

        // determine internal state from persistent object
        try {
            // getStatus is called only for its NoSuchObjectException, and its result is discarded.
            idObj.getStatus();
            return false;
        } catch (NoSuchObjectException exObjectNotFound) {
            LOGGER.debug("No such object exception", exObjectNotFound);
            return true;
        }
    }

    /**
     * Tests wether given object was deleted.
     *
     * @param any the object, may be null or may be deleted
     * @return if the given object was deleted
     */
    public boolean isDeleted(Object any) {
        if (any == null) return false;

        // flag deleted is set for all deleted transient instances
        // and for DELETED persistent instances
        if (JDOHelper.isDeleted(any)) return true;

        PersistenceManager pm = JDOHelper.getPersistenceManager(any);
        // Only hollow instances are checked against the store. Other persistent instances not
        // flagged deleted count as existing.
        if (pm == null || !PersistenceManagers.isHollow(pm, any)) return false;

        // now any can only be an hollow persistent instance which might be deleted
        // determine internal state from persistent object
        try {
            // With validation on, the lookup goes to the store, and NoSuchObjectException means
            // the object is gone.
            pm.getObjectById(pm.getObjectId(any), true);
            return false;
        } catch (NoSuchObjectException exObjectNotFound) {
            LOGGER.debug("No such object exception", exObjectNotFound);
            return true;
        }
    }

    /**
     * @param p any object, if null false is returned
     * @return true, if the object was modified
     */
    public boolean isModified(Object p) {
        Database db = getDatabaseForObject(p);
        if (db != null) {
            return getObjectServices(db).isModified(p);
        }
        return false;
    }

    /**
     * Resolve link to object.
     *
     * @param p the object to resolve, cannot be null
     */
    public void resolve(Object p) {
        final Database db = getDatabaseForObject(p);

        if (db != null) {
            getObjectServices(db).resolve(p);
        }
    }

    /**
     * Reliably changes status to AWAKE if there was an object known to target database but with status NON-PERSISTENT or PRE_ZOMBIE.
     * <p>
     * It does nothing if the object is persistent with other database than the target datebase.
     * Only has the desired effect if an active transaction is bound to the executing thread
     *i.e. DO NOT use in combination with {@link ObjectServices#awake(Object)}
     * because that may turn persistent objects into transient ones.
     *
     * @param <T>
     * @param object
     * @param db     the target database, if null null is returned
     * @return
     */
    public <T> T reliableAwake(T object, org.odmg.Database db) {
        if (object == null || db == null) {
            return null;
        }

        ObjectId oid = getObjectId(object);

        // A transient instance, with no id or a null id, is returned unchanged.
        if (oid == null || oid.isNull()) {
            // temporary instance
            return object;
        }

        // This needs a transaction of the current thread in db. Without one the result is null and
        // the original instance is returned.
        Object awake = retrieve(oid, db);

        if (awake == null) {
            // persistent instance not known to target database
            // return original passivated instance
            return object;
        }

        // The retrieved object is assumed to have the type of the instance passed in.
        @SuppressWarnings("unchecked")
                T temp = (T) awake;

        return temp;
    }

    /**
     * Tests whether the given instance is bound to a persistence manager with an active transaction.
     *
     * @param object the instance to test, may be null
     * @return true, if the object has a persistence manager with an active transaction, otherwise false
     */
    public boolean isReliableAlive(Object object) {
        if (object == null) {
            return false;
        }

        final PersistenceManager pm = JDOHelper.getPersistenceManager(object);

        if (pm == null) {
            return false;
        }

        final boolean awake = PersistenceManagers.hasActiveTransaction(pm);

        return awake;
    }

    /**
     * Retrieves an instance of a persistent ID_Object from a database.
     *
     * @param oid is a valid ID of a persistent ID_Object instance.
     * @return the retrieved object, or null if there is no current transaction
     */
    public Object retrieve(ObjectId oid) {
        // This relies on currentTransaction(), so it yields null whenever more than one database
        // is open.
        return retrieve(oid, currentTransaction());
    }

    /**
     * Retrieves an object instance fom the given Database by its ObjectId.
     * This is possible only within active transaction in the requested database.
     *
     * @param oid is a valid POET persistent object id.
     * @param db  the database
     * @return the retrieved object, or null if there is no current transaction
     */
    public Object retrieve(ObjectId oid, org.odmg.Database db) {
        final com.midaza.odmg.Transaction tx = currentTransaction(db);

        if (tx == null) {
            return null;
        }

        return retrieve(oid, tx);
    }

    /**
     * Retrieves an instance of a persistent ID_Object from a database by
     * its ObjectId.
     *
     * @param oid is a valid ID of a persistent ID_Object instance.
     * @param db  the database
     * @return the retrieved object, or null if there is no current transaction
     */
    public Object retrieve(ObjectId oid, Database db) {
        final com.midaza.odmg.Transaction tx = currentTransaction(db);

        if (tx == null) {
            return null;
        }

        return retrieve(oid, tx);
    }

    /**
     * Retrieves an instance of a persistent ID_Object from a database by
     * its ObjectId.
     *
     * @param oid is a valid ID of a persistent ID_Object instance, must not be null
     * @param tx  is an active transaction in an opened database
     * @return the retrieved object, or null if tx is null
     */
    public Object retrieve(ObjectId oid, com.midaza.odmg.Transaction tx) {
        if (tx == null) {
            return null;
        }

        // The object is fetched with validation through the persistence manager behind tx.
        final PersistenceManager pm = tx.getImplementation().getPersistenceManager();
        final Object obj = retrieve(oid._pt_getInternalId(), pm);

        return obj;
    }

    /**
     * Wrapper of the PersistentManager method getObjectById() returning
     * null if there is no persistence manager.
     *
     * @param oid is a valid ID of a persistent ID_Object instance
     * @param pm  is a PersistentManager instance referring to an active POET
     *            persistence manager instance
     * @return the retrieved object, or null if pm is null
     */
    private static Object retrieve(Object oid, PersistenceManager pm) {
        if (pm == null) {
            return null;
        }

        return pm.getObjectById(oid, true);
    }

    /**
     * Behavior is undefined except all objects are from the same
     * POET database and that database is open.
     *
     * @param iterator of persistent objects from the same POET database
     */
    @Deprecated
    public void deleteAll(Iterator iterator) {
        final ObjectServices os = ObjectServices.current();

        os.deleteAll(iterator);
    }

    /**
     * Behavior is undefined except all objects are from the given POET database
     * and that database is open.
     *
     * @param iterator of persistent objects from the same POET database
     * @param db       the database where all objects are stored
     */
    public void deleteAll(Iterator iterator, Database db) {
        if (db == null) {
            return;
        }
        // An empty or null iterator returns before any object services are looked up.
        if (iterator == null || !iterator.hasNext()) {
            return;
        }

        final ObjectServices os = getObjectServices(db);
        os.deleteAll(iterator);
    }

    /**
     * Drops the given persistent object using the object services of its database.
     * <p>
     * <b>Use with care!!!</b>
     *
     * @param any the object to drop
     */
    public void drop(Object any) {
        final Database db = getDatabaseForObject(any);

        if (db != null) {
            getObjectServices(db).drop(any);
        }
    }

    /**
     * Awake object
     *
     * @param any is the instance to be awaked
     * @param tx  with active transaction to be registered with as witness
     */
    public void awake(Object any, com.midaza.odmg.Transaction tx) {
        // tx must not be null, because it is dereferenced without a check.
        final PersistenceManager pm = tx.getImplementation().getPersistenceManager();

        PersistenceManagers.awake(any, pm);
    }

    /**
     * @return how many POET transactions are open
     */
    public long getTransactionCount() {
        // This counts open transactions of every database the engine knows, not only those opened
        // through this holder.
        return Stream.of(Database.getDatabases()).flatMap(db -> Stream.of(db.getTransactions())).filter(tx -> tx != null && tx.isOpen()).count();
    }


    /**
     * This class wraps one read only POET transaction so that it can be shared by several threads.<p>
     * For use in one single database only!
     * <p>
     * Each thread's calls of {@link Transaction#begin() begin()} or {@link Transaction#join() join()} are counted,
     * so take care to always call begin/abort or join/leave in pairs!
     * <p>
     * A Transaction is marked open, if it is in progress
     * and if it is used by the current thread.
     */
    final static class ThreadSharedReadOnlyTransaction implements Transaction {

        /**
         * indicates, if a transaction (default:false) or an objectManager (alternate : true) is used
         */
        private static final boolean USE_OBJECTMANAGER = false;
        private static final Object SYNCH = new Object();
        private static Map<Transaction, ThreadSharedReadOnlyTransaction> allReadOnlyTransactions = null;
        private static int instanceCounter = 0;
        private final int instanceNr;
        private final Map<Thread, Integer> usingReadOnlyThreads;
        private com.midaza.odmg.Transaction readOnlyTxn = null;
        private ObjectManager objectManager = null;
        private String toStringCache;

        /**
         * creates a wrapper allowing you to use a readOnly poet transaction within more than one thread.
         *
         * @param db must be a poet Database
         * @throws UnsupportedOperationException if db is not a poet Database
         * @throws TransactionInProgressException
         */
        private ThreadSharedReadOnlyTransaction(org.odmg.Database db) {
            if (!(db instanceof Database)) {
                throw new UnsupportedOperationException("Creation of Readonly-Transaction for non-" + Database.class.getName() + "-Databases is not (yet) supported!");
            }
            // init runs before usingReadOnlyThreads is assigned. Its getTransactionName call
            // reaches isOpen safely only because the fresh inner transaction is not open yet, so
            // isOpen returns before touching the map.
            instanceNr = instanceCounter + 1;
            final RuntimeException t = init((Database) db);
            if (t != null) {
                // initialization failed
                throw t;
            }
            // The counter advances only after init succeeded, so a failed construction consumes no
            // instance number. equals and hashCode depend on this number.
            instanceCounter = instanceNr;
            usingReadOnlyThreads = new ConcurrentHashMap<>();
            toStringCache = null;
        }

        /**
         * Extracts the internal poet database from the given persistence manager factory.
         * Opens the database if it is not open.
         *
         * @param pmf must not be null
         * @return
         */
        static Database getDatabase(PersistenceManagerFactory pmf) {
            if (pmf == null) {
                throw new IllegalArgumentException("PersistanceManagerFactory is null!");
            }

            Database d = Database._pt_get(pmf);

            // Opening here goes through the holder, so it increments that URL's open count.
            if (d == null || !d.isOpen()) {
                String dbUrl = pmf.getConnectionURL();

                d = DatabaseHolder.sharedInstance().open(dbUrl);
            }
            return d;
        }

        /**
         * Returns a set of properties with allow a ReadOnly transaction.
         *
         * @return
         */
        static final Properties getReadOnlyTxnProps() {
            final Properties ret = new Properties();

            DatabaseHolder.sharedInstance().getTransactionProperties(ret);
            // readOnly is added after the merge. The common set has no readOnly key, so it is not
            // overwritten there.
            ret.put("readOnly", "true");

            return ret;
        }

        /**
         * @param tx . if null or allReadOnlyTransactions == null false is returned
         * @return true, iff tx is registered as internal transaction of a shared readonly transaction
         */
        public static final boolean isWrappedReadOnlyTransaction(Transaction tx) {
            // Keys are inner transactions, so passing the wrapper itself returns false.
            if (tx == null || allReadOnlyTransactions == null || allReadOnlyTransactions.isEmpty()) {
                return false;
            }
            return allReadOnlyTransactions.containsKey(tx);
        }

        /**
         * Extracts the registered shared readonly transaction for the given parameter transaction.
         * Returns the parameter transaction directly if it itself is a shared readonly transaction.
         *
         * @param tx may be null, may not be registered, may not be readonly
         * @return null, if tx was null or if there exists no (internal) appropriate readonly shared transaction for tx
         */
        static final ThreadSharedReadOnlyTransaction getWrappingThreadSharedReadOnlyTransaction(Transaction tx) {
            if (tx == null) {
                return null;
            }
            // A wrapper is returned as is, and an inner transaction is mapped to its wrapper
            // through the registry.
            if (tx instanceof ThreadSharedReadOnlyTransaction) {
                return (ThreadSharedReadOnlyTransaction) tx;
            }
            return allReadOnlyTransactions == null ? null : allReadOnlyTransactions.get(tx);
        }

        /**
         * Sets up the internal transaction.
         *
         * @param db nor null
         * @return a RuntimException is an exception was thrown
         */
        private RuntimeException init(Database db) {
            if (db == null) {
                return new NullPointerException("No valid database to create a transaction for!");
            }

            // This yields null when the current thread already has an open transaction in db. The
            // failure is returned as TransactionInProgressException and the constructor throws it.
            readOnlyTxn = DatabaseHolder.sharedInstance().getNewTransaction(db, getReadOnlyTxnProps());

            if (readOnlyTxn == null) {
                return new TransactionInProgressException("Another open transaction for database '" + db + "' and current thread: " + DatabaseHolder.currentTransaction(db));
            }

            readOnlyTxn.setName(getTransactionName().toString());

            // SYNCH guards only the lazy creation of the registry. Later access is covered by the
            // synchronized map itself.
            synchronized (SYNCH) {
                if (allReadOnlyTransactions == null) {
                    allReadOnlyTransactions = Collections.synchronizedMap(new LinkedHashMap<>());
                }
            }
            // The registry maps the inner POET transaction to its wrapper. Entries are never
            // removed, so the wrapper stays reachable for the life of the class.
            allReadOnlyTransactions.put(readOnlyTxn, this);
            return null;
        }

        /**
         * ThreadSharedReadOnlyPoetTransaction supports only READ with tryLock() but not WRITE.
         *
         * @param obj      the object to lock
         * @param lockMode
         * @return false, if lockMode is not READ, otherwise the result of the internal transaction
         * @throws TransactionNotInProgressException
         * @see #isOpen()
         */
        @Override
        public boolean tryLock(Object obj, int lockMode) throws TransactionNotInProgressException {
            // A non-READ mode is refused before the open check, so it returns false even outside a
            // transaction.
            if (lockMode != Transaction.READ) {
                return false;
            }
            assertOpen();
            return readOnlyTxn.tryLock(obj, lockMode);
        }

        /**
         * @param obj      the object to lock
         * @param lockMode the lock to be implied. Must be of type READ in any case.
         * @throws TransactionNotInProgressException
         * @throws LockNotGrantedException           if lockMode is not of type READ
         * @see Transaction#lock(Object, int)
         */
        @Override
        public void lock(Object obj, int lockMode) throws TransactionNotInProgressException {
            // A non-READ mode throws LockNotGrantedException before the open check, so that
            // exception takes precedence over TransactionNotInProgressException.
            if (lockMode != Transaction.READ) {
                throw new LockNotGrantedException("Illegal lockMode within " + toString() + ": " + lockMode);
            }
            assertOpen();
            readOnlyTxn.lock(obj, lockMode);
        }

        /**
         * Same as calling {@link #abort()} with internal binding to current executing thread.
         *
         * @see Transaction#leave()
         */
        @Override
        public void leave() {
            this.abort();
        }

        /**
         * Call {@link #begin()}
         *
         * @see Transaction#join()
         */
        @Override
        public void join() {
            begin();
        }

        /**
         * @return <u>true</u>, if the internal transaction exists and is open and if the currently executing thread is in the list of handled threads
         * @see Transaction#isOpen()
         */
        @Override
        public synchronized boolean isOpen() {
            // Openness is per thread: true only while the inner transaction is open and the
            // calling thread holds a positive count.
            if (!isInitialized() || usingReadOnlyThreads.isEmpty()) {
                return false;
            }

            final Thread currentThread = Thread.currentThread();
            final Integer count = usingReadOnlyThreads.get(currentThread);

            return count == null ? false : count > 0;
        }

        /**
         * This transaction does not commit
         *
         * @see Transaction#commit()
         */
        @Override
        public void commit() {
            throw new UnsupportedOperationException("Method not supported within " + this.toString() + ": commit");
        }

        /**
         * This transaction cannot checkpoint
         *
         * @see Transaction#checkpoint()
         */
        @Override
        public void checkpoint() {
            throw new UnsupportedOperationException("Method not supported within " + this.toString() + ": checkpoint");
        }

        /**
         * @see Transaction#begin()
         */
        @Override
        public void begin() throws TransactionInProgressException {
            RuntimeException t = begin(null);
            if (t != null) {
                throw t;
            }
        }

        /**
         * Starts or joins the transaction for the executing thread.
         * Does <b>not</b> throw checked exception but returns a runtime-exception if the transaction could not be started
         * and adds a suitable errormessage to the given diagnostics.
         *
         * @param diagnostics may be null
         * @return null on success, otherwise the failure
         */
        public synchronized RuntimeException begin(final BStringList diagnostics) {
            if (readOnlyTxn == null) {
                return new RuntimeException("Initialization incomplete within constructor!");
            }
            RuntimeException ret = null;

            final Thread thread = Thread.currentThread();
            Integer countObj = usingReadOnlyThreads.get(thread);

            // A thread that is already registered first has its registration reconciled with the
            // inner transaction. If it survives that, only its nesting count grows and the inner
            // transaction is not touched.
            if (countObj != null) {
                ret = reSyncUsingReadOnlyThreads(diagnostics);

                // sanity checks
                if (ret != null) {
                    return ret;
                }
                // thread could be unregistered during sync!
                if (usingReadOnlyThreads.containsKey(thread)) {
                    final int count = countObj + 1;
                    usingReadOnlyThreads.put(thread, count);
                    return null;
                }
            }

            try {
                // The first user begins the inner transaction and later threads join it. Because
                // join() and leave() delegate to begin and abort, all four calls share one
                // per-thread counter.
                if (!readOnlyTxn.isOpen()) {
                    readOnlyTxn.begin();
                } else {
                    readOnlyTxn.join();
                }
            } catch (Exception ex) {
                final String msg = "Exception occured while starting " + this.getClass().getSimpleName() + "!";

                if (diagnostics != null) {
                    diagnostics.addSecure(msg);
                    diagnostics.addSecure("Thread: " + thread);
                    diagnostics.addSecure("Exception: " + ex.toString());
                    diagnostics.add(ex.getStackTrace(), 2);
                }

                return new RuntimeException(msg, ex);
            }
            // This resets the count to 1, also for a thread that was registered before but was
            // dropped by the resync.
            usingReadOnlyThreads.put(thread, 1);

            // The cached description includes the number of using threads, so it is cleared
            // whenever that set changes.
            toStringCache = null;
            return null;
        }

        /**
         * @throws TransactionNotInProgressException
         * @see Transaction#abort()
         */
        @Override
        public void abort() throws TransactionNotInProgressException {
            RuntimeException t = abort(null);
            if (t != null) {
                throw t;
            }
        }

        /**
         * Decrements the usage counter for current thread.<br>
         * When it reaches 0 (zero) the thread leaves the internal transaction,
         * which is aborted if no other thread uses it.
         * <p>
         * Adds an appropriate errormessage to the given diagnostics if possible.
         *
         * @param diagnostics may be null
         * @return null on success, otherwise the failure
         */
        public synchronized RuntimeException abort(final BStringList diagnostics) {
            RuntimeException ret = null;

            final Thread thread = Thread.currentThread();
            Integer countObj = usingReadOnlyThreads.get(thread);

            // An abort from a thread with no recorded use triggers a resync first. If the thread
            // is still unknown afterwards, the call succeeds as a no-op instead of failing.
            if (countObj == null || countObj < 1) {
                ret = reSyncUsingReadOnlyThreads(diagnostics);

                // sanity checks
                if (ret != null) {
                    return ret;
                }
                countObj = usingReadOnlyThreads.get(thread);
                if (countObj == null || countObj < 1) {
                    return null;
                }
            }
            final int count = countObj - 1;
            // A nested use only lowers the count. For example, begin, begin, abort leaves count 1
            // and the inner transaction stays joined, and only the second abort reaches the inner
            // transaction.
            if (count > 0) {
                usingReadOnlyThreads.put(thread, count);
                return null;
            }

            try {
                if (readOnlyTxn == null || !readOnlyTxn.isOpen()) {
                    return null;
                }
                // Threads that ended without aborting are dropped first, so they do not keep the
                // inner transaction alive.
                Iterator<Thread> it = usingReadOnlyThreads.keySet().iterator();
                while (it.hasNext()) {
                    Thread register = it.next();
                    if (!register.isAlive()) {
                        it.remove();
                    }
                }

                // The size still includes the current thread, so more than one entry means other
                // threads still use the inner transaction and this thread only leaves it. The last
                // user aborts it.
                if (usingReadOnlyThreads.size() > 1) {
                    readOnlyTxn.leave();
                } else {
                    readOnlyTxn.abort();
                }
            } catch (Exception ex) {
                final String msg = "Exception occured while aborting " + this.getClass().getSimpleName() + "!";

                if (diagnostics != null) {
                    diagnostics.addSecure(msg);
                    diagnostics.addSecure("Thread: " + thread);
                    diagnostics.addSecure("Exception: " + ex.toString());
                    diagnostics.add(ex.getStackTrace(), 2);
                }

                return new RuntimeException(msg, ex);
            }
            usingReadOnlyThreads.remove(thread);

            toStringCache = null;
            return null;
        }

        private boolean isInitialized() {
            if (readOnlyTxn == null) {
                return false;
            }
            return readOnlyTxn.isOpen();
        }

        /**
         * adds or removes threads to keep current usage info of readOnlyTxn consistent
         * with the thread list of the internal transaction.
         *
         * @param diagnostics
         * @return a runtime exception if the method failed
         */
        private RuntimeException reSyncUsingReadOnlyThreads(final BStringList diagnostics) {
            if (readOnlyTxn == null) {
                usingReadOnlyThreads.clear();
                return null;
            }

            try {
                // The inner transaction's thread list is authoritative. Registered threads missing
                // from it are dropped, and threads bound to it directly are adopted with count 1.
                // For example, {A:2, B:1} with inner threads [A, C] becomes {A:2, C:1}.
                List<Thread> internalUsingReadOnlyThreads = new ArrayList<>(Arrays.asList(readOnlyTxn.getThreads()));

                // remove all list items that are null or no longer alive
                internalUsingReadOnlyThreads.removeIf(p -> p == null || !p.isAlive());

                // remove all entries from the registered usingReadOnlyThreads list that are not also contained in the new (interal) threads list
                usingReadOnlyThreads.keySet().retainAll(internalUsingReadOnlyThreads);

                // remove all entries that a re already members of the usingReadOnlyThreads list
                internalUsingReadOnlyThreads.removeAll(usingReadOnlyThreads.keySet());

                // add the internally registered threads that were previously not registered
                for (Thread thread : internalUsingReadOnlyThreads) {
                    usingReadOnlyThreads.put(thread, 1);
                }

                return null;
            } catch (Exception ex) {
                if (diagnostics != null) {
                    diagnostics.addSecure("Error while synchronizing registered thread-list with transacions internal thread-list!");
                    diagnostics.addSecure("Exception: " + ex);
                    diagnostics.add(ex.getStackTrace(), 2);
                }
                return new RuntimeException("Error while synchronizing registered thread-list with transacions internal thread-list!", ex);
            }
        }

        private void assertOpen() throws TransactionNotInProgressException {
            if (!isOpen()) {
                throw new TransactionNotInProgressException(this.toString() + " not in progress!");
            }
        }

        private StringBuilder getTransactionName() {
            final StringBuilder txName = new StringBuilder();
            txName.append(this.getClass().getName());
            txName.append("#").append(this.instanceNr);
            if (this.isOpen()) {
                txName.append(" for database '").append(this.readOnlyTxn.getDatabase()).append("'");
            }
            return txName;
        }

        /**
         * @return the description as name and the text "used by .. "
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            if (toStringCache == null) {
                // The inner transaction's name is preferred once it exists, and the usage suffix
                // reflects the thread count at the time the cache was built.
                final StringBuilder sb = readOnlyTxn != null ? new StringBuilder(readOnlyTxn.getName()) : getTransactionName();
                final int size = usingReadOnlyThreads == null ? 0 : usingReadOnlyThreads.size();

                switch (size) {
                    case 0:
                        sb.append(", unused");
                        break;
                    case 1:
                        sb.append(", used by single thread");
                        break;
                    default:
                        sb.append(", used by ").append(size).append(" threads");
                }
                toStringCache = sb.toString();
            }
            return toStringCache;
        }

        /**
         * Retursn true, if the internal number of the other instanceof this transaction is the same.
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            // Identity is the instance number alone, which keeps equals consistent with hashCode.
            if (obj != null && obj instanceof ThreadSharedReadOnlyTransaction) {
                ThreadSharedReadOnlyTransaction other = (ThreadSharedReadOnlyTransaction) obj;
                return this.instanceNr == other.instanceNr;
            }
            return false;
        }

        /**
         * Returns the internal instance number of this tansaction.
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return this.instanceNr;
        }

        /**
         * if transaction is still open close it.
         *
         * @see java.lang.Object#finalize()
         */
        @Override
        protected void finalize() throws Throwable {
            // abort is repeated until the inner transaction no longer reports itself open.
            while (isInitialized()) {
                readOnlyTxn.abort();
            }
            readOnlyTxn = null;
            if (usingReadOnlyThreads != null) {
                usingReadOnlyThreads.clear();
            }
            super.finalize();
        }
    }
}
