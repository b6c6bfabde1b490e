/*
 * Opens, closes, creates and administers databases by wrapping one JDO PersistenceManagerFactory
 * per open Database, and keeps a static registry from URL string to Database plus a map from
 * factory to Database. open configures the factory and takes an admin PersistenceManager whose
 * presence is what marks the instance as open; close aborts every running transaction, closes the
 * factory and drops both registry entries. Per-thread ThreadManagers, kept in thread2mgr, hold the
 * transactions that bind, lookup and unbind delegate to. Inner adapter classes turn ODMG listeners
 * into JDO listeners and rewrap each JDO event for them. Database listeners share one static
 * broadcaster for every instance.
 */
package com.midaza.odmg;

import com.midaza.jdo.Events;
import com.midaza.jdo.PersistenceManagerFactories;
import com.midaza.jdo.PersistenceManagers;
import com.midaza.jdo.admin.DatabaseAdministration;
import com.midaza.jdo.admin.DatabaseMonitor;
import com.midaza.jdo.admin.Encryption;
import com.midaza.jdo.admin.SecurityDescription;
import com.midaza.jdo.event.CompoundOperationEvent;
import com.midaza.jdo.event.OperationEvent;
import com.midaza.jdo.event.PersistentObjectEvent;
import com.midaza.jdo.event.PersistentObjectListener;
import com.midaza.jdo.event.ReadVetoException;
import com.midaza.jdo.event.ReconnectEvent;
import com.midaza.jdo.event.ReconnectListener;
import com.midaza.jdo.event.WriteVetoException;
import com.midaza.odmg.event.ConcurrencyListener;
import com.midaza.odmg.event.ConversionEventSupport;
import com.midaza.odmg.event.ConversionListener;
import com.midaza.odmg.event.DatabaseEvent;
import com.midaza.odmg.event.DatabaseEventSupport;
import com.midaza.odmg.event.OperationEventSupport;
import com.midaza.odmg.event.OperationListener;
import com.midaza.odmg.event.PersistentObjectEventSupport;
import com.midaza.odmg.event.ProgressEventSupport;
import com.midaza.odmg.event.ProgressListener;
import com.midaza.odmg.event.ReconnectEventSupport;
import com.midaza.odmg.event.TransactionEventSupport;
import com.midaza.odmg.misc.ODMGBindingSupport;
import com.midaza.odmg.misc.ThreadManager;
import com.midaza.odmg.misc.WrappedODMGException;
import com.midaza.odmg.util.MapOfObjectToObject;
import com.midaza.odmg.util.SetOfObject;
import com.midaza.rt.net.URL;
import com.midaza.rt.util.event.Broadcaster;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.odmg.DatabaseClosedException;
import org.odmg.DatabaseOpenException;
import org.odmg.ODMGException;
import org.odmg.ObjectNameNotUniqueException;
import org.odmg.TransactionInProgressException;
import org.odmg.TransactionNotInProgressException;

/**
 * Interface to the database.
 * <P>
 * Getting a reference to a <code>Database</code> object:
 *   <ul>
 *   <li> <code>Database.current()</code> to get the single open database.
 *   <li> <code>Database.getDatabases()</code> to get all opened databases.
 *   <li> <code>Database.getTransactions()</code> to get all running transactions of a database.
 *   </ul>
 */
public final class Database implements Naming, org.odmg.Database {

	/**
	 * Factory created by open and reset to null by close or by a failed open; every
	 * PersistenceManager this object hands out comes from it, so it must be set before
	 * getFreshPersistenceManager runs.
	 */
	private PersistenceManagerFactory myPmf;
	/**
	 * Transactions detached from their thread managers but still reported by _getTransactions
	 * while they are open; created on first use and guarded by the thread2mgr monitor.
	 */
	private HashSet deregisteredTxns = null;
	/**
	 * PersistenceManager taken at open and used for monitoring, configuration and encryption
	 * calls; isOpen tests only whether it is non-null.
	 */
	private PersistenceManager adminPm = null;
	private ReconnectEventSupport myReconnectEventSupport = null;
	/**
	 * Lets _pt_get find the Database that owns a factory; filled at the end of a successful open
	 * and emptied in close, both while holding staticSyncObject.
	 */
	private static final Map imp2db = new HashMap();

	/**
	 * These values equal notOpen through openExclusive declared below, so either set of names can
	 * be passed to open.
	 */
	public static final int NOT_OPEN = 0, OPEN_READ_ONLY = 1, OPEN_READ_WRITE = 2, OPEN_EXCLUSIVE = 3;

	// Object to lock around changes to static DB variables

	private static Object staticSyncObject = new Object();
	/**
	 * One entry per open database, keyed by the URL string given to open; current, getDatabases
	 * and assertNotOpen read it, and it is locked on its own monitor.
	 */
	private static MapOfObjectToObject databases = new MapOfObjectToObject();

	private URL url;
	/**
	 * Keeps the mode of the last open attempt, even a failed one; getAccessMode hides it behind
	 * NOT_OPEN whenever adminPm is null.
	 */
	private int accessMode = notOpen;
	public final static int notOpen = 0, openReadOnly = 1, openReadWrite = 2, openExclusive = 3, openSharedReadOnly = 4, openSharedReadWrite = 5;
	/**
	 * Realm name to a map of property to value; open looks up the realm named by the factory's
	 * connection URL and admin looks up the realm named by the URL it is given.
	 */
	private static Map additionalProperties = new HashMap();
	/**
	 * Thread to ThreadManager; its monitor also guards deregisteredTxns.
	 */
	private MapOfObjectToObject thread2mgr = new MapOfObjectToObject();

