package com.midaza.odmg.admin;

import com.midaza.odmg.Database;

import java.util.Iterator;

/**
 * DatabaseMonitor provides database information, log events,...
 *
 */
public class DatabaseMonitor
{
  	// Severities
	static public final int INFORMATION_EVENTS 		    = 1;
	/**
	 * Severities are distinct bits, so they can be combined. For example, INFORMATION_EVENTS |
	 * DATA_CORRUPTION_EVENTS is 1 | 8 = 9. ALL_EVENTS is -1 with every bit set, so it covers all
	 * of them.
	 */
	static public final int ADMINISTRATION_EVENTS 		= 2;
	static public final int REPLICATION_EVENTS			= 4;
	static public final int DATA_CORRUPTION_EVENTS	 	= 8;
	static public final int RESOURCE_FAILURE_EVENTS 	= 16;
	static public final int ALL_EVENTS				    = -1;
	
	// Event processing
	static public final int SINCE_DATABASE_CREATION = 1;
	/**
	 * The history values are alternatives, not bit flags; pass exactly one.
	 */
	static public final int SINCE_LAST_BASE_OPEN = 2;
	
	private com.midaza.jdo.admin.DatabaseMonitor jdoDbMonitor = null;
	
	/**
	 * Private: instances come only from getDatabaseMonitor.
	 */
	private DatabaseMonitor(com.midaza.jdo.admin.DatabaseMonitor impl)
	{
		jdoDbMonitor = impl;
	}
	
	/**
	 * Retrieve a database monitor instance for a currently opened database
	 *
	 * @param 	db database
	 * @return	database monitor for specified database
	 * @see   	#close
	 *
	 */
	public static DatabaseMonitor getDatabaseMonitor(Database db)
	{
		// Each call wraps a new monitor obtained for the database's PMF, and the caller must close
		// it.
		return new DatabaseMonitor(com.midaza.jdo.admin.DatabaseMonitor.getDatabaseMonitor(db.getPmf()));
	}
	
	/**
	 * Destroy this database monitor.
	 * <P><B>Attention:</B>  A DatabaseMonitor has to be closed with a call of the close() method.
	 * @see   #getDatabaseMonitor
	 */
	public void close()
	{
		jdoDbMonitor.close();
	 }
	
	/**
	 * Closes an iterator for retrieving database events and DatabaseIndexInfos or clients
	 *
	 * @param 	iter iterator for retrieving database events, DatabaseIndexInfos or clients
	 * @see   	#getDatabaseEvents, #getIndexInfos, #getClients 
	 *
	 */
	public void close(Iterator iter)
	{
		// Dispatches on the wrapper type to unwrap the underlying iterator. Any iterator other
		// than the three wrappers reaches the last branch and fails its ClientIterator cast. A
		// null iter passes that cast and then fails on getImpl.
		if (iter instanceof EventIterator)
			jdoDbMonitor.close(((EventIterator)iter).getImpl());
		else if (iter instanceof IndexInfoIterator)
			jdoDbMonitor.close(((IndexInfoIterator)iter).getImpl());
		else
			jdoDbMonitor.close(((ClientIterator)iter).getImpl());
	}
	
	/**
	 * Retrieve a list of events.
	 *
	 * @param severities defines the severities of the events to be returned. Values can be added i.e
	 *			- INFORMATION_EVENTS
	 *			- ADMINISTRATION_EVENTS
	 *			- REPLICATION_EVENTS
	 *			- DATA_CORRUPTION_EVENTS
	 *			- RESOURCE_FAILURE_EVENTS
	 *			- ALL_EVENTS
	 * @param history defines the time from when the events have to be returned. Values are i.e
	 *			- SINCE_DATABASE_CREATION
	 *			- SINCE_LAST_BASE_OPEN
	 * @param clear defines whether the log events should be lost (from the database) after the
	 *			individual events are returned
	 * @return Iterator of DatabaseEventInfo
	 *
	 */
	 public Iterator getDatabaseEvents(int severities, int history, boolean clear)
	 {
		// The raw iterator is wrapped so that next returns DatabaseEventInfo objects. Pass this
		// wrapper back to close(Iterator).
		Iterator iter = jdoDbMonitor.getDatabaseEvents(severities,history,clear);
		return new EventIterator(iter);
	}

