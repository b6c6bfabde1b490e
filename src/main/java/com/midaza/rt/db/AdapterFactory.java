/*
 * Picks and builds the backend-specific adapter factory for a persistence manager factory. make()
 * normalises the backend string through mapBackend(), loads the matching subclass by class name
 * and calls its static no-argument newInstance(). It then sets protocol, runs the subclass check()
 * and keeps the pmf. Each makeXxx() then creates that backend's adapters. isEqual() maps a raw
 * protocol the same way and compares the result with the stored protocol.
 */
package com.midaza.rt.db;

import com.midaza.product.Product;
import com.bralevo.spi.BlobAdapter;

import java.lang.reflect.InvocationTargetException;

import javax.jdo.PersistenceManagerFactory;

/**
 * Base for per-backend adapter factories. Each backend module supplies a subclass named
 * com.midaza.rt.db.adapter.<protocol>.AdapterFactory, which make() loads by name.
 */
public abstract class AdapterFactory {

    // Names of supported DB backend modules
    private static final String _poet = "poet";
    private static final String _navajo = "navajo";
    private static final String _e7 = "e7";
    private static final String _t7 = "t7";
    private static final String _j2 = "j2";

    private static final String _fastobjects = "fastobjects";
    private static final String _bralevo = "bralevo";

    private LocalPersManagerFactory myPmf;
    private String protocol;

    /**
     * Lowercases and cuts from the first colon on, so "T7:mydb" becomes "t7". A colon at index 0
     * is kept because colonPos must be positive, and null passes through as null.
     */
    private static String lowerCaseBackend(String backend) {
        if (backend==null) return null;
        String lcb = backend.toLowerCase();
        int colonPos = lcb.indexOf(':');
        if (colonPos>0) {
            lcb = lcb.substring(0, colonPos);
        }
        return lcb;
    }

    /** @return the backend module name for the given backend, or the product's backend if none is given. */
    public static String mapBackend(String backend, BindingSupport bindingSupport) {
        // Null or the _fastobjects name defer to the product's configured backend. The _t7 and _e7
        // aliases both become _poet, and _j2 becomes _navajo.
        backend = lowerCaseBackend(backend);
        if (backend == null || backend.equals(_fastobjects)) {
            try {
                backend = Product.get().getBackendName();
            } catch (Product.DetermineException e) {
                // With no binding support the DetermineException is rethrown as is. The method
                // declares no throws clause, so that exception type must be unchecked.
                if (bindingSupport != null) {
                    // The wrapper's Throw() result is thrown, so the compiler sees this branch end
                    // and backend needs no value here.
                    throw bindingSupport.poetException(e.getMessage()).Throw();
                } else {
                    throw e;
                }
            }
        } else if (backend.equals(_t7)) {
            backend = _poet;
        } else if (backend.equals(_j2)) {
            backend = _navajo;
        } else if (backend.equals(_e7)) {
            backend = _poet;
        }
        // Any other name is returned lowercased but otherwise unchanged, so an unknown protocol
        // only fails later, when make() cannot find its class.
        return backend;
    }

