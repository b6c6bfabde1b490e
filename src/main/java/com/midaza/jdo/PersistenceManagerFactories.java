package com.midaza.jdo;

import com.midaza.rt.db.AdapterFactory;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LocalConfiguration;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db._pt_VersionInfo;
import com.midaza.rt.net.URL;
import com.midaza.rt.util.misc.Wraplet;
import com.bralevo.core.common.ExceptionWrapper;

import java.util.Collection;
import java.util.Properties;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/**
 * PersistenceManagerFactory utility class.
 *
 * @keep-all
 */
public class PersistenceManagerFactories {

    private PersistenceManagerFactories() { }

    /**
     * Creates a new persistence manager factory.
     */
    public static PersistenceManagerFactory getFactory()
    {
        // Each call builds a new, separate factory. Nothing is shared or cached here.
        return new LocalPersManagerFactory();
    }

    /**
     * Get the name of the database.
     * @param jdoPMF the persistence manager factory.
     * @return The name of the database or null if there is nothing set.
     */
    public static String getName(PersistenceManagerFactory jdoPMF)
    {
        URL url = cast(jdoPMF).getURL();
        // The database name is the URL path.
        return (url == null) ? null : url.getPath();
    }

    /**
     * Get host where the database is placed.
     * @param jdoPMF the persistence manager factory.
     * @return The hostname or null if there is nothing set.
     */
    public static String getHost(PersistenceManagerFactory jdoPMF)
    {
        URL url = cast(jdoPMF).getURL();
        return (url == null) ? null : url.getHost();
    }

    public static String getServer(PersistenceManagerFactory jdoPMF) {
        if (cast(jdoPMF).getURL() == null) return null;
        String protocol = getProtocol(jdoPMF);
        String host = getHost(jdoPMF);
        return protocol + "://" + host;
    }

    /**
     * Get the URL protocol which points to the database.
     * @param jdoPMF the persistence manager factory.
     * @return The protocol or <code>null</code> if there is nothing set.
     */
    public static String getProtocol(PersistenceManagerFactory jdoPMF) {
        URL url = cast(jdoPMF).getURL();
        return (url == null) ? null : url.getProtocol();
    }

    /**
     * Closes this and forces all persistence managers to close.
     * This method should only be called if the JDO runtime gets
     * shut down immediately, because no references to persistence managers
     * are remaining and a 'close' just before a garbage collector run will
     * possibly have some unpredictable result before the JDO runtime
     * internally closes the persistence manager.
     * This method will take care of rolling back unfinished transactions.
     * @param jdoPMF the persistence manager factory.
     */
    public static void closeAll(PersistenceManagerFactory jdoPMF)
    {
        // Retries close until it succeeds. Each failure that names managers with an active
        // transaction has those transactions rolled back, and then close is tried again.
        for (;;)
        {
            try
            {
                jdoPMF.close();
                return;
            }
            catch (JDOUserException juex)
            {
                Throwable[] ex = juex.getNestedExceptions();

                // With no nested exceptions there is nothing to recover, so the original failure
                // is rethrown.
                if (ex == null) throw juex;

                boolean closedPM = false;
                for (int i=0; i<ex.length; ++i)
                {
                    // Only nested JDOUserExceptions whose failed object is a PersistenceManager
                    // are considered. Other nested entries are ignored.
                    if (ex[i] instanceof JDOUserException)
                    {
                        Object failObj = ((JDOUserException)ex[i]).getFailedObject();
                        if (failObj instanceof PersistenceManager)
                        {
                            PersistenceManager pm =
                                    (PersistenceManager)failObj;

                            if (pm.currentTransaction() != null &&
                                    pm.currentTransaction().isActive())
                            {
                                pm.currentTransaction().rollback();
                                // The flag records a rollback, not a close. A manager whose
                                // transaction is already inactive does not count.
                                closedPM = true;
                            }
                        }
                    }
                }
                // If nothing was rolled back, a retry would fail in the same way. Rethrowing ends
                // the loop.
                if (!closedPM) throw juex;
            }
        }
    }

    /**
     * If it is set to read only this will prevent the PersistenceManager from
     * being flushed to the DB.
     * If not read only updates are stored to the database.
     * The default is that it is not read only.
     * @param jdoPMF
     * @param flag
     */
    public static void setReadOnly(PersistenceManagerFactory jdoPMF, boolean flag)
    {
        cast(jdoPMF).setReadOnly(flag);
    }

    /**
     * True if PersistenceManager instances created from this factory are
     * read only. Default is false.
     * @param jdoPMF
     * @return true if PersistenceManager instances created from this factory are
     * read only. Default is false.
     */
    public static boolean isReadOnly(PersistenceManagerFactory jdoPMF)
    {
        return cast(jdoPMF).isReadOnly();
    }

    /**
     * Set the default class loader used by this factory.
     * @param jdoPMF
     * @param cl
     * @Note There may be JDO implementations where the ClassLoader can not
     * be changed after instantiating the first PersistenceManager
     */
    public static void setClassLoader(PersistenceManagerFactory jdoPMF, ClassLoader cl)
    {
        cast(jdoPMF).setClassLoader(cl);
    }

    /**
     * Returns the class loader used by this factory.
     * @param jdoPMF
     * @return the class loader used by this factory.
     */
    public static ClassLoader getClassLoader(PersistenceManagerFactory jdoPMF)
    {
        return cast(jdoPMF).getClassLoader();
    }