	/**
	 * Retrieve all known object indices.
	 *
	 * @param ignoreTransientIndex defines whether transient indices
	 * 		  should be ignored
	 * @return Iterator of DatabaseIndexInfo
	 *
	 */
	 public Iterator getIndexInfos(boolean ignoreTransientIndex)
	 {
		Iterator iter = jdoDbMonitor.getIndexInfos(ignoreTransientIndex);
		return new IndexInfoIterator(iter);
	}
	
	/**
	 * Reset object index information statistics
	 *
	 * @param iter iterator of object index information to be processed
	 *
	 */
	 public void resetIndexInfos(Iterator iter)
	 {
		// Precondition: iter must be the IndexInfoIterator returned by getIndexInfos. Any other
		// Iterator throws ClassCastException at this cast.
		jdoDbMonitor.resetIndexInfos(((IndexInfoIterator)iter).getImpl());
	}
	 
	/**
	 * Change object index states of database object indices
	 * 
	 * @param iter iterator of object indices to be processed
	 *
	 */
	 public void changeIndexInfoStates(Iterator iter)
	{
		// Same precondition as resetIndexInfos: only an IndexInfoIterator from getIndexInfos is
		// accepted.
		jdoDbMonitor.changeIndexInfoStates(((IndexInfoIterator)iter).getImpl());
	}
	
	/**
	 * Retrieve information about all connected clients.
	 *
	 * @return Iterator of ClientInfo
	 *
	 */
	 public Iterator getClients()
	 {
		// Same as getClients(false).
		return getClients(false);
	 }
	 
	/**
	 * Retrieve information about all connected clients.
	 *
	 * @param withStats defines whether the statistics for all clients
  	 * 		  should be reset or not
	 * @return Iterator of ClientInfo
	 *
	 */
	 public Iterator getClients(boolean withStats)
	 {
		Iterator iter = jdoDbMonitor.getClients(withStats);
		return new ClientIterator(iter);
	}

	// INTERNAL USE ONLY...
	class IndexInfoIterator implements Iterator
	{
		private Iterator jdoIndexInfoIter;
		
		Iterator getImpl()
		{
			return jdoIndexInfoIter;
		}
		
		IndexInfoIterator(Iterator iter)
		{
			jdoIndexInfoIter = iter;
		}

		public boolean 	hasNext() 
		{
			return jdoIndexInfoIter.hasNext();
		}

		public Object 	next()
		{
			// Elements must be admin DatabaseIndexInfo objects, or the cast throws. Each call
			// builds a new wrapper.
			com.midaza.jdo.admin.DatabaseIndexInfo jdo_next = (com.midaza.jdo.admin.DatabaseIndexInfo) jdoIndexInfoIter.next();
			return new DatabaseIndexInfo(jdo_next);
		}

		public void 	remove() 
		{
			// Removal goes straight to the underlying iterator.
			jdoIndexInfoIter.remove();
		}
	}

	// INTERNAL USE ONLY...
	class ClientIterator implements Iterator
	{
		private Iterator jdoClientIter;
		
		Iterator getImpl()
		{
			return jdoClientIter;
		}
		
		ClientIterator(Iterator iter)
		{
			jdoClientIter = iter;
		}

		public boolean 	hasNext() 
		{
			return jdoClientIter.hasNext();
		}

		public Object 	next()
		{
			// Elements must be admin ClientInfo objects, or the cast throws.
			com.midaza.jdo.admin.ClientInfo jdo_next = (com.midaza.jdo.admin.ClientInfo) jdoClientIter.next();
			return new ClientInfo(jdo_next);
		}

		public void 	remove() 
		{
			jdoClientIter.remove();
		}
	}

	// INTERNAL USE ONLY...
	class EventIterator implements Iterator
	{
		private Iterator jdoEventIter;
		
		Iterator getImpl()
		{
			return jdoEventIter;
		}
		
		EventIterator(Iterator iter)
		{
			jdoEventIter = iter;
		}

		public boolean 	hasNext() 
		{
			return jdoEventIter.hasNext();
		}

		public Object 	next()
		{
			// read current db event
			com.midaza.jdo.admin.DatabaseEventInfo jdo_next = (com.midaza.jdo.admin.DatabaseEventInfo) jdoEventIter.next();
			return new DatabaseEventInfo(jdo_next);
		}

		public void 	remove() 
		{
			jdoEventIter.remove();
		}
	}
}