	/**
	 * Static, so a database listener hears the open and close events of every Database in the VM.
	 */
	private static Broadcaster broadcaster;
	/**
	 * Listener methods resolved once in the static block and used as dispatch keys.
	 */
	private static Method _preOpen_,  _postOpen_,  _preClose_,  _postClose_ = null;

	//..........................
	// Misc Helpers
	//..........................

	void addDeregisteredTransaction(Transaction d) {
		synchronized (thread2mgr) {
			if (deregisteredTxns == null) {
				deregisteredTxns = new HashSet();
			}
			deregisteredTxns.add(d);
		}
	}

	/**
	 * Does nothing when no transaction was ever added.
	 */
	void removeDeregisteredTransaction(Transaction d) {
		synchronized (thread2mgr) {
			if (deregisteredTxns == null) {
				return;
			}
			deregisteredTxns.remove(d);
		}
	}

	/**
	 * Returns null for a factory that belongs to no open Database.
	 */
	public static Database _pt_get(PersistenceManagerFactory pmf) {
		return (Database) imp2db.get(pmf);
	}

	static {
		broadcaster = Broadcaster.create();
		_preOpen_ = Broadcaster.locate(com.midaza.odmg.event.DatabaseListener.class, "preOpen");
		_postOpen_ = Broadcaster.locate(com.midaza.odmg.event.DatabaseListener.class, "postOpen");
		_preClose_ = Broadcaster.locate(com.midaza.odmg.event.DatabaseListener.class, "preClose");
		_postClose_ = Broadcaster.locate(com.midaza.odmg.event.DatabaseListener.class, "postClose");
	}

	/**
	 * Like current, but throws DatabaseClosedException after notifying EventServices when no
	 * database is open; NoUniqueDatabaseException from current passes through unchanged.
	 */
	static Database currentNotNull() {
		Database db = Database.current();
		if (db == null) {
			DatabaseClosedException exc = new DatabaseClosedException();
			EventServices._pt_notifyRuntimeException(exc);
			throw exc;
		}
		return db;
	}

	/**
	 * The lookup is by the exact string used at open, so only a textually identical URL counts as
	 * already open.
	 */
	private static void assertNotOpen(String url) throws DatabaseOpenException {
		Database db = (Database) databases.get(url);
		if (db != null) {
			DatabaseOpenException doe = new DatabaseOpenException(db.toString() + " already open");
			EventServices._pt_notifyException(doe);
			throw doe;
		}
	}

	/**
	 *
	 * opens a database.
	 *
	 * @param urlString an absolute path to a database, local or remote.
	 * @param accessMode one of OPEN_READ_ONLY, OPEN_READ_WRITE, OPEN_EXCLUSIVE,
	 *              openSharedReadOnly or openSharedReadWrite
	 *
	 */
	public void open(String urlString, int accessMode) throws org.odmg.ODMGException {
		// Dispatched before the mode check and before any Database is registered, so the event
		// carries the URL string and listeners also see attempts that then fail.
		broadcaster.dispatch(_preOpen_, new DatabaseEvent(urlString, DatabaseEvent.PRE_OPEN));
		// Accepts 1 through 5 (OPEN_READ_ONLY up to openSharedReadWrite); 0, negative values or 6
		// and above raise POETException.
		if (!(accessMode >= OPEN_READ_ONLY && accessMode <= openSharedReadWrite))
			throw new POETException("invalid access mode " + accessMode);
		// Checking and registering under one lock keeps a concurrent open, create or admin of the
		// same URL from slipping in between.
		synchronized (staticSyncObject) {
			assertNotOpen(urlString);
			PersistenceManagerFactory fact = null;
			try {
				ODMGBindingSupport.enable();

				// A malformed string throws here and is caught by the Throwable handler below.
				URL url = new com.midaza.rt.net.URL(urlString);

				fact = PersistenceManagerFactories.getFactory();
				PersistenceManagerFactories.setIncludeOdmgBuiltInTypes(fact, true);
				PersistenceManagerFactories.setNestedTransactionsEnabled(fact, true);
				// Clones are passed, so the factory never holds the Configuration's own Properties
				// objects.
				PersistenceManagerFactories.setTransactionProperties(fact, (Properties) Configuration.current().getTransactionProperties().clone());
				PersistenceManagerFactories.setLanguage(fact, Configuration.current().getLanguage());
				PersistenceManagerFactories.setBackendProperties(fact, "fastobjects", (Properties) Configuration.current().getBackendProperties("fastobjects").clone());
				// Set before the factory is usable; if a later step fails the field keeps this
				// value, but isOpen stays false and getAccessMode still reports NOT_OPEN.
				this.accessMode = accessMode;
				// Only mode 1 marks the factory read-only; this method passes no other mode to the
				// factory.
				if (this.accessMode == OPEN_READ_ONLY) {
					PersistenceManagerFactories.setReadOnly(fact, true);
				}
				fact.setConnectionURL(url.toString());
				// Security descriptions come from the realm named by the factory's connection URL
				// string, so setProperty must be called with that same string before opening.
				DatabaseAdministration.setSecurityDescriptions(fact, getProperties(fact.getConnectionURL()));
				// myPmf must be assigned before getFreshPersistenceManager, which reads it;
				// assigning adminPm is what makes isOpen true.
				myPmf = fact;
				adminPm = getFreshPersistenceManager(false);
				this.url = url;
				synchronized (databases) {
					databases.put(urlString, this);
				}
				imp2db.put(myPmf, this);
			} catch (WrappedODMGException ex) {
				discardFactory(fact);
				throw ex.getWrappedException();
			} catch (Throwable ex) {
				discardFactory(fact);
				throw new com.midaza.odmg.POETRuntimeException("MalformedURL", ex);
			}
		}
		// Sent outside the lock and only after registration succeeded.
		broadcaster.dispatch(_postOpen_, new DatabaseEvent(this, DatabaseEvent.POST_OPEN));
	}