    /**
     * Explicit close mode.
     * Setting the flag to true will prevent the pm from being implicit closed
     * while currentTransaction().commit() gets called.
     * @param jdoPMF
     * @param b
     */
    public static void setExplicitClose(PersistenceManagerFactory jdoPMF, boolean b) {
        cast(jdoPMF).setExplicitClose(b);
    }

    public static boolean getExplicitClose(PersistenceManagerFactory jdoPMF) {
        return cast(jdoPMF).getExplicitClose();
    }

    /**
     * Get a list of all open databases/connections.
     * The collection will hold the URL for each connection and
     * can be used with getPersistenceManagerFactory to obtain
     * the factory instance.
     */
    public static Collection getOpenConnectionURLs(PersistenceManagerFactory jdoPMF)
    {
        return cast(jdoPMF).getOpenConnectionURLs();
    }


    /**
     * Returns a factory for a database specified by the given properties.
     * @param props Properties to configure the factory.
     * @return The factory instance.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory(Properties props) {
        return LocalPersManagerFactory.getPersistenceManagerFactory(props);
    }

    /**
     * Load a class via the database's classloader.
     */
    public static Class loadUserClass(PersistenceManagerFactory jdoPMF, String name)
            throws ClassNotFoundException {
        return cast(jdoPMF).loadUserClass(name);
    }

    /**
     * Set special transaction properties.
     */
    public static void setTransactionProperties(PersistenceManagerFactory jdoPMF, Properties props) {
        cast(jdoPMF).setTransactionProperties(props);
    }

    /**
     * Get special transaction properties.
     */
    public static Properties getTransactionProperties(PersistenceManagerFactory jdoPMF) {
        return cast(jdoPMF).getTransactionProperties();
    }

    /**
     * Set a backend specific parameter.
     * If no factory is given, the default backend properties are set.
     * @param adaptername The name of the adapter which will be used to access the database.
     */
    public static void setBackendProperties(PersistenceManagerFactory jdoPMF, String adaptername, Properties props) {
        // A null factory sets the process-wide default backend properties instead.
        // getBackendProperties has no such null branch.
        if (jdoPMF != null) {
            cast(jdoPMF).setBackendProperties(adaptername, props);
        }
        else {
            LocalConfiguration.setDefaultBackendProperties(adaptername, props);
        }
    }

    /**
     * Get a backend specific parameter.
     * @param adaptername The name of the adapter from which the property table has to be returned.
     */
    public static Properties getBackendProperties(PersistenceManagerFactory jdoPMF, String adaptername) {
        return cast(jdoPMF).getBackendProperties(adaptername);
    }

    /**
     * Set the language used for the graphical user
     * interface and exception messages.
     */
    public static void setLanguage(PersistenceManagerFactory jdoPMF, String lang) {
        cast(jdoPMF).setLanguage(lang);
    }

    /**
     * Get the language used for the graphical user
     * interface and exception messages.
     */
    public static String getLanguage(PersistenceManagerFactory jdoPMF) {
        return cast(jdoPMF).getLanguage();
    }


    /**
     * Public so other utilities can share it. It unwraps any chain of Wraplet wrappers, and a null
     * factory comes back as null.
     */
    public static LocalPersManagerFactory cast(PersistenceManagerFactory pmf) {
        try {
            Object o = pmf;
            while (o instanceof Wraplet) o = ((Wraplet) o).getWrappee();
            return (LocalPersManagerFactory) o;
        }
        catch (ClassCastException ex) {
            throw castException("PersistenceManagerFactory", pmf).Throw();
        }
    }

    /**
     * Returns a wrapper rather than throwing. Callers write "throw castException(...).Throw()" so
     * their catch block ends in a throw statement.
     */
    public static ExceptionWrapper castException(String which, Object obj) {
        return LocalPersManagerFactory.castException(which, obj);
    }

    public static void setNestedTransactionsEnabled(PersistenceManagerFactory jdoPMF, boolean flag) {
        cast(jdoPMF).setNestedTransactionsEnabled(flag);
    }

    public static void setIncludeOdmgBuiltInTypes(PersistenceManagerFactory jdoPMF, boolean flag) {
        cast(jdoPMF).setIncludeOdmgBuiltInTypes(flag);
    }

    public static boolean includeOdmgBuiltInTypes(PersistenceManagerFactory jdoPMF) {
        return cast(jdoPMF).includeOdmgBuiltInTypes();
    }

    /**
     * Transform a fully qualified adapter class name into the shorter format.
     */
    public static String mapBackend(String name, BindingSupport spi) {
        return AdapterFactory.mapBackend(name, spi);
    }

    public static String getVersion() {
        // Reports the version of this runtime, not of any database server.
        return new _pt_VersionInfo().getVersionNumberAsString();
    }

    /**
     * Convenience factory method for quick queries that extract the database specific server version.
     *
     * @param backend The adapter name.
     */
    public static String getVersion(String backend) {
        // Builds a factory from empty Properties only to obtain an adapter. The direct cast
        // assumes that result is not wrapped.
        PersistenceManagerFactory pmf = LocalPersManagerFactory.getPersistenceManagerFactory(new Properties());

        return AdapterFactory.make(backend, (LocalPersManagerFactory) pmf).getVersion();
    }
}
