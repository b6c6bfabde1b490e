/*
 * Adapts LocalDatabase to a native backend reached through the static methods of DatabaseMethods,
 * holding the connection as a long handle that is non-zero only between open and close. open makes
 * a per-connection copy of the backend properties, creates temporary security descriptor handles,
 * opens the native handle, then sets up the cache and lock service before choosing a class manager
 * and, if enabled, a reconnect adapter. admin runs whole-database utilities against the factory's
 * URL and opens and closes this instance itself for the few that need a handle. configure runs
 * per-connection actions on an already open handle, and getInfo collects database and dictionary
 * file statistics into Properties. open, close, create, admin and configure run their native work
 * under the read side of one static RWMutex, and library exceptions are mostly converted through
 * ExceptionConverter into the binding's exceptions.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.admin.SecurityDescription;
import com.midaza.odmg.LoginCallback;
import com.midaza.odmg.LoginInfo;
import com.midaza.odmg.POETDatabaseConstants;
import com.midaza.rt.backend.poet.DatabaseLoginCallback;
import com.midaza.rt.backend.poet.DatabaseLoginInfo;
import com.midaza.rt.backend.poet.DatabaseMethods;
import com.midaza.rt.backend.poet.LibraryException;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.ClassManager;
import com.midaza.rt.db.LocalDatabase;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.net.URL;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.misc.PropertiesHelper;
import com.midaza.rt.util.mt.RWMutex;
import com.midaza.rt.util.mt.RWMutexFactory;
import com.midaza.rt.util.resource.Resource;
import com.midaza.rt.util.scope.DatabaseScope;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

/**
 * admin opens and closes this same object for some utilities, so one instance may go through
 * several open/close cycles; each open replaces the handle, scope, property copy and class
 * manager.
 */
public final class POETDatabase extends LocalDatabase
{
	private static final int RECOVERY_STATE_PROPERTY_SIZE = 10;
	private static final boolean DEBUG = false;

	/**
	 * Zero means closed: check, configure and getInfo test it, close resets it before releasing
	 * the native connection, and END_EXTERNAL_BACKUP in admin reads it on another instance to see
	 * whether that backup connection is still open.
	 */
	long hdl; // hdl of connected database

	/**
	 * Created near the end of open; getClassManager dereferences it directly, so it must only be
	 * called after open has run.
	 */
	private POETClassManager classMgr;
	/**
	 * Rebuilt from the database name on each open and exposed to subclasses through
	 * getDatabaseScope.
	 */
	private DatabaseScope databaseScope;
	/**
	 * Private clone of the factory's backend properties made by open, so additions such as the
	 * lsfPackage default stay in this copy; set to null by close and merged into getInfo results.
	 */
	private Properties backendProperties;
	/**
	 * Assigned only by createReconnectAdapter, which open calls when enableReconnect is true;
	 * reconnect uses it without a null check.
	 */
	private ReconnectAdapter reconnectAdapter = null;
	/**
	 * Recomputed on every open; only the exact string true, from the backend property or else the
	 * system property, turns it on.
	 */
	private boolean enableReconnect = false;
	/**
	 * Taken from the factory in the constructor; getConfiguration casts it to this package's
	 * AdapterFactory class to reach the configuration context.
	 */
	private final com.midaza.rt.db.AdapterFactory adapterFactory;

	/**
	 * Static, so one read/write mutex is shared by every POETDatabase in the JVM; the private
	 * helpers take only its read side, and getReconnectMutex hands it out to other code.
	 */
	private static final RWMutex reconnectMutex = RWMutexFactory.createMutex();

	/**
	 * Keys read from the backend properties by configureDBCache2; KEY_LOCK_SERVER_SIEVE and
	 * KEY_LOCK_SERVER_STRICT2PL are the two scheduler modes it picks as defaults.
	 */
	public static final String KEY_LOCK_SERVER = "lockServer";
	public static final String KEY_LOCK_SERVER_MODE = "lockServerMode";
	public static final String KEY_LOCK_SERVER_VEBOSE = "lockServerVerbose";
	public static final String KEY_LOCK_SERVER_CLIENT = "client";
	public static final String KEY_LOCK_SERVER_SIEVE = "sieve";
	public static final String KEY_LOCK_SERVER_STRICT2PL = "strict2pl";
	public static final String KEY_LOCK_SERVER_TIMEOUT = "lockServerTimeout";
	/**
	 * Defaults are strings because they go through Properties.getProperty and are written unparsed
	 * into the configuration context.
	 */
	public static final String DEFAULT_LOCK_SERVER_TIMEOUT = "5000";
	public static final String KEY_SIEVE_TIMEOUT = "sieveTimeout";
	public static final String DEFAULT_SIEVE_TIMEOUT = "1000";
	public static final String KEY_SIEVE_RETRIES = "sieveRetries";
	public static final String DEFAULT_SIEVE_RETRIES = "5";
	/**
	 * The backend property is consulted first; the system property named by PROP_ENABLE_RECONNECT
	 * is used only when that key is missing or empty.
	 */
	public static final String KEY_ENABLE_RECONNECT = "enableReconnect";
	public static final String PROP_ENABLE_RECONNECT =
			"poet.cluster.enableReconnect";

	/**
	 * When this backend property equals true, case ignored, open tries to build the class named by
	 * JCA_CLASSMANAGER_CLASS reflectively.
	 */
	public static final String KEY_USE_JCA_CLASSMANAGER =
			"useJCAClassManager";

	/**
	 * Loaded by name, so there is no compile-time dependency on it; any failure to load or
	 * construct it falls back to POETClassManager.
	 */
	private static final String JCA_CLASSMANAGER_CLASS =
			"com.midaza.j2ee.jca.jdo.JCAClassManager";

	/**
	 * Loaded reflectively by createReconnectAdapter; if it cannot be found, the user gets a
	 * runtime error asking for the jar files on the class path.
	 */
	private static final String RECONNECT_CLASS =
			"com.midaza.rt.db.adapter.poet.cluster.POETReconnect";

	/**
	 * Prefixes put before every key written by the property readers, giving names such as
	 * DatabaseLogicalName or DictionaryNumberOfUserRecords.
	 */
	private static final String DICTIONARY_PROPERTIES_PREFIX = "Dictionary";
	private static final String DATABASE_PROPERTIES_PREFIX = "Database";

	/**
	 * Position matters: the array index is passed to _databaseProperty as the property number, so
	 * index 0 yields LogicalName and index 6 PhysicalServerName, which configureDBCache2 reads
	 * back as DatabasePhysicalServerName.
	 */
	private static String[] nameKeys =
	{
		"LogicalName",
		"PhysicalName",
		"ServerName",
		"DbVersion",
		"NumClients",
		"OpenMode",
		"PhysicalServerName"
	};

	/**
	 * Order mirrors the int layout filled by _getFileInfo; LengthOfFile at index 5 takes two ints,
	 * low word then high word, so each later key sits one int further on.
	 */
	private static final String[] fileInfoKeys =
	{
		"FileVersion",
		"ClusterSize",
		"NumberOfClusters",
		"NumberOfUsedClusters",
		"NumberOfFreeClusters",
		"LengthOfFile",
		"FSMVersion"
	};

	/**
	 * One int per key, in the order _getFileInfoExtended fills its array.
	 */
	private static final String[] fileInfoExtendedKeys =
	{
		"NumberOfFSMRecords",
		"NumberOfFSMClusters",
		"NumberOfUserRecords",
		"NumberOfSegmentedUserRecords",
		"NumberOfUserClusters",
		"NumberOfFreeRegions",
		"NumberOfMergeableFreeRegions",
		"NumberOfCountedFreeClusters"
	};

	private static final String CREATION_TIME_PROPERTY = "CreationTime";

	private static final String MODIFICATION_TIME_PROPERTY = "ModificationTime";

	/**
	 * Matched by position to the int array and String array filled by _getFileInfoRootBlock.
	 */
	private static final String[] fileInfoRootBlockNumericKeys =
	{
		"DBVersion",
		"CompatibilityVersion",
		"DictionaryIndexVersion",
		"DictionaryLayoutVersion",
		"DictionaryRevision",
		"TypeManagerVersion"
	};

	private static final String[] fileInfoRootBlockStringKeys =
	{
		"RequiredBuild",
		"HighestSurrogate",
		"DictionaryName",
		"DictionaryServer"
	};

	private static final String DATABASE_CREATION_TIME_PROPERTY =
			DATABASE_PROPERTIES_PREFIX + CREATION_TIME_PROPERTY;

	private static final String DATABASE_MODIFICATION_TIME_PROPERTY =
			DATABASE_PROPERTIES_PREFIX + MODIFICATION_TIME_PROPERTY;

	private static final String DICTIONARY_CREATION_TIME_PROPERTY =
			DICTIONARY_PROPERTIES_PREFIX + CREATION_TIME_PROPERTY;

	/**
	 * Written by getDictionaryProperties as the decimal text of the long returned by
	 * TypeConverter.poetDateToLong.
	 */
	private static final String DICTIONARY_MODIFICATION_TIME_PROPERTY =
			DICTIONARY_PROPERTIES_PREFIX + MODIFICATION_TIME_PROPERTY;