	/**
	 * Sets or removes an additional property for the given realm.
	 * @param realm String
	 * @param property String
	 * @param setIt Object, the value to store, or null to remove the property
	 * @return Object, the previous value
	 */
	public static Object setProperty(String realm, String property, Object setIt) {
		// Example: setProperty("r","a",v) creates realm r and returns null;
		// setProperty("r","a",null) then returns v, removes a and drops r because it is empty.
		// Passing null for an unknown realm returns null and creates nothing.
		synchronized (additionalProperties) {
			Map realms = (Map) additionalProperties.get(realm);
			if (realms == null) {
				if (setIt == null) {
					return null;
				}
				// The inner map is synchronized because getProperties hands it out and callers
				// read it after this lock is released.
				realms = com.midaza.rt.util.misc.Collections.synchronizedMap(new HashMap());
				additionalProperties.put(realm, realms);
			}
			if (setIt != null) {
				return realms.put(property, setIt);
			}
			Object prev = realms.get(property);
			realms.remove(property);
			if (realms.size() == 0) {
				additionalProperties.remove(realm);
			}
			return prev;
		}
	}

	/**
	 * Returns the live inner map or null, not a copy.
	 */
	private static Map getProperties(String realm) {
		synchronized (additionalProperties) {
			return (Map) additionalProperties.get(realm);
		}
	}

	/**
	 *
	 * close a database. 
	 * Running transactions are aborted before the database is closed.
	 * 
	 */
	public void close() throws org.odmg.ODMGException {
		// Dispatched before assertOpen, so closing a closed database still notifies preClose and
		// then throws DatabaseClosedException.
		broadcaster.dispatch(_preClose_, new DatabaseEvent(this, DatabaseEvent.PRE_CLOSE));
		synchronized (staticSyncObject) {
			assertOpen();
			// Transactions are aborted while the factory is still open, since aborting needs their
			// PersistenceManagers.
			abortRunningTransactions();
			try {
				PersistenceManagerFactories.closeAll(myPmf);
			} catch (WrappedODMGException ex) {
				throw ex.getWrappedException();
			} finally {
				imp2db.remove(myPmf);
				myPmf = null;
				adminPm = null;
				// The transactions of the closed database are bound to no thread any more.
				synchronized (thread2mgr) {
					thread2mgr.clear();
				}
				synchronized (databases) {
					databases.remove(url.toString());
				}
			}
		}
		// Not reached when closing throws.
		broadcaster.dispatch(_postClose_, new DatabaseEvent(this, DatabaseEvent.POST_CLOSE));
	}

