/*
 * Monitoring facade over a factory's DatabaseMonitorAdapter that lists database events, index
 * infos and clients, and closes iterators it handed out. Events come back wrapped so that each
 * element is a DatabaseEventInfo, and close(Iterator) unwraps them again before passing them to
 * the adapter. Static helpers query an open persistence manager for database names, info and
 * creation time. Most of them go through DatabaseAdministration.executeConfigCommand, which fills
 * an empty Properties.
 */
package com.midaza.jdo.admin;

import com.midaza.jdo.PersistenceManagerFactories;
import com.midaza.jdo.PersistenceManagers;
import com.midaza.rt.db.DatabaseAdapter;
import com.midaza.rt.db.DatabaseConstants;
import com.midaza.rt.db.DatabaseEventAdapter;
import com.midaza.rt.db.DatabaseMonitorAdapter;
import com.midaza.rt.db.LocalPersistenceManager;

import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

public class DatabaseMonitor implements DatabaseConstants {
	/**
	 * Same values as in Constants: distinct bit flags, with -1 covering all of them.
	 */
	public static final int INFORMATION_EVENTS = 1;

	public static final int ADMINISTRATION_EVENTS = 2;

	public static final int REPLICATION_EVENTS = 4;

	public static final int DATA_CORRUPTION_EVENTS = 8;

	public static final int RESOURCE_FAILURE_EVENTS = 16;

	public static final int ALL_EVENTS = -1;

	public static final int SINCE_DATABASE_CREATION = 0x01;

	public static final int SINCE_LAST_BASE_OPEN = 0x02;

	private DatabaseMonitorAdapter dbMonitorImpl = null;

	private DatabaseMonitor(PersistenceManagerFactory pmf) {
		dbMonitorImpl = PersistenceManagerFactories.cast(pmf)
				.getDatabaseMonitor();
	}

	/**
	 * Each call makes a new wrapper around the monitor adapter that the factory returns; the cast
	 * requires a local factory.
	 */
	public static DatabaseMonitor getDatabaseMonitor(PersistenceManagerFactory pmf) {
		return new DatabaseMonitor(pmf);
	}

	public void close() {
		dbMonitorImpl.close();
	}

	/**
	 * Iterators from getDatabaseEvents are EventIterator wrappers, so the underlying adapter
	 * iterator is passed on instead; any other iterator is passed as it is.
	 */
	public void close(Iterator it) {
		if (it instanceof EventIterator)
			dbMonitorImpl.close(((EventIterator)it).getImpl());
		else
			dbMonitorImpl.close(it);
	}

	public Iterator getDatabaseEvents(int group, int severity, boolean clear) {
		Iterator iter = dbMonitorImpl
			.getDatabaseEvents(group, severity, clear);
		return new EventIterator(iter);
	}

	/**
	 * Unlike events, index infos and clients come straight from the adapter, unwrapped.
	 */
	public Iterator getIndexInfos(boolean from) {
		return dbMonitorImpl.getIndexInfos(from);
	}

	public void resetIndexInfos(Iterator it) {
		dbMonitorImpl.resetIndexInfos(it);
	}

	public void changeIndexInfoStates(Iterator it) {
		dbMonitorImpl.changeIndexInfoStates(it);
	}

	public Iterator getClients() {
		return getClients(false);
	}

	public Iterator getClients(boolean clear) {
		return dbMonitorImpl.getClients(clear);
	}

	/**
	 * Converts lazily: each next() wraps one adapter event, while hasNext and remove pass straight
	 * through.
	 */
	class EventIterator implements Iterator {
		private Iterator eventAdapterIter;

		Iterator getImpl() {
			return eventAdapterIter;
		}

		EventIterator(Iterator iter) {
			eventAdapterIter = iter;
		}

		public boolean hasNext() {
			return eventAdapterIter.hasNext();
		}

		/**
		 * Elements must be DatabaseEventAdapter, or the cast fails.
		 */
		public Object next() {
			DatabaseEventAdapter eventAdapter = (DatabaseEventAdapter) eventAdapterIter
				.next();
			return new DatabaseEventInfo(eventAdapter);
		}

		public void remove() {
			eventAdapterIter.remove();
		}
	}

	/**
	 * The config command's result code is ignored; the names are whatever the command put into
	 * props.
	 */
	public static Properties getDatabaseNames(PersistenceManager pm) {
		Properties props = new Properties();
		DatabaseAdministration.executeConfigCommand(pm, DATABASE_NAMES, props);
		return props;
	}

	/**
	 * Get some internal informations about the opened database.
	 */
	public static Properties getDatabaseInfo(PersistenceManager pm) {
		LocalPersistenceManager lpm = PersistenceManagers.cast(pm);
		DatabaseAdapter db = lpm.getDatabase();
		// Locks on the factory's sync object, not on the persistence manager's as
		// executeConfigCommand does.
		synchronized (db.getLocalPersManagerFactory().getSyncObject()) {
			return db.getInfo();
		}
	}

	/**
	 * Get extended informations about the opened database.
	 */
	public static Properties getDatabaseExtendedInfo(PersistenceManager pm) {
		Properties props = new Properties();
		DatabaseAdministration.executeConfigCommand(pm, "databaseExtendedInfo", props);
		return props;
	}

	// Misspelled alias of getDatabaseExtendedInfo.
	public static Properties getDatabaseExtentedInfo(PersistenceManager pm) {
		return getDatabaseExtendedInfo(pm);
	}
	/**
	 * Returns Extended dictionary informations.
	 */
	public static Properties getDictionaryExtendedInfo(PersistenceManager pm) {
		Properties props = new Properties();
		DatabaseAdministration.executeConfigCommand(pm, "dictionaryExtendedInfo", props);
		return props;
	}

	// Misspelled alias of getDictionaryExtendedInfo.
	public static Properties getDictionaryExtentedInfo(PersistenceManager pm) {
		return getDictionaryExtendedInfo(pm);
	}
	/**
	 * Return the time of database creation.
	 */
	public static Date getCreationTime(PersistenceManager pm) {
		// Read from the persistence manager itself, with no config command and no lock.
		LocalPersistenceManager lpm = PersistenceManagers.cast(pm);
		return lpm.getCreationTime();
	}

}
