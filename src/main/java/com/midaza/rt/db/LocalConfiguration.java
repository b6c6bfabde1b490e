package com.midaza.rt.db;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This class contains the Poet JDO's properties (for example jdbc driver and
 * connection parameters).
 */
@SuppressWarnings("unchecked")
public class LocalConfiguration {
	// the transaction properties
	private Properties transactionProperties = new Properties();

	// the database properties
	private Map backendProperties = new HashMap();

    // the backend configuration contexts
    private Map backendConfigs = new HashMap();

    // The language to use for exception messages
    private String language = DEFAULT_LANGUAGE;

    /** map containing the properties of default backends */
    private static Map defaultBackendProperties = new HashMap();

    public static final String DEFAULT_LANGUAGE = "en";

    
    // The following variables implement the API to access the backend 
    // configuration, i.e. backend specific methods and information
    ConfigAdapter configAdapter = null;

    
    /**
	 * Sets the transaction properties
	 */
	public synchronized void setTransactionProperties(Properties props) {
		transactionProperties = props;
	}

	/**
	 * Gets the transaction properties
	 */
	public Properties getTransactionProperties() {
		return transactionProperties;
	}

    /**
     * Sets properties of given backend
     * @param backend the backend to configure
     * @param props the backend properties
     */
    public void setBackendProperties(String backend, Properties props) {
        synchronized(backendProperties){
            // Keys are normalized through getBackendName so aliases of one backend share a single
            // entry.
            backendProperties.put(getBackendName(backend), props);
        }
    }

    /**
     * Gets properties of given backend. If there are not any properties
     * defined for the given backend, an empty Properties object is created and
     * added to the LocalConfiguration.
     * @param backend the backend of which we want to retrieve the properties.
     * @return a Properties object
     */
    public Properties getBackendProperties(String backend) {
        // copy the default backend properties and store them in LocalConfiguration
        // first get the properties from this LocalConfiguration
        synchronized(backendProperties){
            String backendName = getBackendName(backend);
            Properties props = (Properties)backendProperties.get(backendName);
            //add the default config properties to the new props object

            if (props == null){
                // The new empty object is stored, so later calls return this same instance and
                // changes to it persist.
                props = new Properties();
                backendProperties.put(backendName, props);
            }
            // Runs on every call; keys already present win over defaults, and no key is ever
            // removed.
            addDefaultBackendProperties(backend, props);
            return props;
        }
    }

    // Backend specific storage of configuration information
    // (Used to store JDO relevant backend information
    // Whenever we create a new AdapterFactory for a given backend, that
    // factory can use this methods to register/retrieve configuration items
    // It is up to the backend to create a good ConfigItemName !!!
    public void putToBackendConfiguration(String backend, String path[],
            String key, String val) throws ContextException {
        getBackendConfiguration(backend).set(path, key, val);
    }

    public String getFromBackendConfiguration(String backend, String path[],
            String key) throws ContextException {
        // A missing key yields "" instead of null.
        return getBackendConfiguration(backend).get(path, key, "");
    }

    /**
     * Lazily creates one Context per normalized backend name and keeps it for later calls.
     */
    public Context getBackendConfiguration(String backend) {
        backend = getBackendName(backend);
        synchronized (backendConfigs) {
            Context ret = (Context) backendConfigs.get(backend);
            if (ret == null) {
                ret = Context.create();
                backendConfigs.put(backend, ret);
            }
            return ret;
        }
    }

    /**
     * adds default backend properties if values are not present
     * @param backend
     * @param props
     */
    public static void addDefaultBackendProperties(String backend, Properties props){
        //add workingDir property if not present
        String key = "workingDir";
        // The current user.dir is used only when workingDir is absent; an existing value is kept.
        props.put(key, props.getProperty(key, System.getProperty("user.dir")));

        synchronized(defaultBackendProperties){
            // add default properties of given backend if there are any
            Properties defaults = (Properties)defaultBackendProperties.get(getBackendName(backend));
            if (defaults != null){
                for (Enumeration keys = defaults.keys(); keys.hasMoreElements();){
                    String propkey = (String)keys.nextElement();
                    // Copies only keys that are missing. The default keys and values must be
                    // Strings or the casts throw ClassCastException.
                    props.put(propkey,
                              props.getProperty(propkey, 
                              		(String) defaults.get(propkey)));
                }
            }
        }
    }

    /**
     * set default properties of given backend
     * @param backend
     * @param props
     */
    public static void setDefaultBackendProperties(String backend, Properties props){
        synchronized(defaultBackendProperties){
            // The Properties object itself is stored, so later changes to it affect every
            // following addDefaultBackendProperties call.
            defaultBackendProperties.put(getBackendName(backend), props);
        }
    }

    /**
     * gets the default properties
     * @param backend
     * @return default properties. null, if there are not default properties (ever set)
     * for the given backend
     */
    public static Properties getDefaultBackendProperties(String backend){
        synchronized(defaultBackendProperties){
            return (Properties)defaultBackendProperties.get(getBackendName(backend));
        }
    }


    /**
     * Set the language to use for exception messages.
     * @param language the language parameter.
     */
    public void setLanguage(String language)
    {
    	this.language = language;
    }

    public String getLanguage()
    {
    	return language;
    }

    public String toString() {
        String newline =  System.getProperty("line.separator");
        // Shows the backend properties map but not the backend configuration contexts.
        return "transaction properties: " + getTransactionProperties() + newline +
            "database properties: " + backendProperties + newline +
            "language: " + getLanguage();
    }

    /**
     * Maps the given backend to its backend name through the AdapterFactory.
     */
    private static String getBackendName(String backend) {
        return AdapterFactory.mapBackend(backend, null);
    }

    protected void SetBackendConfigInformation(AdapterFactory adapterFactory, String backend,
            LocalPersManagerFactory localPersManagerFactory) {
        if (configAdapter == null) { // Only one ConfigAdapter per PersMgrFactory
            configAdapter = adapterFactory.makeConfig();
        }
        // Runs on every call, even though the adapter is created only once.
        configAdapter.SetConfigInformation(backend, localPersManagerFactory);
    }

    protected void CleanUp() {
        // Nothing to clean up if SetBackendConfigInformation was never called.
        if (configAdapter != null) {
            configAdapter.CleanUp();
        }
    }

}
