package com.midaza.rt.db;

import java.util.Iterator;

/**
 * What a backend offers for watching a database: its event log, the states of its indexes and the
 * clients connected to it. Iterators handed out here are given back to close(Iterator) when the
 * caller is done with them.
 */
public interface DatabaseMonitorAdapter {

	void close();

	void close(Iterator it);

	/**
	 * @return an iterator of DatabaseEventAdapter
	 */
	Iterator getDatabaseEvents(int eventGroup, int minLevel, boolean latestFirst);

	Iterator getIndexInfos(boolean includeAdministrativeClasses);

	void resetIndexInfos(Iterator indexInfoIterator);

	void changeIndexInfoStates(Iterator indexInfoIterator);

	Iterator getClients(boolean includingSelf);
}