	/**
	 * Moves this database's registry entry from its old URL string to the new one and updates url;
	 * nothing changes when no entry exists under the old URL's string.
	 */
	public void _pt_rewireURLafterReconnect(String urlString) {
		synchronized (databases) {
			try {
				URL url = new com.midaza.rt.net.URL(urlString);
				URL prevURL = this.url;
				Database db = (Database) databases.remove(prevURL.toString());
				if (db != null) {
					databases.put(urlString, db);
					this.url = url;
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				throw new com.midaza.odmg.POETRuntimeException("MalformedURL", ex);
			}
		}
	}

	/**
	 *
	 * create a database. 
	 * @param url the database to create
	 * @param properties database attributes
	 *
	 */
	public static void create(String url, Properties properties) throws org.odmg.ODMGException {
		// Only refuses a URL that is currently open; the new database is not opened.
		synchronized (staticSyncObject) {
			try {
				ODMGBindingSupport.enable();
				assertNotOpen(url);
				DatabaseAdministration.create(url, properties);
			} catch (WrappedODMGException ex) {
				throw ex.getWrappedException();
			}
		}
	}

	/**
	 * Administration operations on a database that is not open.
	 *
	 * @param urlString the database
	 * @param dbOperation a jdo administration operation
	 * @param dbAttributes optional product attributes
	 * @param progressListener optional listener for progress events
	 */
	public static void admin(String urlString, String dbOperation, Properties dbAttributes, ProgressListener progressListener) throws org.odmg.ODMGException {
		// The caller's listener is wrapped as a JDO progress listener, and the properties stored
		// for this URL realm are passed along.
		synchronized (staticSyncObject) {
			assertNotOpen(urlString);
			try {
				DBProgressListener pl = null;
				if (progressListener != null) {
					pl = new DBProgressListener(progressListener);
				}
				ODMGBindingSupport.enable();
				DatabaseAdministration.admin(urlString, dbOperation, dbAttributes, 
						getProperties(urlString), pl);
			} catch (WrappedODMGException ex) {
				throw ex.getWrappedException();
			}
		}
	}

	/**
	 * Same as the four-argument form with no progress listener.
	 */
	public static void admin(String urlString, String dbOperation, Properties dbAttributes) throws org.odmg.ODMGException {
		admin(urlString, dbOperation, dbAttributes, null);
	}

	/**
	 * Modify Schema Configuration
	 * @param classDefinitionFiles class definition files
	 * @param schemaConfiguration schema configuration properties
	 * @throws ODMGException
	 */
	public void configure(String classDefinitionFiles, Properties schemaConfiguration) throws org.odmg.ODMGException {
		// Runs through adminPm under the static lock, so it cannot interleave with open or close.
		synchronized (staticSyncObject) {
			assertOpen();
			try {
				PersistenceManagers.configure(adminPm, classDefinitionFiles, schemaConfiguration);
			} catch (WrappedODMGException ex) {
				throw ex.getWrappedException();
			}
		}
	}

	/**
	 * Naming calls use the calling thread's transaction and throw
	 * TransactionNotInProgressException when the thread has none.
	 */
	public void bind(Object object, String objectName) throws org.odmg.ObjectNameNotUniqueException {
		getTransactionNotNull().bind(object, objectName);
	}

	public Object lookup(String objectName) throws org.odmg.ObjectNameNotFoundException {
		return getTransactionNotNull().lookup(objectName);
	}

	public void unbind(String objectName) throws org.odmg.ObjectNameNotFoundException {
		getTransactionNotNull().unbind(objectName);
	}

	/**
	 * Get the currently open Database.
	 * <blockquote><pre>
	 * Database db = Database.current();
	 * </pre></blockquote>
	 * The method throws:
	 * <ul>
	 *   <li><code>NoUniqueDatabaseException</code> if more than one Database is open</li>
	 * </ul>
	 *
	 * @return the current open database in this VM, or null if it did not find a
	 * database.
	 */
	public static Database current() {
		// Zero open databases returns null, exactly one returns it, two or more throw
		// NoUniqueDatabaseException.
		synchronized (databases) {
			Iterator i = databases.values().iterator();
			if (!i.hasNext())
				return null;
			Database db = (Database) i.next();
			if (i.hasNext())
				throw new NoUniqueDatabaseException();
			return db;
		}
	}

	public static Database[] getDatabases() {
		synchronized (databases) {
			// Returns a snapshot; databases opened or closed later do not change the array.
			Database[] returnValue = new Database[databases.size()];
			int _n = 0;
			for (Iterator i = databases.values().iterator(); i.hasNext();)
				returnValue[_n++] = (Database) i.next();
			return returnValue;
		}
	}

	/**
	 * @return true if this database is open
	 */
	public boolean isOpen() {
		return adminPm != null;
	}

	/**
	 * get the URL of this database
	 * @return the URL, or null if none is set
	 */
	public String getURL() {
		return url == null ? null : url.toString();
	}

	public String getName() {
		return url == null ? null : url.getPath();
	}

	public String getHost() {
		return url == null ? null : url.getHost();
	}

	public String getServer() {
		return url == null ? null : getProtocol() + "://" + getHost();
	}

	public String getProtocol() {
		return url == null ? null : url.getProtocol();
	}

	/**
	 * The enumerated access mode of this database instance.
	 * If the database has been closed, this method will return
	 *   <b>NOT_OPEN</b>.
	 * Return values:
	 * <ul>
	 *   <li><b>NOT_OPEN</b></li>
	 *   <li><b>OPEN_READ_ONLY</b></li>
	 *   <li><b>OPEN_READ_WRITE</b></li>
	 *   <li><b>OPEN_EXCLUSIVE</b></li>
	 *   <li><b>openSharedReadOnly</b></li>
	 *   <li><b>openSharedReadWrite</b></li>
	 * </ul>
	 *
	 * @returns the enumerated access mode of this database instance
	 */
	public int getAccessMode() {
		if (!isOpen())
			return NOT_OPEN;
		return accessMode;
	}

	/**
	 * Returns information about the open database.
	 *
	 * @return     Properties    the database information
	 *
	 */
	public java.util.Properties getInfo() {
		// Locks this instance rather than the static lock, so it can run alongside open or close
		// of another database.
		synchronized (this) {
			assertOpen();
			return DatabaseMonitor.getDatabaseInfo(adminPm);
		}
	}

	/**
	 * returns all names of objects bound to this database.
	 */
	public Iterator getObjectNames() {
		return getTransactionNotNull().getObjectNames();
	}

	/**
	 * If no creation time is available, this method will return null.
	 *
	 * @return the database creation time
	 */
	public java.util.Date getCreationTime() {
		// The monitor's time of 0 ms is treated as no creation time and yields null.
		long millis = DatabaseMonitor.getCreationTime(adminPm).getTime();
		return millis == 0L ? null : new java.util.Date(millis);
	}

	/**
	 *
	 * return printable information about this database
	 * 
	 */
	public String toString() {
		return !isOpen() ? "database closed" : "database " + url.toString();
	}

	/**
	 *
	 * Two databases are considered equal if
	 *
	 * <ol>
	 *   <li>The database URL are equal</li>
	 *   <li>AND the return values of {@link #getCreationTime()} are identical</li>
	 * </ol>
	 * @param value the object to compare
	 *
	 * @return true if value represents the same database instance as
	 * this object
	 */
	public boolean equals(Object value) {
		// Equal when both URLs are set and equal and both creation times are null or equal; each
		// side asks the monitor through its own adminPm.
		if (value == this)
			return true;
		if (value == null)
			return false;
		if (!(value instanceof Database))
			return false;
		Database other = (Database) value;
		if (other.url == null || url == null)
			return false;
		if (!other.url.equals(url))
			return false;
		java.util.Date mine = getCreationTime();
		java.util.Date theirs = other.getCreationTime();
		return mine == null ? theirs == null : mine.equals(theirs);
	}

	/**
	 * returns an int derived from the database creation time
	 *
	 * @see          #getCreationTime()
	 * @see          #equals(java.lang.Object)
	 * @see          java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Keeps the low 32 bits of the creation time in milliseconds, so equal databases,
		// including two with no creation time (0 ms), hash alike.
		return (int) DatabaseMonitor.getCreationTime(adminPm).getTime();
	}

	/**
	 * Returns this so a call can be chained onto the check.
	 */
	public Database assertOpen() {
		if (!isOpen()) {
			DatabaseClosedException exc = new DatabaseClosedException();
			EventServices._pt_notifyRuntimeException(exc);
			throw exc;
		}
		return this;
	}

	public ObjectManager getObjectManager() {
		return currentThreadManager().getObjectManager();
	}

	/**
	 * With an ObjectManager, its PersistenceManager's transaction is reused, and an already active
	 * one is refused with TransactionInProgressException; without one, a fresh non-reusable
	 * PersistenceManager is taken from the factory.
	 */
	javax.jdo.Transaction createTransaction(ObjectManager om) {
		assertOpen();
		if (om != null) {
			if (PersistenceManagers.hasActiveTransaction(om.getPersistenceManager())) {
				throw new TransactionInProgressException("parallel transactions not implemented in ObjectManager");
			}
			return om.getPersistenceManager().currentTransaction();
		}
		return getFreshPersistenceManager(false).currentTransaction();
	}

	PersistenceManager getFreshPersistenceManager(boolean isReusable) {
		PersistenceManager pm = myPmf.getPersistenceManager();
		PersistenceManagers.setReusable(pm, isReusable);
		return pm;
	}

	private void setPmf(PersistenceManagerFactory p) {
		myPmf = p;
	}

	/**
	 * Null is ignored; the fields are cleared only when the discarded factory is the current one,
	 * and errors from closing it are dropped so the original failure is what the caller sees.
	 */
	private void discardFactory(PersistenceManagerFactory fact) {
		if (fact == null)
			return;
		if (myPmf == fact) {
			myPmf = null;
			adminPm = null;
		}
		try {
			PersistenceManagerFactories.closeAll(fact);
		} catch (Throwable t) {
		}
	}

	public PersistenceManagerFactory getPmf() {
		return myPmf;
	}

	public PersistenceManager getAdminPm() {
		return adminPm;
	}

	public Transaction getTransaction() {
		return currentThreadManager().getTransaction();
	}

	/**
	 * Throws DatabaseClosedException when closed and TransactionNotInProgressException when the
	 * thread has no transaction, after notifying EventServices of either.
	 */
	Transaction getTransactionNotNull() {
		assertOpen();
		Transaction t = getTransaction();
		if (t == null) {
			TransactionNotInProgressException t1 = new TransactionNotInProgressException("no transaction running on " + this);
			EventServices._pt_notifyRuntimeException(t1);
			throw t1;
		}
		return t;
	}

	/**
	 * Union of every thread manager's transactions plus the detached ones that are still open; the
	 * set removes duplicates and is a snapshot, so callers can abort while iterating.
	 */
	private SetOfObject/*[Transaction]*/_getTransactions() {
		SetOfObject set = new SetOfObject();
		synchronized (thread2mgr) {
			for (Iterator i = thread2mgr.values().iterator(); i.hasNext();) {
				for (Iterator r = ((ThreadManager) i.next()).getTransactions(); r.hasNext();) {
					set.add(r.next());
				}
			}
			if ((deregisteredTxns != null) && (deregisteredTxns.size() > 0)) {
				for (Iterator i = deregisteredTxns.iterator(); i.hasNext();) {
					Transaction t = (Transaction) i.next();
					if (t.isOpen()) {
						set.add(t);
					}
				}
			}
		}
		return set;
	}

	/**
	 * Returns null rather than an empty array when the database is closed.
	 */
	public Transaction[] getTransactions() {
		if (!isOpen())
			return null;
		SetOfObject set = _getTransactions();
		Transaction[] a = new Transaction[set.size()];
		set.copyInto(a);
		return a;
	}

	/**
	 * Creates the manager on first use; entries leave the map through removeThreadManager, and all
	 * of them when the database closes.
	 */
	ThreadManager getThreadManager(Thread t) {
		synchronized (thread2mgr) {
			ThreadManager m = (ThreadManager) thread2mgr.get(t);
			if (m == null) {
				m = new ThreadManager(t);
				thread2mgr.put(t, m);
			}
			return m;
		}
	}

	ThreadManager getCurrentThreadManagerOrNull() {
		synchronized (thread2mgr) {
			return (ThreadManager) thread2mgr.get(Thread.currentThread());
		}
	}

	/**
	 * Returns true when the thread has no manager or its manager was removed; false, leaving the
	 * entry in place, while the manager still holds transactions or object managers.
	 */
	boolean removeThreadManager(Thread t) {
		synchronized (thread2mgr) {
			ThreadManager m = (ThreadManager) thread2mgr.get(t);
			if (m == null) {
				return true;
			} else {
				if (m.size() == 0 && !m.hasObjectManagers()) {
					thread2mgr.remove(t);
					return true;
				} else {
					return false;
				}
			}
		}
	}

	ThreadManager currentThreadManager() {
		return getThreadManager(Thread.currentThread());
	}

	/**
	 * Each open transaction gets a warning and is then aborted repeatedly until its level reaches
	 * 0, which unwinds nested levels one by one.
	 */
	private void abortRunningTransactions() {
		for (Iterator i = _getTransactions().iterator(); i.hasNext();) {
			Transaction txn = (Transaction) i.next();
			if (txn.isOpen()) {
				new ODMGWarning("database close forces abort of " + txn.toString());
				while (txn.getLevel() > 0)
					txn.abort();
			}
		}
	}

	/**
	 * Each call returns a new adapter, but all of them feed the one static broadcaster.
	 */
	static DatabaseEventSupport getEventSupport() {
		return new DatabaseEventSupport() {
				public void addDatabaseListener(com.midaza.odmg.event.DatabaseListener l) {
					broadcaster.addListener(l);
					}
				public void removeDatabaseListener(com.midaza.odmg.event.DatabaseListener l) {
					broadcaster.removeListener(l);
				}
		};
	}

	/**
	 * Unlike database listeners, transaction listeners are kept per Database instance.
	 */
	Broadcaster txnBroadcaster = Broadcaster.create();
	TransactionEventSupport getTransactionEventSupport() {
		assertOpen();
		return new TransactionEventSupport() {
			public void addTransactionListener(com.midaza.odmg.event.TransactionListener l) { txnBroadcaster.addListener(l); }
			public void removeTransactionListener(com.midaza.odmg.event.TransactionListener l) { txnBroadcaster.removeListener(l); }
		};
	}

	private void subscribeConvEvent(ConversionListener l) {
	}

	private static ObjectId jdoid2id(OperationEvent je) {
		return ObjectId._pt_fromId(je.getObjectId());
	}

	// Conversion listeners

	private Broadcaster convBroadcaster = Broadcaster.create();
	/**
	 * Conversion listeners are registered once per instance on this broadcaster; one
	 * DBConversionListener forwards JDO conversion events to it.
	 */
	private Method _converted = Broadcaster.locate(ConversionListener.class, "converted");

	/**
	 * Adapter that is both the ODMG-facing registration point and the listener registered with the
	 * JDO factory.
	 */
	class DBConversionListener implements ConversionEventSupport, com.midaza.jdo.event.ConversionListener {

		public void converted(com.midaza.jdo.event.ConversionEvent ce) {
			// The success flag is copied into the ODMG event and read back afterwards, so ODMG
			// listeners can change the outcome the JDO layer sees.
			com.midaza.odmg.event.ConversionEvent e =  new com.midaza.odmg.event.ConversionEvent(
				Database.this, ce.getDestinationObject(), 
				ce.getSourceFields(), 
				ce.getImplicitConversionFailures());
			e.setConversionSucceeded(ce.getConversionSucceeded());
			convBroadcaster.dispatch(_converted, e);
			ce.setConversionSucceeded(e.getConversionSucceeded());	
		}

		public void addConversionListener(ConversionListener listener) {
			synchronized (Database.this) {
				// Only the first ODMG listener registers the adapter with the factory, so the
				// factory holds it at most once.
				if (!convBroadcaster.hasListener()) Events.addConversionListener(getPmf(), this);
				convBroadcaster.addListener(listener);
			}
		}
	
		public void removeConversionListener(ConversionListener listener) {
			synchronized (Database.this) {
				convBroadcaster.removeListener(listener);
				// The adapter is removed from the factory once the last ODMG listener is gone.
				if (!convBroadcaster.hasListener()) Events.removeConversionListener(getPmf(), this);
			}
		}
	}

	private DBConversionListener conversionListener = new DBConversionListener();

	ConversionEventSupport getConversionEventSupport() {
		assertOpen();
		return conversionListener;
	}

	// Operation Listeners

	HashMap opWrapper = new HashMap();
	HashMap cuWrapper = new HashMap();

	class DBOperationListener implements com.midaza.jdo.event.OperationListener {
		OperationListener odmgListener;
		public int linkcount;
		DBOperationListener (OperationListener l) { odmgListener = l; linkcount =1 ; }

		/**
		 * Each callback passes the event's id converted through jdoid2id and a fixed code for the
		 * event kind.
		 */
		public void deleted(OperationEvent jdoevent) {
			odmgListener.deleted(new com.midaza.odmg.event.OperationEvent(Database.this,
					jdoid2id(jdoevent), 4));
		}

		public void updated(OperationEvent jdoevent) {
			odmgListener.updated(new com.midaza.odmg.event.OperationEvent(Database.this,
					jdoid2id(jdoevent), 1));
		}

		public void inserted(OperationEvent jdoevent) {
			odmgListener.inserted(new com.midaza.odmg.event.OperationEvent(Database.this,
					jdoid2id(jdoevent), 8));
		}

		public void occurred(CompoundOperationEvent ce) {
		}
	}

	class DBConcurrencyListener implements com.midaza.jdo.event.ConcurrencyListener {
		ConcurrencyListener odmgListener;
		public int linkcount;
		DBConcurrencyListener (ConcurrencyListener l) { odmgListener = l; linkcount =1 ; }

		public void locked(OperationEvent jdoevent) {
			odmgListener.locked(new com.midaza.odmg.event.OperationEvent(Database.this,
					jdoid2id(jdoevent), 16));
		}

		public void unlocked(OperationEvent jdoevent) {
			odmgListener.unlocked(new com.midaza.odmg.event.OperationEvent(Database.this,
					jdoid2id(jdoevent), 32));
		}
	}

	class DBOperationEventSupport implements OperationEventSupport {
		final Object source;
		/**
		 * Extents and object ids are replaced by their implementation objects, since those are
		 * what the JDO event layer registers listeners on.
		 */
		DBOperationEventSupport(Object src) {
			if (src instanceof Extent) {
				src = ((Extent) src).getImplementation();
			}
			if (src instanceof ObjectId) {
				src = ((ObjectId) src)._pt_getInternalId();
			}
			source = src;
		}

		/**
		 * Example: two adds set the count to 2; one remove lowers it to 1 and keeps the mapping; a
		 * second remove reaches 0 and drops it. Removing a listener never added returns null.
		 */
		private com.midaza.jdo.event.OperationListener wrapper(OperationListener l, boolean link) {
			DBOperationListener lw = (DBOperationListener) opWrapper.get(l);
			if (link) {
				if (lw == null) {
					lw = createDBOperationListener(l);
					opWrapper.put(l, lw);
				}
				else {
					lw.linkcount++;
				}
			}
			else {
				if (lw != null) {
					lw.linkcount--;
					if (lw.linkcount==0) {
						opWrapper.remove(l);
					}
				}
			}
			return lw;
		}

		private com.midaza.jdo.event.ConcurrencyListener wrapper(ConcurrencyListener l, boolean link) {
			DBConcurrencyListener lw = (DBConcurrencyListener) cuWrapper.get(l);

			if (link) {
				if (lw == null) {
					lw = createDBConcurrencyListener(l);
					cuWrapper.put(l, lw);
				}
				else {
					lw.linkcount++;
				}
			}
			else {
				if (lw != null) {
					lw.linkcount--;
					if (lw.linkcount==0) {
						cuWrapper.remove(l);
					}
				}
			}

			return lw;
		}

		public void addOperationListener(OperationListener l) {
			// Locks the Database because opWrapper and cuWrapper are plain HashMaps shared by all
			// supports of this instance.
			synchronized (Database.this) {
				Events.addOperationListener(getPmf(), source, wrapper(l,true));
			}
		}

		public void removeOperationListener(OperationListener l) {
			synchronized (Database.this) {
				Events.removeOperationListener(getPmf(), source, wrapper(l,false));
			}
		}

		public void addConcurrencyListener(ConcurrencyListener l) {
			synchronized (Database.this) {
				Events.addConcurrencyListener(getPmf(), source, wrapper(l,true));
			}
		}
	
		public void removeConcurrencyListener(ConcurrencyListener l) {
			synchronized (Database.this) {
				Events.removeConcurrencyListener(getPmf(), source, wrapper(l,false));
			}
		}

	}

	OperationEventSupport getOperationEventSupport(Object source) {
		assertOpen();
		return new DBOperationEventSupport(source);
	}

	// Progress Listeners

	class TxnProgressEventSupport implements ProgressEventSupport {
		Transaction myTxn;
		TxnProgressEventSupport(Transaction t) { myTxn = t; }

		/**
		 * Registers on the transaction's own PersistenceManager, so progress is reported only for
		 * that transaction.
		 */
		public void addProgressListener(ProgressListener listener) {
			myTxn.assertOpen();
			PersistenceManager lpm = myTxn.getImplementation().getPersistenceManager();
			DBProgressListener pl = new DBProgressListener(listener,lpm);
			// Keyed by the ODMG listener, so adding the same listener twice replaces the stored
			// adapter with the newer one.
			odmg2jdoProgressListener.put(listener,pl);
			Events.addProgressListener(lpm,pl);
		}

		public void removeProgressListener(ProgressListener listener) {
			// The adapter remembers its PersistenceManager, so removal works without the
			// transaction.
			DBProgressListener pl = (DBProgressListener) odmg2jdoProgressListener.remove(listener);
			if (pl != null) Events.removeProgressListener(pl.getPm(),pl);
		}
	}

	/**
	 * Registers on the whole factory rather than on one PersistenceManager.
	 */
	class DBProgressEventSupport implements ProgressEventSupport {
		public void addProgressListener(ProgressListener listener) {
			DBProgressListener pl = new DBProgressListener(listener);
			odmg2jdoProgressListener.put(listener,pl);
			Events.addProgressListener(myPmf,pl);
		}

		public void removeProgressListener(ProgressListener listener) {
			com.midaza.jdo.event.ProgressListener pl =
				(com.midaza.jdo.event.ProgressListener) odmg2jdoProgressListener.remove(listener);
			Events.removeProgressListener(myPmf,pl);

		}
	}


	/**
	 * Both maps are shared by every support object of this instance.
	 */
	HashMap odmg2jdoReconnectListener = new HashMap();
	HashMap odmg2jdoProgressListener = new HashMap();

	class DBReconnectEventSupport implements ReconnectEventSupport {
		public void addReconnectListener(com.midaza.odmg.event.ReconnectListener l) {
			ReconnectListener jdoListener = createDBReconnectListener(l);
			odmg2jdoReconnectListener.put(l, jdoListener);
			Events.addReconnectListener(myPmf, jdoListener);
		}

		public void removeReconnectListener(com.midaza.odmg.event.ReconnectListener l) {
			// The adapter stored at add time is what gets removed from the factory.
			ReconnectListener jdoListener = (ReconnectListener) odmg2jdoReconnectListener.remove(l);
			Events.removeReconnectListener(myPmf, jdoListener);
		}
	}

	class DBReconnectListener implements ReconnectListener {
		com.midaza.odmg.event.ReconnectListener odmgListener;
		DBReconnectListener (com.midaza.odmg.event.ReconnectListener odmgListener) { this.odmgListener = odmgListener; }

		public boolean disconnected(ReconnectEvent ev) {
			return odmgListener.disconnected(new com.midaza.odmg.event.ReconnectEvent(ev));
		}

		public void reconnectSucceeded(ReconnectEvent ev) {
			odmgListener.reconnectSucceeded(new com.midaza.odmg.event.ReconnectEvent(ev));
		}

		public boolean reconnectFailed(ReconnectEvent ev) {
			return odmgListener.reconnectFailed(new com.midaza.odmg.event.ReconnectEvent(ev));
		}
	}

	private HashMap odmg2jdoPersistentObjectListeners = new HashMap();

	class JdoPersistentObjectListener implements PersistentObjectListener {
		private com.midaza.odmg.event.PersistentObjectListener odmgListener;
		private PersistenceManager myPm;
		/**
		 * Keeps the PersistenceManager it was registered on so removal can find it again.
		 */
		JdoPersistentObjectListener(PersistenceManager pm, com.midaza.odmg.event.PersistentObjectListener l) {
			myPm = pm;
			odmgListener = l;
		}

		PersistenceManager getPm() { return myPm; }

		public void activated(PersistentObjectEvent je) {
			// Each JDO event is wrapped in a new ODMG event before forwarding.
			odmgListener.activated(new com.midaza.odmg.event.PersistentObjectEvent(je));
		}

		public void deactivated(PersistentObjectEvent je) {
			odmgListener.deactivated(new com.midaza.odmg.event.PersistentObjectEvent(je));
		}

		public void preRead(PersistentObjectEvent je) throws ReadVetoException {
			odmgListener.preRead(new com.midaza.odmg.event.PersistentObjectEvent(je));
		}

		public void postRead(PersistentObjectEvent je) {
			odmgListener.postRead(new com.midaza.odmg.event.PersistentObjectEvent(je));
		}

		public void preModify(PersistentObjectEvent je) {
		}

		public void preWrite(PersistentObjectEvent je) throws WriteVetoException {
			odmgListener.preWrite(new com.midaza.odmg.event.PersistentObjectEvent(je));
		}

		public void postWrite(PersistentObjectEvent je) {
			odmgListener.postWrite(new com.midaza.odmg.event.PersistentObjectEvent(je));
		}

		public void preDelete(PersistentObjectEvent je) {
			odmgListener.preDelete(new com.midaza.odmg.event.PersistentObjectEvent(je));
		}

		public void postDelete(PersistentObjectEvent je) {
			odmgListener.postDelete(new com.midaza.odmg.event.PersistentObjectEvent(je));
		}
	}

	class TxnPersistentObjectEventSupport implements PersistentObjectEventSupport {
		private Transaction txn;

		TxnPersistentObjectEventSupport(Transaction t) { txn = t; }

		/**
		 * Fails through assertOpen on the transaction when it is not open; otherwise registers on
		 * that transaction's PersistenceManager.
		 */
		public void addPersistentObjectListener(com.midaza.odmg.event.PersistentObjectListener listener) {
			txn.assertOpen();
			PersistenceManager lpm = txn.getPersistenceManager();
			PersistentObjectListener jdoListener = createJdoPersistentObjectListener(lpm,listener);
			odmg2jdoPersistentObjectListeners.put(listener,jdoListener);
			Events.addPersistentObjectListener(lpm,jdoListener);
		}

		public void removePersistentObjectListener(com.midaza.odmg.event.PersistentObjectListener listener) {
			JdoPersistentObjectListener jdoListener = (JdoPersistentObjectListener) odmg2jdoPersistentObjectListeners.remove(listener);
			if (jdoListener != null) Events.removePersistentObjectListener(jdoListener.getPm(),jdoListener);
		}
	}

	/**
	 * A null transaction selects database-wide progress events on the factory; otherwise events
	 * are limited to that transaction.
	 */
	ProgressEventSupport getProgressEventSupport(Transaction txn) {
		assertOpen();

		if (txn != null) {
			return new TxnProgressEventSupport(txn);
		}
		else {
			return new DBProgressEventSupport();
		}
	}

	ReconnectEventSupport getReconnectEventSupport() {
		assertOpen();
		// Created on first use and then reused, so all callers share one reconnect listener map.
		if (myReconnectEventSupport == null) myReconnectEventSupport = new DBReconnectEventSupport();
		return myReconnectEventSupport;
	}

	PersistentObjectEventSupport getPersistentObjectEventSupport(Transaction txn) {
		assertOpen();
		return new TxnPersistentObjectEventSupport(txn);
	}

	public void deletePersistent(Object o) {
		ObjectServices.of(this).delete(o);
	}

	/**
	 * Binds without a name through the current transaction, which throws
	 * TransactionNotInProgressException when none is running; an ObjectNameNotUniqueException is
	 * caught and not passed on.
	 */
	public void makePersistent(Object o) {
		try {
			bind(o, null);
		} catch (ObjectNameNotUniqueException e) {
		}
	}

	public void startSecureCommunication(String certificateName, String providerName, Properties properties) throws ODMGException {
		assertOpen();
		try {
			SecurityDescription description =
					new SecurityDescription(certificateName, providerName, properties);
			// Encryption is switched on through adminPm, so the database must be open.
			Encryption.startSecureCommunication(adminPm, description);
		} catch (WrappedODMGException ex) {
			throw ex.getWrappedException();
		}
	}

	public void endSecureCommunication() throws ODMGException {
		assertOpen();
		try {
			// Switches encryption off for the same adminPm that startSecureCommunication used.
			Encryption.endSecureCommunication(adminPm);
		} catch (WrappedODMGException ex) {
			throw ex.getWrappedException();
		}
	}

	private PersistentObjectListener createJdoPersistentObjectListener(PersistenceManager pm, com.midaza.odmg.event.PersistentObjectListener listener) {
			return new JdoPersistentObjectListener(pm,listener);
		}
	
	private com.midaza.jdo.event.ReconnectListener createDBReconnectListener(com.midaza.odmg.event.ReconnectListener l) {
			return new DBReconnectListener(l);
		}
	
	private DBConcurrencyListener createDBConcurrencyListener(ConcurrencyListener l) {
			return new DBConcurrencyListener(l);
		}
		
		private DBOperationListener createDBOperationListener(OperationListener l) {
			return new DBOperationListener(l);
		}
		
}
