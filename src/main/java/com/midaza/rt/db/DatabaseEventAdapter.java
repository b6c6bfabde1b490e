package com.midaza.rt.db;

/**
 * One entry of a database's event log, as a backend reports it.
 */
public interface DatabaseEventAdapter {

	int getEventGroup();

	int getEventId();

	int getErrorCode();

	String getErrorText();
}