    public static AdapterFactory make(String backend, LocalPersManagerFactory pmf) {

        String protocol = mapBackend(backend, pmf.bindingSupport());
        // A null argument array is accepted by Method.invoke for a method that takes no
        // parameters.
        Object[] noArgs = null;
        Class[] noClasses = new Class[0];
        AdapterFactory af;
        try {
            String cn = "com.midaza.rt.db.adapter." + protocol + ".AdapterFactory";
            // Class.forName runs the module's static initializer, which is where
            // ExceptionInInitializerError and linkage errors below can come from. The static
            // newInstance is called with a null receiver.
            af = (AdapterFactory) Class.forName(cn).getDeclaredMethod("newInstance", noClasses).invoke(null, noArgs);
        } catch (NoSuchMethodException e) {
            throw pmf.bindingSupport().poetException("Unable to initialize module for protocol " + protocol + "[" + e + "]", e).Throw();
        } catch (InvocationTargetException e) {
            // Errors thrown inside newInstance arrive wrapped, so the cause is unwrapped to tell
            // native-library problems from other failures.
            Throwable t = e.getTargetException();
            // UnsatisfiedLinkError is a LinkageError, so it has to be tested first to get the PATH
            // hint.
            if (t instanceof UnsatisfiedLinkError) {
                throw pmf.bindingSupport().poetException("Problems loading native libraries: " + t.getMessage() + ". Check PATH setting!", e).Throw();
            } else if (t instanceof LinkageError) {
                throw pmf.bindingSupport().poetException("Problems loading native libraries: " + t.getMessage() + ". Check native libraries!", e).Throw();
            } else {
                throw pmf.bindingSupport().poetException("Unable to initialize module for protocol " + protocol + "[" + e + "] caused by: " + t, e).Throw();
            }
        } catch (IllegalAccessException e) {
            throw pmf.bindingSupport().poetException("Corrupt module for protocol " + protocol + "[" + e + "]", e).Throw();
        } catch (ClassNotFoundException e) {
            throw pmf.bindingSupport().poetException("Unknown protocol " + protocol + ". Check connection URL!", e).Throw();
        } catch (NoClassDefFoundError e) {
            throw pmf.bindingSupport().poetException("Unknown protocol " + protocol + ". Check connection URL!").Throw();
        } catch (ExceptionInInitializerError e) {
            throw pmf.bindingSupport().poetException("Error in module for protocol " + protocol + "[" + e.getException() + "]").Throw();
        } catch (LinkageError e) {
            throw pmf.bindingSupport().poetException("Linkage error for protocol " + protocol + " [" + e + "]").Throw();
        }
        // protocol is set before check() so that check() and any error it raises can use
        // getProtocol(). myPmf is set only after check() succeeds, and isEqual() depends on it.
        af.protocol = protocol;
        af.check(pmf);
        af.myPmf = pmf;
        return af;
    }

    public abstract DatabaseAdapter makeDatabase(LocalPersManagerFactory pmf);

    public abstract TransactionAdapter makeTransaction(
            DatabaseAdapter database, PersistenceManagerAdapter pm);

    public abstract ExtentAdapter makeExtent(
            PersistenceManagerAdapter pm, String className, boolean ignoreCache);

    public abstract QueryAdapter makeQuery(PersistenceManagerAdapter pm);

    public abstract BlobAdapter makeBlob(PersistenceManagerAdapter pm, short rescache);

    public abstract PersistenceManagerAdapter makePersistenceManager(
            PersistenceManagerFactory pmf, DatabaseAdapter database
    );

    /**
     * The default implementation raises an exception.
     */
    public DatabaseMonitorAdapter makeDatabaseMonitor(LocalPersManagerFactory pmf) {
        // Backends without monitor support inherit this, so callers get a runtime exception naming
        // the protocol.
        throw pmf.bindingSupport().runtime("DatabaseMonitor is not supported for " + protocol).Throw();
    }

    /**
     * The default implementation raises an exception.
     */
    public ServerAdministrationAdapter makeServerAdministration(LocalPersManagerFactory pmf) {
        throw pmf.bindingSupport().runtime("ServerAdministration is not supported for " + protocol).Throw();
    }

    public abstract ConfigAdapter makeConfig();

    public String getProtocol() {return protocol;}

    protected abstract void check(LocalPersManagerFactory pmf);

    public abstract String getVersion();

    /**
     * Are the given connection urls equal. The implementation performs mapping in case
     * either is "fastobjects"
     */
    public final boolean isEqual(String rawProtocol) {
        String nprot = null;
        try {
            // Only usable after make() has set myPmf. For example, a factory made for "t7" holds
            // "poet", so isEqual("E7:db") maps to "poet" and returns true.
            nprot = mapBackend(rawProtocol, myPmf.bindingSupport());
        } catch (RuntimeException rte) {
            // a backend that cannot be determined is never equal
        }
        // An unresolved backend leaves nprot null, which gives false instead of an exception.
        return nprot != null && nprot.equals(protocol);
    }
}