	/**
	 * Static and shared by all instances: maps connectString + "/" + databaseName to the instance
	 * that holds the connection of a running external backup. admin adds entries on
	 * BEGIN_EXTERNAL_BACKUP, removes them on END_EXTERNAL_BACKUP or a failed begin, and refuses
	 * other utilities while a key is present.
	 */
	private static Hashtable dbsInExternalBackup = new Hashtable();

	/**
	 * Package prefix that usesExternalLockService uses to tell this adapter's own lock service
	 * factories from external ones.
	 */
	public static final String LSF_DEFAULT_PACKAGE_POET = "com.midaza.rt.db.adapter.poet";

	/**
	 * Only wires the factory; no native resources exist until open or create is called.
	 */
	public POETDatabase(LocalPersManagerFactory lpmf)
	{
		super(lpmf);
		adapterFactory = lpmf.getAdapterFactory();
		activeTransactions_ = new ArrayList();
	}

	public long getHdl()
	{
		return hdl;
	}

	public com.midaza.rt.db.AdapterFactory getAdapterFactory()
	{
		return adapterFactory;
	}

	/**
	 * Hands out the single class manager, switching it to generic mode for a named object factory.
	 * A null name requires a non-generic manager. A non-null name is accepted if the manager is
	 * already generic for that same name and rejected if it is generic for another name; otherwise
	 * the name goes to makeGeneric.
	 */
	public ClassManager getClassManager(String factoryName)
	{
		if (factoryName == null)
		{
			if (classMgr.isGeneric())
			{
				throw getLocalPersManagerFactory().bindingSupport().runtime(
				                "Unable to work non-generically after generic setup").Throw();
			}
			else
			{
				return classMgr;
			}
		}
		else
		{
			if (classMgr.isGeneric())
			{
				String genericFactoryName = classMgr.factoryName();

				// A generic manager with no recorded factory name is not compared and falls
				// through to makeGeneric below.
				if (genericFactoryName != null)
				{
					if (factoryName.equals(genericFactoryName))
					{
						return classMgr;
					}
					else
					{
						throw getLocalPersManagerFactory().bindingSupport().runtime(
						                "Unable to have more than one object factory concurrently").Throw();
					}
				}
			}

			return classMgr.makeGeneric(factoryName);
		}
	}

	protected String getLSFDefaultPackage()
	{
		return LSF_DEFAULT_PACKAGE_POET;
	}

	/**
	 * True only when a lock service factory exists and its class lies outside
	 * LSF_DEFAULT_PACKAGE_POET; for example a class in com.midaza.rt.concurrency.odmg counts as
	 * external, and no factory at all gives false.
	 */
	public boolean usesExternalLockService()
	{
		if (lsf != null)
			return !lsf.getClass().getName().startsWith(LSF_DEFAULT_PACKAGE_POET);
		else
			return false;
	}

	protected DatabaseScope getDatabaseScope()
	{
		return databaseScope;
	}

	/**
	 * Copies the first size name/value pairs; size comes from a native call and must not exceed
	 * either array's length, and Hashtable.put rejects null, so every copied slot must be filled.
	 */
	private static void stringArraysToProperties(String[] keys, String[] values, int size, Properties props)
	{
		for (int i = 0; i < size; i++)
		{
			props.put(keys[i], values[i]);
		}
	}

	/**
	 * Builds the connect string used by the native calls: ("srv", 6006) gives "srv:6006", while a
	 * port of zero or below leaves "srv" unchanged.
	 */
	private String handlePort(String serverName, int port)
	{
		if (port > 0)
		{
			return serverName + ":" + port;
		}
		else
		{
			return serverName;
		}
	}

	/**
	 * Builds up to three native encryption descriptor handles: slot 0 from the communication
	 * description, slot 1 from the encryption description, slot 2 from the recoding description. A
	 * null description leaves its slot at 0. The caller owns the array and must release it with
	 * unGetSecurityHdls, as open and admin do in their finally blocks.
	 */
	private long[] getSecurityHdls()
	{
		Resource res = null;

		try
		{
			long[] hdls = new long[3];
			SecurityDescription securityDescription;
			securityDescription = getLocalPersManagerFactory().getCommunicationDescription();
			if (securityDescription != null)
			{
				// Parameters reach the native side as parallel key and value arrays, with a length
				// of 0 when PropertiesHelper returns null.
				String[] keys = com.midaza.rt.util.misc.PropertiesHelper.keys(securityDescription.getParams());
				String[] values = com.midaza.rt.util.misc.PropertiesHelper.values(securityDescription.getParams());

				hdls[0] = DatabaseMethods._createEncryptionDescHdl(securityDescription.getModule(),
				                securityDescription.getType(),
				                securityDescription.getKey(), keys, (keys != null ? keys.length : 0),
				                values, (values != null ? values.length : 0));
			}

			securityDescription = getLocalPersManagerFactory().getEncryptionDescription();
			if (securityDescription != null)
			{
				String[] keys = com.midaza.rt.util.misc.PropertiesHelper.keys(securityDescription.getParams());
				String[] values = com.midaza.rt.util.misc.PropertiesHelper.values(securityDescription.getParams());

				hdls[1] = DatabaseMethods._createEncryptionDescHdl(securityDescription.getModule(),
				                securityDescription.getType(),
				                securityDescription.getKey(), keys, (keys != null ? keys.length : 0),
				                values, (values != null ? values.length : 0));
			}

			securityDescription = getLocalPersManagerFactory().getRecodingDescription();
			if (securityDescription != null)
			{
				String[] keys = com.midaza.rt.util.misc.PropertiesHelper.keys(securityDescription.getParams());
				String[] values = com.midaza.rt.util.misc.PropertiesHelper.values(securityDescription.getParams());

				hdls[2] = DatabaseMethods._createEncryptionDescHdl(securityDescription.getModule(),
				                securityDescription.getType(),
				                securityDescription.getKey(), keys, (keys != null ? keys.length : 0),
				                values, (values != null ? values.length : 0));
			}

			return hdls;
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		catch (LibraryException e)
		{
			throw ExceptionConverter.convert(e, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
	}

	/**
	 * Deletes each entry in order, zero slots included; a null array, as when open fails before
	 * getSecurityHdls returns, is ignored.
	 */
	private void unGetSecurityHdls(long[] hdls)
	{
		if (hdls == null)
		{
			return;
		}

		try
		{
			for (int i = 0; i < hdls.length; i++)
			{
				DatabaseMethods._deleteEncryptionDescHdl(hdls[i]);
			}
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		catch (LibraryException e)
		{
			throw ExceptionConverter.convert(e, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
	}

	/**
	 * Writes value at path/key in the configuration context only when the current entry is missing
	 * or empty (get falls back to ""), so explicitly configured settings win over the defaults
	 * computed here.
	 */
	private void setDefaultConfig(String[] path, String key, String value)
	{
		Context props = getConfiguration();
		try
		{
			if (props.get(path, key, "").length() == 0)
				props.set(path, key, value);
		}
		catch (ContextException e)
		{
			throw getLocalPersManagerFactory().bindingSupport().runtime("Cannot set cache context: " + key, e).Throw();
		}
	}

	/**
	 * Second cache step of open. It runs after the native handle exists because it reads
	 * DatabasePhysicalServerName through getInfo, which throws while hdl is 0. It derives the lock
	 * server host and mode, seeds concurrency and transport defaults, creates the lock service
	 * factory and, for a remote server, links it to the database cache. Nothing happens when there
	 * is no database cache.
	 */
	private void configureDBCache2(Properties configProps)
	{
		if (getDatabaseCache() == null)
			return;

		String physicalServerName;
		try
		{
			// Strips a trailing port, so "dbhost:6006" becomes "dbhost"; any failure, including
			// getInfo on a closed handle, leaves an empty name.
			physicalServerName = getInfo().getProperty("DatabasePhysicalServerName", "");
			int n = physicalServerName.lastIndexOf(":");
			if (n >= 0)
				physicalServerName = physicalServerName.substring(0, n);
		}
		catch (Exception e)
		{
			physicalServerName = "";
		}

		// An empty server name is tolerated only when the lockServer property names the host
		// explicitly.
		if (physicalServerName.length() == 0 && configProps.getProperty(KEY_LOCK_SERVER, "").length() == 0)
			throw getLocalPersManagerFactory().bindingSupport().runtime("Cannot determine physical server name").Throw();

		// A physical server name of LOCAL skips all remote client, sieve and transport settings,
		// and the scheduler defaults to strict2pl instead of sieve.
		boolean isLocal = physicalServerName.equals("LOCAL");

		// Default lock service package, placed in the per-connection property copy before
		// configProps reaches createLockServiceFactory.
		if (!configProps.containsKey("lsfPackage"))
			configProps.put("lsfPackage", "com.midaza.rt.concurrency.odmg");

		// A non-numeric value makes parseInt throw NumberFormatException out of open. The level
		// enables output step by step: above 2 the client, above 3 the sieve and above 4 the
		// transport get verboseMode 5, so level 4 enables client and sieve only.
		int lockServerVerbose = Integer.parseInt(configProps.getProperty(KEY_LOCK_SERVER_VEBOSE, "0"));
		String lockServerMode = configProps.getProperty(KEY_LOCK_SERVER_MODE, (isLocal ? KEY_LOCK_SERVER_STRICT2PL : KEY_LOCK_SERVER_SIEVE));

		setDefaultConfig(new String[]
		                {
		                        "concurrency"
		                }, "scheduler", lockServerMode);

		if (!isLocal)
		{
			setDefaultConfig(new String[]
			                {
			                        "concurrency", "client"
			                }, "timeOut", configProps.getProperty(KEY_LOCK_SERVER_TIMEOUT, DEFAULT_LOCK_SERVER_TIMEOUT));
			if (lockServerVerbose > 2)
				setDefaultConfig(new String[]
				                {
				                        "concurrency", "client"
				                }, "verboseMode", "5");
			setDefaultConfig(new String[]
			                {
			                        "concurrency", "sieve"
			                }, "timeOut", configProps.getProperty(KEY_SIEVE_TIMEOUT, DEFAULT_SIEVE_TIMEOUT));
			setDefaultConfig(new String[]
			                {
			                        "concurrency", "sieve"
			                }, "retries", configProps.getProperty(KEY_SIEVE_RETRIES, DEFAULT_SIEVE_RETRIES));
			if (lockServerVerbose > 3)
				setDefaultConfig(new String[]
				                {
				                        "concurrency", "sieve"
				                }, "verboseMode", "5");
			// Lock server host: the lockServer property if set, otherwise the physical server name
			// found above.
			setDefaultConfig(new String[]
			                {
			                        "transports", "ppjc"
			                }, "host", configProps.getProperty(KEY_LOCK_SERVER, physicalServerName));
			if (lockServerVerbose > 4)
				setDefaultConfig(new String[]
				                {
				                        "transports", "ppjc"
				                }, "verboseMode", "5");
		}

		createLockServiceFactory(configProps);

		// Only a remote setup hands the database cache to the lock service for cache revocation.
		if (!isLocal)
			lsf.setCacheRevocation(getDatabaseCache());
	}

	/**
	 * Opens the native connection and makes this instance usable. Order matters: property copy and
	 * scope first, then security handles and login callback, then the native _open. Only once the
	 * handle is valid come the cache and lock service setup, the superclass open, the class
	 * manager and the reconnect adapter. Library errors are converted, and the security handles
	 * are released in the finally block.
	 */
	public void open(String serverName, String databaseName, int mode,
	                 String user, String password, int port)
	{
		int language = 0;

		long[] securityHdls = null;
		String connectString = handlePort(serverName, port);

		try
		{
			// Maps the ISO language code to a numeric language id for _open; "de" gives 2, "sv"
			// gives 14, and any code not listed leaves 0.
			String languageString = getLanguage();
			// convert string to int
			if (languageString.equalsIgnoreCase("en"))
				language = 1;
			else if (languageString.equalsIgnoreCase("de"))
				language = 2;
			else if (languageString.equalsIgnoreCase("fr"))
				language = 3;
			else if (languageString.equalsIgnoreCase("it"))
				language = 4;
			else if (languageString.equalsIgnoreCase("es"))
				language = 5;
			else if (languageString.equalsIgnoreCase("da"))
				language = 6;
			else if (languageString.equalsIgnoreCase("nl"))
				language = 7;
			else if (languageString.equalsIgnoreCase("fo"))
				language = 8;
			else if (languageString.equalsIgnoreCase("fi"))
				language = 9;
			else if (languageString.equalsIgnoreCase("is"))
				language = 10;
			else if (languageString.equalsIgnoreCase("ga"))
				language = 11;
			else if (languageString.equalsIgnoreCase("no"))
				language = 12;
			else if (languageString.equalsIgnoreCase("pt"))
				language = 13;
			else if (languageString.equalsIgnoreCase("sv"))
				language = 14;

			// Cloned so that later additions such as the lsfPackage default go into this
			// connection's copy and not into the factory's shared properties.
			backendProperties = (Properties) getLocalPersManagerFactory().getBackendProperties("POET").clone();

			databaseScope = new DatabaseScope(databaseName);

			configureDBCache1(backendProperties);

			enableReconnect = false;
			if (backendProperties != null)
			{
				String enable_reconnect = backendProperties.getProperty(
				                                  KEY_ENABLE_RECONNECT, "");
				// The lookup defaults to "", so the system property is used when the key is absent
				// or empty; only the exact lower-case string true enables reconnect.
				if (enable_reconnect == null || enable_reconnect.length() == 0)
					enable_reconnect = System.getProperty(
					                           PROP_ENABLE_RECONNECT);
				enableReconnect = "true".equals(enable_reconnect);
			}

			// Created for this open and passed into _open; the finally block deletes them once
			// _open has used them.
			securityHdls = getSecurityHdls();

			// A null user means the credentials come from the current LoginInfo callback, or there
			// are none.
			DatabaseLoginCallback cbd =
			        getLoginCallback(user, password);

			String[] keys = com.midaza.rt.util.misc.PropertiesHelper.keys(backendProperties);
			String[] values = com.midaza.rt.util.misc.PropertiesHelper.values(backendProperties);

			// Read side of the shared reconnect mutex, held only around the native call and
			// released in finally even when _open throws.
			reconnectSharedLockBegin();
			try
			{
				hdl = com.midaza.rt.backend.poet.DatabaseMethods._open(connectString,
				                databaseName,
				                mode,
				                language,
				                cbd,
				                securityHdls,
				                keys,
				                (keys != null ? keys.length : 0),
				                values,
				                (values != null ? values.length : 0));
			}
			finally
			{
				reconnectSharedLockEnd();
			}

			// Needs hdl to be set: configureDBCache2 reads the server name from the open handle.
			configureDBCache2(backendProperties);

			createLockServiceFactory(backendProperties);

			// connectString already includes the port, and the port is passed separately as well.
			super.open(connectString, databaseName, mode, user, password,
			           port);

			if (backendProperties != null)
			{
				if (backendProperties.getProperty(KEY_USE_JCA_CLASSMANAGER,
				                                  "false").equalsIgnoreCase("true"))
				{
					try
					{
						// Reflective construction through a constructor that takes POETDatabase;
						// any exception, from a missing class to a failing constructor, falls back
						// to the standard POETClassManager.
						classMgr =
						        (POETClassManager) Class.forName(JCA_CLASSMANAGER_CLASS)
						                .getDeclaredConstructor(new Class[]
						                                       {POETDatabase.class}).newInstance(new Object[]
						                {this});
					}
					catch (Exception ex)
					{
						classMgr = new POETClassManager(this);
					}
				}
				else
				{
					classMgr = new POETClassManager(this);
				}
			}
			else
			{
				classMgr = new POETClassManager(this);
			}

			// Created last, with the same login callback that was used for _open.
			if (enableReconnect)
			{
				createReconnectAdapter(cbd);
			}
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		catch (LibraryException e)
		{
			throw ExceptionConverter.convert(e, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		finally
		{
			unGetSecurityHdls(securityHdls);
		}
	}

	/**
	 * Throws the binding's databaseClosed exception when no native handle is held, that is before
	 * open or after close.
	 */
	public void check()
	{
		if (hdl == 0)
			throw getLocalPersManagerFactory().bindingSupport().databaseClosed("(check)").Throw();
	}

	/**
	 * Builds RECONNECT_CLASS through its no-arg constructor and binds it to this database and the
	 * login callback from open. Load and instantiation failures become runtime exceptions; a
	 * ClassCastException or an exception from init propagates unchanged.
	 */
	private void createReconnectAdapter(DatabaseLoginCallback cbd)
	{
		try
		{
			reconnectAdapter = (ReconnectAdapter) Class.forName(RECONNECT_CLASS).newInstance();
			reconnectAdapter.init(this, cbd);
		}
		catch (ClassNotFoundException e)
		{
			throw getLocalPersManagerFactory().bindingSupport().runtime("Reconnect not available. Please make sure " +
					"that the required jar files are in the class path", e).Throw();
		}
		catch (InstantiationException e)
		{
			throw getLocalPersManagerFactory().bindingSupport().runtime("Initialization of reconnect failed", e).Throw();
		}
		catch (IllegalAccessException e)
		{
			throw getLocalPersManagerFactory().bindingSupport().runtime("Initialization of reconnect failed", e).Throw();
		}
	}

	/**
	 * Tears down in a fixed order: superclass state, class manager, native connection, property
	 * copy. A failure from super.close is held until the end so the remaining steps still run, and
	 * is then rethrown wrapped as a runtime exception.
	 */
	public void close()
	{
		RuntimeException saveException = null;

		try
		{
			super.close();
		}
		catch (RuntimeException ex)
		{
			saveException = ex;
		}

		if (classMgr != null)
			classMgr.deinit();

		reconnectSharedLockBegin();
		try
		{
			// hdl is cleared before _close, so check, configure and getInfo see this instance as
			// closed even if the native close fails; library errors from _close are not reported.
			long tmphdl = hdl;
			hdl = 0;

			com.midaza.rt.backend.poet.DatabaseMethods._close(tmphdl);
		}
		catch (LibraryRuntimeException e)
		{
		}
		catch (LibraryException e)
		{
		}
		finally
		{
			reconnectSharedLockEnd();
		}

		backendProperties = null;

		if (saveException != null)
			throw getLocalPersManagerFactory().bindingSupport().runtime(saveException.getMessage(), saveException).Throw();
	}

	/**
	 * Creates a new database from a schema without opening it, leaving hdl untouched. Lookups fall
	 * back in order: dictionaryName then schema, database then the databaseName argument, oneFile
	 * then onefile. The factory's backend properties are passed as they are, without a clone.
	 */
	public void create(String serverName, String databaseName,
	                   String user, String password, int port, Properties props)
	{
		String connectString = handlePort(serverName, port);

		if (props == null)
			throw new NullPointerException("No properties specified for database creation");

		String dictionaryName = props.getProperty("dictionaryName");
		if (dictionaryName == null)
			dictionaryName = props.getProperty("schema");
		if (dictionaryName == null)
			throw getLocalPersManagerFactory().bindingSupport().poetException("schema not specified for database creation").Throw();

		String database = props.getProperty("database");
		if (database == null)
			database = databaseName;

		// A database name of "/" counts as not specified.
		if (database.equals("/"))
			throw getLocalPersManagerFactory().bindingSupport().poetException("database not specified for database creation").Throw();

		String s = props.getProperty("oneFile");
		if (s == null)
			s = props.getProperty("onefile", "false");
		// Only the exact string true selects one-file mode; "TRUE" does not.
		boolean oneFile = s.equals("true");

		// location "same", the default and compared case-insensitively, maps to 1; any other value
		// passes 0.
		int location = 0;
		s = props.getProperty("location", "same");
		if (s.equalsIgnoreCase("same"))
			location = 1;

		Properties backend_properties = getLocalPersManagerFactory().getBackendProperties("POET");

		String databaseServerName = props.getProperty("databaseServerName", null);

		DatabaseLoginCallback cbd = getLoginCallback(user, password);

		reconnectSharedLockBegin();
		try
		{
			String[] keys = com.midaza.rt.util.misc.PropertiesHelper.keys(backend_properties);
			String[] values = com.midaza.rt.util.misc.PropertiesHelper.values(backend_properties);
			com.midaza.rt.backend.poet.DatabaseMethods._create(connectString,
			                dictionaryName,
			                cbd,
			                port,
			                databaseServerName,
			                database,
			                (short) location,
			                oneFile,
			                keys,
			                (keys != null ? keys.length : 0),
			                values,
			                (values != null ? values.length : 0));
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		catch (LibraryException e)
		{
			throw ExceptionConverter.convert(e, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		finally
		{
			reconnectSharedLockEnd();
		}
	}

	/**
	 * Forwards recovery settings to the open handle. When a transaction threshold is given without
	 * an include-user-transactions flag, the flag is derived on a clone so the caller's map is not
	 * changed: threshold "500" adds "true" and "0" adds "false". A non-numeric threshold throws
	 * NumberFormatException.
	 */
	private final void doConfigureRecovery(Properties props) throws LibraryException
	{
		if (props.containsKey(POETDatabaseConstants.TRANSACTION_THRESHOLD)
		    && !props.containsKey(POETDatabaseConstants.INCLUDE_USER_TRANSACTIONS))
		{
			props = (Properties) props.clone();
			String transactionThreshold = props.getProperty(POETDatabaseConstants.TRANSACTION_THRESHOLD);
			if (transactionThreshold != null && Integer.parseInt(transactionThreshold) != 0)
				props.put(POETDatabaseConstants.INCLUDE_USER_TRANSACTIONS, "true");
			else
				props.put(POETDatabaseConstants.INCLUDE_USER_TRANSACTIONS, "false");
		}

		String[] names = com.midaza.rt.util.misc.PropertiesHelper.keys(props);
		String[] values = com.midaza.rt.util.misc.PropertiesHelper.values(props);

		DatabaseMethods._configureRecovery(hdl, names, (names != null ? names.length : 0), values, (values != null ? values.length : 0));
	}

	/**
	 * Reads recovery-state name/value pairs into outputProps; the native call returns how many of
	 * the ten slots it filled, and that count drives stringArraysToProperties.
	 */
	private final void doRecoveryState(Properties outputProps) throws LibraryException
	{
		int size = 10; // upper limit?
		String[] outputNames = new String[size];
		String[] outputValues = new String[size];

		int outputKeys = com.midaza.rt.backend.poet.DatabaseMethods._recoveryState(hdl, outputNames, outputNames.length,
		                                                                         outputValues, outputValues.length);

		stringArraysToProperties(outputNames, outputValues, outputKeys, outputProps);
	}

	/**
	 * Runs a named whole-database utility against the database given by the factory's URL, whether
	 * or not this instance is open. Most utilities call a native function with the connect string,
	 * login callback and backend properties; the recovery switches and external backup open this
	 * instance themselves. Names are compared case-insensitively, and only CHECK sets the return
	 * value; every other utility returns 0.
	 */
	public int admin(String utility, Properties props)
	{
		LocalPersManagerFactory pmf = getLocalPersManagerFactory();
		int ret = 0;
		long[] securityHdls = null;

		// Host, path, credentials and port all come from the factory's URL, not from arguments.
		URL url = pmf.getURL();
		String serverName = url.getHost();
		String databaseName = url.getPath();
		String user = url.getUserName();
		String password = url.getPassword();
		int port = url.getPort();

		// Progress listener passed to the long-running native utilities.
		Progress progress = (Progress) pmf.getAdminProgressResource();

		String connectString = handlePort(serverName, port);

		// The read lock is held for the whole utility, including nested open and close calls,
		// which take the read side again.
		reconnectSharedLockBegin();
		try
		{
			Properties backend_properties = getLocalPersManagerFactory().getBackendProperties("POET");

			// Key format is connectString + "/" + databaseName, so host "srv", port 6006 and
			// database "db" give "srv:6006/db"; while that key is registered, every utility except
			// begin and end external backup is refused.
			if (!utility.equalsIgnoreCase(POETDatabaseConstants.BEGIN_EXTERNAL_BACKUP)
			    && !utility.equalsIgnoreCase(POETDatabaseConstants.END_EXTERNAL_BACKUP)
			    && dbsInExternalBackup.get(connectString + "/" + databaseName) != null)
			{
				throw getLocalPersManagerFactory().bindingSupport().poetException("Can not execute administration utility " + utility + " because ExternalBackup is running on fastobjects://" + connectString + "/" + databaseName).Throw();
			}

			DatabaseLoginCallback cbd = getLoginCallback(user, password);

			securityHdls = getSecurityHdls();

			String[] keys = com.midaza.rt.util.misc.PropertiesHelper.keys(backend_properties);
			String[] values = com.midaza.rt.util.misc.PropertiesHelper.values(backend_properties);

			String[] inputProperties = com.midaza.rt.util.misc.PropertiesHelper.keys(props);
			String[] inputValues = com.midaza.rt.util.misc.PropertiesHelper.values(props);

			// Counts are computed once; the fourth is the length of inputValues and is passed
			// wherever a value count for the input properties is needed.
			int keyCount = (keys != null ? keys.length : 0);
			int valuesCount = (values != null ? values.length : 0);
			int inputCount = (inputProperties != null ? inputProperties.length : 0);
			int outputValuesCount = (inputValues != null ? inputValues.length : 0);

			if (utility.equalsIgnoreCase(POETDatabaseConstants.RECOVER))
			{
				com.midaza.rt.backend.poet.DatabaseMethods._recover(connectString,
				                databaseName,
				                cbd,
				                progress,
				                securityHdls,
				                keys,
				                keyCount,
				                values,
				                valuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.USER_AUTHORIZATION))
			{
				// Only the enable operation is supported; a missing or different value throws.
				String doWhat = props.getProperty("authorization");
				if (doWhat == null)
					throw getLocalPersManagerFactory().bindingSupport().poetException("no authorization operation specified").Throw();
				else if (doWhat.equalsIgnoreCase("enable"))
					com.midaza.rt.backend.poet.DatabaseMethods._userAuthorization(connectString,
					                databaseName,
					                cbd,
					                securityHdls,
					                keys,
					                keyCount,
					                values,
					                valuesCount,
					                inputProperties,
					                inputCount,
					                inputValues,
					                outputValuesCount);
				else
					throw getLocalPersManagerFactory().bindingSupport().poetException("specified authorization operation not supported").Throw();
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.REORGANIZE))
			{
				com.midaza.rt.backend.poet.DatabaseMethods._reorganize(connectString,
				                databaseName,
				                cbd,
				                progress,
				                securityHdls,
				                keys,
				                keyCount,
				                values,
				                valuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.DEFRAGMENT))
			{
				com.midaza.rt.backend.poet.DatabaseMethods._defragment(connectString,
				                databaseName,
				                cbd,
				                progress,
				                securityHdls,
				                keys,
				                keyCount,
				                values,
				                valuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.REINDEX))
			{
				com.midaza.rt.backend.poet.DatabaseMethods._reindex(connectString,
				                databaseName,
				                cbd,
				                progress,
				                securityHdls,
				                keys,
				                keyCount,
				                values,
				                valuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.UPDATE))
			{
				com.midaza.rt.backend.poet.DatabaseMethods._update(connectString,
				                databaseName,
				                cbd,
				                progress,
				                securityHdls,
				                keys,
				                keyCount,
				                values,
				                valuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.DELETE))
			{
				com.midaza.rt.backend.poet.DatabaseMethods._delete(connectString,
				                databaseName,
				                cbd,
				                keys,
				                keyCount,
				                values,
				                valuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.CONVERT))
			{
				com.midaza.rt.backend.poet.DatabaseMethods._convert(connectString,
				                databaseName,
				                cbd,
				                progress,
				                securityHdls,
				                keys,
				                keyCount,
				                values,
				                valuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.RESTORE_BACKUP))
			{
				com.midaza.rt.backend.poet.DatabaseMethods._restoreBackup(connectString,
				                databaseName,
				                cbd,
				                progress,
				                securityHdls,
				                keys,
				                keyCount,
				                values,
				                valuesCount,
				                inputProperties,
				                inputCount,
				                inputValues,
				                outputValuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.BEGIN_EXTERNAL_BACKUP))
			{
				// Synchronizing on the table makes the duplicate check and the put atomic with
				// respect to other BEGIN_EXTERNAL_BACKUP calls.
				synchronized (dbsInExternalBackup)
				{
					if (dbsInExternalBackup.get(connectString + "/" + databaseName) != null)
					{
						throw getLocalPersManagerFactory().bindingSupport().poetException("External Backup already running on fastobjects://" + connectString + "/" + databaseName).Throw();
					}
					try
					{
						// Registered before the open. A failure in open or begin removes the
						// entry again.
						dbsInExternalBackup.put(connectString + "/" + databaseName, this);
						// Opens this same instance in mode 2 with a null user, so credentials come
						// from the current LoginInfo callback. On success the connection stays
						// open, owned by the table entry, until END_EXTERNAL_BACKUP closes it.
						open(connectString,
						     databaseName,
						     2,
						     null,
						     null,
						     0);
						try
						{
							com.midaza.rt.backend.poet.DatabaseMethods._beginExternalBackup(hdl);
						}
						catch (LibraryRuntimeException lre)
						{
							// A failed begin closes the connection just opened before the
							// converted exception leaves; when that exception is a
							// RuntimeException, the handler below removes the table entry.
							close();
							throw ExceptionConverter.convert(lre, getLocalPersManagerFactory().bindingSupport()).Throw();
						}
					}
					catch (com.midaza.rt.backend.poet.LibraryException lex)
					{
						dbsInExternalBackup.remove(connectString + "/" + databaseName);
						throw ExceptionConverter.convert(lex, getLocalPersManagerFactory().bindingSupport()).Throw();
					}
					catch (com.midaza.rt.backend.poet.LibraryRuntimeException rlex)
					{
						dbsInExternalBackup.remove(connectString + "/" + databaseName);
						throw ExceptionConverter.convert(rlex, getLocalPersManagerFactory().bindingSupport()).Throw();
					}
					catch (RuntimeException rex)
					{
						dbsInExternalBackup.remove(connectString + "/" + databaseName);
						throw rex;
					}
				}
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.END_EXTERNAL_BACKUP))
			{
				// The entry is removed first, so the backup counts as ended even if
				// _endExternalBackup fails; the instance that began it, which may not be this one,
				// is closed in finally.
				POETDatabase externalBackuppedDatabase =
				        (POETDatabase) dbsInExternalBackup.remove(connectString + "/" + databaseName);
				if (externalBackuppedDatabase != null)
				{
					// A registered instance whose handle is already 0 was closed elsewhere, so the
					// backup is reported as already ended.
					if (externalBackuppedDatabase.hdl != 0)
					{
						try
						{
							com.midaza.rt.backend.poet.DatabaseMethods._endExternalBackup(externalBackuppedDatabase.hdl);
						}
						finally
						{
							externalBackuppedDatabase.close();
						}
					}
					else
						throw getLocalPersManagerFactory().bindingSupport().poetException("External Backup on fastobjects://" + connectString + "/" + databaseName + " already ended").Throw();
				}
				else
					throw getLocalPersManagerFactory().bindingSupport().poetException("External Backup not running on fastobjects://" + connectString + "/" + databaseName).Throw();
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.VERSION_ALL))
			{
				com.midaza.rt.backend.poet.DatabaseMethods._versionAll(connectString,
				                databaseName,
				                cbd,
				                progress,
				                securityHdls,
				                keys,
				                keyCount,
				                values,
				                valuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.GARBAGE_COLLECTION))
			{
				com.midaza.rt.backend.poet.DatabaseMethods._gc(connectString,
				                databaseName,
				                cbd,
				                keys,
				                keyCount,
				                values,
				                valuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.ADD_SCHEMA))
			{
				// Both schema and masterSchema must be present; the native call receives the
				// database name and the schema.
				String schema = null, masterSchema = null;

				if (props != null)
				{
					schema = props.getProperty(POETDatabaseConstants.SCHEMA,
					                           null);
				}

				if (schema == null)
					throw getLocalPersManagerFactory().bindingSupport().poetException("Must specify schema in properties").Throw();

				if (props.getProperty(POETDatabaseConstants.MASTER_SCHEMA, null) == null)
					throw getLocalPersManagerFactory().bindingSupport().poetException("Must specify masterSchema in properties").Throw();

				com.midaza.rt.backend.poet.DatabaseMethods._addSchema(connectString,
				                databaseName,
				                schema,
				                cbd,
				                keys,
				                keyCount,
				                values,
				                valuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.REMOVE_SCHEMA))
			{
				// Targets the master schema rather than databaseName: _removeSchema receives
				// masterSchema and schema.
				String schema = null, masterSchema = null;

				if (props != null)
				{
					schema = props.getProperty(POETDatabaseConstants.SCHEMA,
					                           null);
				}

				if (schema == null)
					throw getLocalPersManagerFactory().bindingSupport().poetException("Must specify schema in properties").Throw();

				masterSchema = props.getProperty(POETDatabaseConstants.MASTER_SCHEMA, null);
				if (masterSchema == null)
					throw getLocalPersManagerFactory().bindingSupport().poetException("Must specify masterSchema in properties").Throw();

				com.midaza.rt.backend.poet.DatabaseMethods._removeSchema(connectString,
				                masterSchema,
				                schema,
				                cbd,
				                keys,
				                keyCount,
				                values,
				                valuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.UPDATE_MASTER_SCHEMA))
			{
				// Updates the master schema named in props; databaseName is not passed.
				String masterSchema = null;

				if (props != null)
				{
					masterSchema =
					        props.getProperty(POETDatabaseConstants.MASTER_SCHEMA,
					                          null);
				}

				if (masterSchema == null)
					throw getLocalPersManagerFactory().bindingSupport().poetException("Must specify masterSchema in properties").Throw();

				com.midaza.rt.backend.poet.DatabaseMethods._updateMasterSchema(connectString,
				                masterSchema,
				                cbd,
				                keys,
				                keyCount,
				                values,
				                valuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.ENABLE_RECOVERY))
			{
				// Recovery switches need a handle, so this instance is opened in mode 2 and closed
				// again in finally. This branch opens with a null user, so the login comes from
				// the LoginInfo callback; the recovery branches below use the URL's user and
				// password.
				open(connectString,
				     databaseName,
				     2,
				     null,
				     null,
				     0);
				try
				{
					DatabaseMethods._enableRecovery(hdl);
				}
				finally
				{
					close();
				}
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.DISABLE_RECOVERY))
			{
				open(connectString,
				     databaseName,
				     2,
				     user,
				     password,
				     0);
				try
				{
					DatabaseMethods._disableRecovery(hdl);
				}
				finally
				{
					close();
				}
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.FORCE_NO_RECOVERY))
			{
				// Runs without a handle, like FORCE_DISABLE_REPLICATION below, taking the connect
				// string, security handles and backend properties.
				DatabaseMethods._forceNoRecovery(connectString, databaseName, cbd, securityHdls, keys, keyCount, values, valuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.CONFIGURE_RECOVERY))
			{
				open(connectString,
				     databaseName,
				     2,
				     user,
				     password,
				     0);
				try
				{
					doConfigureRecovery(props);
				}
				finally
				{
					close();
				}
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.RECOVERY_STATE))
			{
				open(connectString,
				     databaseName,
				     2,
				     user,
				     password,
				     0);
				try
				{
					// Results are written back into the caller's props.
					doRecoveryState(props);
				}
				finally
				{
					close();
				}
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.FORCE_DISABLE_REPLICATION))
			{
				DatabaseMethods._forceDisableReplication(connectString, databaseName, cbd, securityHdls, keys, keyCount, values, valuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.CHECK))
			{
				// The native check result becomes admin's return value.
				ret = DatabaseMethods._databaseXCheck(connectString,
				                          databaseName,
				                          cbd,
				                          progress,
				                          securityHdls,
				                          keys,
				                          keyCount,
				                          values,
				                          valuesCount,
				                          inputProperties,
				                          inputCount,
				                          inputValues,
				                          outputValuesCount);
			}
			else if (utility.equalsIgnoreCase(POETDatabaseConstants.RECODING))
			{
				DatabaseMethods._databaseRecoding(connectString,
				                           databaseName,
				                           cbd, progress,
				                           securityHdls,
				                           keys,
				                           keyCount,
				                           values,
				                           valuesCount,
				                           inputProperties,
				                           inputCount,
				                           inputValues,
				                           outputValuesCount);
			}
			else
			{
				// Unknown names are rejected, with the name in the message.
				throw getLocalPersManagerFactory().bindingSupport().poetException(utility + " is not a valid administration utility name").Throw();
			}
		}
		catch (LibraryRuntimeException lre)
		{
			throw ExceptionConverter.convert(lre, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		catch (LibraryException lex)
		{
			throw ExceptionConverter.convert(lex, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		finally
		{
			// Security handles are released before the read lock, for every utility and on every
			// failure.
			unGetSecurityHdls(securityHdls);
			reconnectSharedLockEnd();
		}

		return ret;
	}

	/**
	 * Returns the native dictionary handle of the open database; callers pass it in place of hdl
	 * to read dictionary data instead of database file data.
	 */
	private final long getDictionary()
	{
		try
		{
			return com.midaza.rt.backend.poet.DatabaseMethods._getDictionary(hdl);
		}
		catch (LibraryRuntimeException lre)
		{
			throw ExceptionConverter.convert(lre, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		catch (LibraryException lex)
		{
			throw ExceptionConverter.convert(lex, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
	}

	/**
	 * Adds the Dictionary-prefixed names, creation time and file info, then
	 * DictionaryModificationTime as a decimal long converted from the six-int date array.
	 */
	private void getDictionaryProperties(Properties props)
	{
		getProperties("Dictionary", getDictionary(), props);
		int[] dateTimeArray = new int[6];
		DatabaseMethods._getDictModificationTime(getDictionary(), dateTimeArray);
		props.put(DICTIONARY_MODIFICATION_TIME_PROPERTY, Long.toString(TypeConverter.poetDateToLong(dateTimeArray)));
	}

	/**
	 * The same readers applied to the connection handle with the Database prefix.
	 */
	private void getDatabaseProperties(Properties props)
	{
		getProperties("Database", hdl, props);
	}

	/**
	 * Fills props from phdl, which may be a database or a dictionary handle: the seven name
	 * properties by index, the creation time, then data-file and index-file statistics from a
	 * single int array.
	 */
	private final void getProperties(String prefix, long phdl, Properties props)
	{
		try
		{
			for (int i = 0; i < nameKeys.length; ++i)
			{
				props.put(prefix + nameKeys[i],
				          com.midaza.rt.backend.poet.DatabaseMethods._databaseProperty(phdl, i));
			}

			int[] dateTimeArray = new int[6];
			// The date arrives as six ints and is turned into one long by
			// TypeConverter.poetDateToLong before being stored as text.
			DatabaseMethods._getCreationTime(phdl, dateTimeArray);
			props.put(prefix + CREATION_TIME_PROPERTY, Long.toString(TypeConverter.poetDateToLong(dateTimeArray)));

			// Two blocks of fileInfoKeys.length + 1 ints, one per key plus the extra high word of
			// LengthOfFile: 2 × (7 + 1) = 16 ints, with the data file at 0..7 and the index file
			// at 8..15.
			int[] infos = new int[fileInfoKeys.length * 2 + 2];
			DatabaseMethods._getFileInfo(phdl, infos);
			// k walks the ints and j the keys; they stay equal until key 5, where k takes one
			// extra step, so FSMVersion (j = 6) reads int 7.
			for (int k = 0, j = 0; j < fileInfoKeys.length; ++k, ++j)
			{
				if (k == 5)
				{
					// Both words are masked to unsigned 32 bits so a negative low word does not
					// sign-extend over the high word: low -1 and high 1 give 4294967295 |
					// 4294967296 = 8589934591.
					long ul = (((long) infos[k]) & 0xFFFFFFFFL);
					long uh = (((long) infos[++k]) & 0xFFFFFFFFL);
					props.put(prefix + fileInfoKeys[j], Long.toString(ul | (uh << 32)));
				}
				else
				{
					props.put(prefix + fileInfoKeys[j], Integer.toString(infos[k]));
				}
			}
			// Same layout again for the index file, after the data-file block of
			// fileInfoKeys.length + 1 ints, with "Index" added to each key.
			for (int k = 0, j = 0; j < fileInfoKeys.length; ++k, ++j)
			{
				if (k == 5)
				{
					long ul = (((long) infos[k + fileInfoKeys.length + 1]) & 0xFFFFFFFFL);
					long uh = (((long) infos[++k + fileInfoKeys.length + 1]) & 0xFFFFFFFFL);
					props.put(prefix + "Index" + fileInfoKeys[j], Long.toString(ul | (uh << 32)));
				}
				else
				{
					props.put(prefix + "Index" + fileInfoKeys[j],
					          Integer.toString(infos[k + fileInfoKeys.length + 1]));
				}
			}
		}
		catch (LibraryRuntimeException lre)
		{
			throw ExceptionConverter.convert(lre, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		catch (LibraryException lex)
		{
			throw ExceptionConverter.convert(lex, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
	}

	/**
	 * Reads the eight extended counters into props, one int per key; library failures are already
	 * converted inside the method.
	 */
	private final void getPropertiesExtended(String prefix, long phdl, Properties props) throws LibraryException
	{
		int[] extInfo = new int[fileInfoExtendedKeys.length];
		try
		{
			DatabaseMethods._getFileInfoExtended(phdl, extInfo);
		}
		catch (LibraryRuntimeException lre)
		{
			throw ExceptionConverter.convert(lre, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		catch (LibraryException lex)
		{
			throw ExceptionConverter.convert(lex, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		for (int i = 0; i < fileInfoExtendedKeys.length; ++i)
		{
			props.put(prefix + fileInfoExtendedKeys[i], Integer.toString(extInfo[i]));
		}
	}

	/**
	 * Copies six numbers and four strings from the root block of the file behind phdl into props.
	 */
	private final void getPropertiesRootBlock(String prefix, long phdl, Properties props) throws LibraryException
	{
		int[] numData = new int[fileInfoRootBlockNumericKeys.length];
		String[] strData = new String[fileInfoRootBlockStringKeys.length];
		int[] dateTimeArray1 = new int[6];
		int[] dateTimeArray2 = new int[6];
		int[] dateTimeArray3 = new int[6];
		int[] dateTimeArray4 = new int[6];

		try
		{
			DatabaseMethods._getFileInfoRootBlock(phdl,
			                              numData, strData, (strData != null ? strData.length : 0),
			                              dateTimeArray1,
			                              dateTimeArray2,
			                              dateTimeArray3,
			                              dateTimeArray4);
		}
		catch (LibraryRuntimeException lre)
		{
			throw ExceptionConverter.convert(lre, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		catch (LibraryException lex)
		{
			throw ExceptionConverter.convert(lex, getLocalPersManagerFactory().bindingSupport()).Throw();
		}

		for (int i = 0; i < fileInfoRootBlockNumericKeys.length; ++i)
		{
			props.put(prefix + fileInfoRootBlockNumericKeys[i], Integer.toString(numData[i]));
		}

		for (int i = 0; i < fileInfoRootBlockStringKeys.length; ++i)
		{
			// Properties is a Hashtable, which rejects null values, so every string slot must have
			// been filled by the native call.
			props.put(prefix + fileInfoRootBlockStringKeys[i], strData[i]);
		}
	}

	/**
	 * Sets the server's thread count from the NUM_THREADS entry. A null props map raises
	 * NullPointerException in getProperty; a missing or non-numeric value makes Integer.parseInt
	 * throw NumberFormatException. Both become exceptions from poetException.
	 */
	private final void doAdjustServerThreads(Properties props) throws LibraryException
	{
		int numThreads;
		try
		{
			numThreads = Integer.parseInt(props.getProperty(
			                                      POETDatabaseConstants.NUM_THREADS));
		}
		catch (NullPointerException e)
		{
			throw getLocalPersManagerFactory().bindingSupport().poetException(
			                "adjustServerThreads: invalid value for numThread " +
			                "property").Throw();
		}
		catch (NumberFormatException e)
		{
			throw getLocalPersManagerFactory().bindingSupport().poetException(
			                "adjustServerThreads: value for numThread property " +
			                "is not a number").Throw();
		}

		com.midaza.rt.backend.poet.DatabaseMethods._adjustServerThreads(hdl, numThreads);
	}

	/**
	 * Writes only DatabaseLogicalName and DatabasePhysicalName for the connected database.
	 */
	private final void getDatabaseNames(Properties props) throws LibraryException
	{
		// 0 is LogicalName, 1 is PhysicalName
		for (int i = 0; i <= 1; ++i)
		{
			props.put(DATABASE_PROPERTIES_PREFIX + nameKeys[i],
			          com.midaza.rt.backend.poet.DatabaseMethods._databaseProperty(hdl, i));
		}
	}

	/**
	 * The answer is encoded as a key: props gains "true" or "false" with an empty value, so a
	 * caller checks which key is present; reusing one map for two calls can leave both keys in it.
	 */
	private final void doIsExternalBackupRunning(Properties props)
	        throws LibraryException
	{
		if (com.midaza.rt.backend.poet.DatabaseMethods._isExternalBackupRunning(hdl))
		{
			props.put("true", "");
		}
		else
		{
			props.put("false", "");
		}
	}

	/**
	 * Calls _beginExternalBackupWithSwitchBackup on the open handle and copies up to ten returned
	 * pairs into props, but only when the native count is positive.
	 */
	private final void doBeginExternalBackupWithSwitchBackup(Properties props) throws LibraryException
	{
		int size = 10;
		String[] outputNames = new String[size];
		String[] outputValues = new String[size];
		int outputKeys;

		outputKeys = com.midaza.rt.backend.poet.DatabaseMethods._beginExternalBackupWithSwitchBackup(hdl,
		             outputNames,
		             outputNames != null ? outputNames.length : 0,
		             outputValues,
		             outputValues != null ? outputValues.length : 0);
		if (outputKeys > 0)
		{
			stringArraysToProperties(outputNames, outputValues, outputKeys, props);
		}
	}

	/**
	 * Same key-encoded answer as doIsExternalBackupRunning, for incremental backups.
	 */
	private final void doIsIncrementalBackupRunning(Properties props)
	        throws LibraryException
	{
		if (com.midaza.rt.backend.poet.DatabaseMethods._isIncrementalBackupRunning(hdl))
		{
			props.put("true", "");
		}
		else
		{
			props.put("false", "");
		}
	}


	/**
	 * The LOCATION entry is passed as it is, null when absent.
	 */
	private final void doBeginIncrementalBackup(Properties props)
	        throws LibraryException
	{
		String location = props.getProperty(
		                          POETDatabaseConstants.LOCATION);

		com.midaza.rt.backend.poet.DatabaseMethods._beginIncrementalBackup(hdl, location);
	}

	/**
	 * Works like doRecoveryState: up to ten returned pairs are copied by count, and a count of
	 * zero or less copies nothing.
	 */
	private final void doSwitchBackup(Properties props) throws LibraryException
	{
		int size = 10;
		String[] outputNames = new String[size];
		String[] outputValues = new String[size];
		int outputKeys;

		outputKeys = com.midaza.rt.backend.poet.DatabaseMethods._switchBackup(hdl,
		             outputNames,
		             outputNames != null ? outputNames.length : 0,
		             outputValues,
		             outputValues != null ? outputValues.length : 0);
		stringArraysToProperties(outputNames, outputValues, outputKeys, props);
	}

	/**
	 * User name, old password and new password come from props and reach the native call
	 * unchanged, null where absent.
	 */
	private final void doChangeUserPassword(Properties props)
	        throws LibraryException
	{
		String user = props.getProperty(
		                      POETDatabaseConstants.USER_NAME);

		String oldPwd = props.getProperty(
		                        POETDatabaseConstants.OLD_PASSWORD);

		String newPwd = props.getProperty(
		                        POETDatabaseConstants.NEW_PASSWORD);

		com.midaza.rt.backend.poet.DatabaseMethods._changeUserPassword(hdl, user, oldPwd, newPwd);
	}

	/**
	 * Runs a per-connection action on the open handle, chosen by case-insensitive name, with props
	 * as input, output or both depending on the action. Only CHECK gives a non-zero result.
	 * BEGIN_EXTERNAL_BACKUP here works on the existing connection and does not touch the
	 * external-backup table that admin uses.
	 */
	public int configure(String action, Properties props)
	{
		int result = 0;

		// Checked before the lock is taken, so a closed instance fails without touching the mutex.
		if (hdl == 0)
			throw getLocalPersManagerFactory().bindingSupport().databaseClosed(action + ": database is not open").Throw();

		reconnectSharedLockBegin();
		try
		{
			if (action.equalsIgnoreCase(POETDatabaseConstants.ADJUST_SERVER_THREADS))
			{
				doAdjustServerThreads(props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.DATABASE_NAMES))
			{
				getDatabaseNames(props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.DATABASE_INFO))
			{
				getDatabaseProperties(props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.DICTIONARY_INFO))
			{
				getDictionaryProperties(props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.DATABASE_EXTENDED_INFO))
			{
				getPropertiesExtended(DATABASE_PROPERTIES_PREFIX, hdl, props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.DICTIONARY_EXTENDED_INFO))
			{
				// Dictionary variants reuse the same readers, with the dictionary handle in place
				// of hdl.
				getPropertiesExtended(DICTIONARY_PROPERTIES_PREFIX, getDictionary(), props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.DATABASE_ROOT_BLOCK_INFO))
			{
				getPropertiesRootBlock(DATABASE_PROPERTIES_PREFIX, hdl, props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.DICTIONARY_ROOT_BLOCK_INFO))
			{
				getPropertiesRootBlock(DICTIONARY_PROPERTIES_PREFIX, getDictionary(), props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.ENABLE_RECOVERY))
			{
				DatabaseMethods._enableRecovery(hdl);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.DISABLE_RECOVERY))
			{
				DatabaseMethods._disableRecovery(hdl);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.CONFIGURE_RECOVERY))
			{
				doConfigureRecovery(props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.RECOVERY_STATE))
			{
				doRecoveryState(props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.BEGIN_EXTERNAL_BACKUP)
			         || action.equalsIgnoreCase(POETDatabaseConstants.BEGIN_EXTERNAL_BACKUP_WITH_SWITCH_BACKUP))
			{
				doBeginExternalBackupWithSwitchBackup(props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.END_EXTERNAL_BACKUP))
			{
				com.midaza.rt.backend.poet.DatabaseMethods._endExternalBackup(hdl);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.IS_EXTERNAL_BACKUP_RUNNING))
			{
				doIsExternalBackupRunning(props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.BEGIN_INCREMENTAL_BACKUP))
			{
				doBeginIncrementalBackup(props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.END_INCREMENTAL_BACKUP))
			{
				com.midaza.rt.backend.poet.DatabaseMethods._endIncrementalBackup(hdl);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.IS_INCREMENTAL_BACKUP_RUNNING))
			{
				doIsIncrementalBackupRunning(props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.SWITCH_BACKUP))
			{
				doSwitchBackup(props);
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.CHECK))
			{
				String[] name = null;
				String[] value = null;

				name = com.midaza.rt.util.misc.PropertiesHelper.keys(props);
				value = com.midaza.rt.util.misc.PropertiesHelper.values(props);
				// Passes every entry of props as an option and returns the native result.
				result = com.midaza.rt.backend.poet.DatabaseMethods._databaseCheck(hdl,
				                name,
				                (name != null ? name.length : 0),
				                value,
				                (value != null ? value.length : 0));
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.SCAN_EVENT_LOG))
			{
				String[] name = null;
				String[] value = null;

				name = com.midaza.rt.util.misc.PropertiesHelper.keys(props);
				value = com.midaza.rt.util.misc.PropertiesHelper.values(props);
				DatabaseMethods._scanEventLog(hdl,
				                      name, (name != null ? name.length : 0),
				                      value, (value != null ? value.length : 0));
			}
			else if (action.equalsIgnoreCase(POETDatabaseConstants.CHANGE_USER_PASSWORD))
			{
				doChangeUserPassword(props);
			}
			else
			{
				throw getLocalPersManagerFactory().bindingSupport().poetException(
				                action + " is not a valid configure operation name").Throw();
			}
		}
		catch (LibraryRuntimeException lre)
		{
			// Runtime library failures get the action name put before their message; checked ones
			// are converted without it.
			throw ExceptionConverter.convert("Operation: " + action + " ", lre, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		catch (LibraryException lex)
		{
			throw ExceptionConverter.convert(lex, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		finally
		{
			reconnectSharedLockEnd();
		}

		return result;
	}

	/**
	 * Returns the adapter factory's configuration context, loading it on first use. If the context
	 * is null, af.check runs once and the context is read again. An exception from check that
	 * isPoetException accepts becomes a runtime error, any other is rethrown as it is, and a
	 * context still missing afterwards is reported as an internal error.
	 */
	public Context getConfiguration()
	{
		// The unqualified name resolves to the AdapterFactory class in this package, not the
		// field's com.midaza.rt.db.AdapterFactory type; a factory that is not an instance of it
		// fails here with ClassCastException.
		AdapterFactory af = (AdapterFactory) getAdapterFactory();

		if (af == null)
			throw getLocalPersManagerFactory().bindingSupport().runtime("no AdapterFactory is set, please contact technical support").Throw();

		Context properties = af.getContext();

		if (properties == null)
		{
			try
			{
				af.check(getLocalPersManagerFactory());
			}
			catch (RuntimeException e)
			{
				if (getLocalPersManagerFactory().bindingSupport().isPoetException(e))
					throw getLocalPersManagerFactory().bindingSupport().runtime("could not read configuration" + e).Throw();
				else
					throw e;
			}

			properties = af.getContext();

			if (properties == null)
				throw getLocalPersManagerFactory().bindingSupport().runtime("Internal error.  Please contact technical support!").Throw();
		}

		return properties;
	}


	/**
	 * Copies every name from props1 into props2, overwriting equal names; a null map on either
	 * side makes it a no-op.
	 */
	private static void putAll(Properties props1, Properties props2)
	{
		if (props1 == null || props2 == null)
			return;
		Enumeration en = props1.propertyNames();
		while (en.hasMoreElements())
		{
			Object name = en.nextElement();
			props2.put(name, props1.get(name));
		}
	}

	/**
	 * Gathers database properties, then dictionary properties, then puts the connection's backend
	 * properties on top, so a backend key equal to a computed name replaces the computed value.
	 * Failures that isPoetException accepts are wrapped in a runtime error; others pass through.
	 */
	public Properties getInfo()
	{
		if (hdl == 0)
			throw getLocalPersManagerFactory().bindingSupport().databaseClosed(null).Throw();

		try
		{
			Properties infoProperties = new Properties();
			getDatabaseProperties(infoProperties);
			getDictionaryProperties(infoProperties);

			putAll(backendProperties, infoProperties);

			return infoProperties;
		}
		catch (RuntimeException exception)
		{
			if (getLocalPersManagerFactory().bindingSupport().isPoetException(exception))
				throw getLocalPersManagerFactory().bindingSupport().runtime(
				                "Info properties not available due because of: " + exception).Throw();
			else
				throw exception;
		}
	}

	/**
	 * Get the language used in this database connection.
	 * @return the ISO string
	 */
	private String getLanguage()
	{
		String language = getLocalPersManagerFactory().getLanguage();
		// Falls back to the JVM's default locale; for example "de" under a German default, which
		// open maps to 2.
		if (language == null)
			language = Locale.getDefault().getLanguage();
		return language;
	}

	/**
	 * Returns the native encrypted form of pwd; only LibraryRuntimeException is converted.
	 */
	String encrypt(String pwd)
	{
		try
		{
			return com.midaza.rt.backend.poet.DatabaseMethods._encryptPassword(pwd);
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
	}

	/**
	 * An explicit user gets fixed credentials with a limited answer count. Without one, the static
	 * LoginInfo.currentCallback is wrapped if set; otherwise null is returned and the native side
	 * gets no callback.
	 */
	private final DatabaseLoginCallback getLoginCallback(String user,
	                String password)
	{
		DatabaseLoginCallback cbd;
		if (user != null)
			cbd = new DefaultDatabaseLoginCallback(user, password);
		else
		{
			LoginCallback cb = LoginInfo.currentCallback;
			if (cb == null)
				cbd = null;
			else
				cbd = new ForwardDatabaseLoginCallback(cb);
		}
		return cbd;
	}

	/**
	 * Starts secure communication on the current handle with one descriptor built from communce's
	 * module, type and parameters, with no key, in slot 0; slots 1 and 2 stay 0. The array is
	 * released in finally, after the native call has used it.
	 */
	public void startSecureCommunication(SecurityDescription communce)
	{
		long[] securityHdls = new long[3];

		String module = communce.getModule();
		String type = communce.getType();
		Properties params = communce.getParams();

		try
		{
			String[] keys = com.midaza.rt.util.misc.PropertiesHelper.keys(params);
			String[] values = com.midaza.rt.util.misc.PropertiesHelper.values(params);

			securityHdls[0] = DatabaseMethods._createEncryptionDescHdl(module,
			                type,
			                null,
			                keys,
			                keys ==
			                null? 0
			                : keys.
			                length,
			                values,
			                values == null ? 0 : values.length);

			DatabaseMethods._startSecureCommunication(hdl, securityHdls);
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		catch (LibraryException e)
		{
			throw ExceptionConverter.convert(e, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		finally
		{
			unGetSecurityHdls(securityHdls);
		}
	}

	/**
	 * Ends secure communication on the current handle; library errors are converted.
	 */
	public void endSecureCommunication()
	{
		try
		{
			DatabaseMethods._endSecureCommunication(hdl);
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
		catch (LibraryException e)
		{
			throw ExceptionConverter.convert(e, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
	}

	/**
	 * Creation time of the connected database file, as the long that TypeConverter.poetDateToLong
	 * produces from the six-int native date.
	 */
	public final long getCreationTime()
	{
		return getCreationTime(hdl);
	}

	private final long getCreationTime(long phdl)
	{
		int[] date = new int[6];

		DatabaseMethods._getCreationTime(phdl, date);

		return TypeConverter.poetDateToLong(date);
	}

	public ReconnectAdapter getReconnectAdapter()
	{
		return reconnectAdapter;
	}

	/**
	 * Read side of the static reconnectMutex; each begin must be paired with an end in a finally
	 * block, as open, close, create, admin and configure do, and a null mutex from the factory
	 * disables locking.
	 */
	private void reconnectSharedLockBegin()
	{
		if (reconnectMutex != null)
			reconnectMutex.beginRead();
	}

	private void reconnectSharedLockEnd()
	{
		if (reconnectMutex != null)
			reconnectMutex.endRead();
	}

	/**
	 * Exposes the shared mutex so code outside this class can coordinate with the read sections
	 * held here.
	 */
	public static RWMutex getReconnectMutex()
	{
		return reconnectMutex;
	}


	/**
	 * Serialized per instance by synchronizing on this. If reconnect was not enabled at open, a
	 * retryable runtime exception is thrown; otherwise the adapter created in open is asked to
	 * reconnect to host and port, with false as its second argument.
	 */
	public void reconnect(String host, int port)
	{
		synchronized (this)
		{
			if (!enableReconnect)
				throw getLocalPersManagerFactory().bindingSupport(
				                ).canRetryRuntime("Reconnect not enabled").Throw();

			reconnectAdapter.reconnect(host, false, port);
		}
	}

	/**
	 * Sets the server used for reconnect on the current handle; only runtime library errors are
	 * converted.
	 */
	public void setReconnectServer(String serverName)
	{
		try
		{
			DatabaseMethods._setReconnectServer(hdl, serverName);
		}
		catch (LibraryRuntimeException lre)
		{
			throw ExceptionConverter.convert(lre, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
	}

	public String getReconnectServer()
	{
		try
		{
			return DatabaseMethods._getReconnectServer(hdl);
		}
		catch (LibraryRuntimeException lre)
		{
			throw ExceptionConverter.convert(lre, getLocalPersManagerFactory().bindingSupport()).Throw();
		}
	}

	/**
	 * Reports the flag computed by the last open.
	 */
	@Override
	public boolean isReconnectEnabled()
	{
		return enableReconnect;
	}

	public void disableConversionEvents()
	{
	}

	public void enableConversionEvents()
	{
	}

	/**
	 * Event registration is delegated to POETEventManager with this database, and the Resource it
	 * returns is passed back.
	 */
	protected Resource enableOperationEvent(Object operation)
	{
		return POETEventManager.enableOperationEvent(this, operation);
	}


	protected Resource enableConcurrencyEvent(Object listener)
	{
		return POETEventManager.enableConcurrencyEvent(this, listener);
	}

	public Resource enableProgressEvent(Object listener)
	{
		return POETEventManager.enableProgressEvent(this, listener);
	}

	public boolean hasOperationEvents()
	{
		return true;
	}

	/**
	 * Adapts a LoginCallback to the backend callback type: each request asks the wrapped callback
	 * again and copies its user name and password into a new DefaultDatabaseLoginInfo.
	 */
	private static final class ForwardDatabaseLoginCallback implements
	                DatabaseLoginCallback
	{
		LoginCallback odmglogininfo;

		ForwardDatabaseLoginCallback(LoginCallback callback)
		{
			odmglogininfo = callback;
		}

		public DatabaseLoginInfo getDatabaseLoginInfo()
		{
			LoginInfo loginInfo =
			        odmglogininfo.getLoginInfo();
			return new DefaultDatabaseLoginInfo(
			               loginInfo.getUserName(), loginInfo.getPassword());
		}
	}

	/**
	 * Returns the same credentials a limited number of times, then null. retry starts at 1, so the
	 * first request gets loginInfo and the next gets null; setRetry resets the count to 2, so
	 * after one answer and setRetry the calls return info, info, null.
	 */
	public final static class DefaultDatabaseLoginCallback implements
	                DatabaseLoginCallback
	{
		DatabaseLoginInfo loginInfo;
		int retry = 1;

		DefaultDatabaseLoginCallback(String user, String password)
		{
			loginInfo = new DefaultDatabaseLoginInfo(user, password);
		}

		public void setRetry()
		{
			retry = 2;
		}

		public final DatabaseLoginInfo getDatabaseLoginInfo()
		{
			if (retry > 0)
			{
				retry--;
				return loginInfo;
			}
			else
				return null;
		}
	}

	/**
	 * Holds one user name and password pair; the private fields have no setters.
	 */
	private static final class DefaultDatabaseLoginInfo implements
	                DatabaseLoginInfo
	{
		private String userName;
		private String userPwd;

		DefaultDatabaseLoginInfo(String user, String password)
		{
			userName = user;
			userPwd = password;
		}

		public String getUserName()
		{
			return userName;
		}

		public String getPassword()
		{
			return userPwd;
		}
	}

	/**
	 * Static pass-through to the native _initPoetDone.
	 */
	public static boolean initPoetDone()
	{
		return DatabaseMethods._initPoetDone();
	}

}
