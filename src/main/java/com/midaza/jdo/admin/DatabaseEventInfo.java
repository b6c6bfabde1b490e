/*
 * Wraps one database event adapter and forwards every getter and toString to it. The
 * package-private constructor lets only this package create instances, as DatabaseMonitor's event
 * iterator does.
 */
package com.midaza.jdo.admin;

import com.midaza.rt.db.DatabaseEventAdapter;

public class DatabaseEventInfo {
	private DatabaseEventAdapter eventImpl = null;

	DatabaseEventInfo(DatabaseEventAdapter adapter) {
		eventImpl = adapter;
	}

	public int getEventGroup() {
		return eventImpl.getEventGroup();
	}

	public int getEventId() {
		return eventImpl.getEventId();
	}

	public int getErrorCode() {
		return eventImpl.getErrorCode();
	}

	/**
	 * The message is the adapter's error text.
	 */
	public String getEventMessage() {
		return eventImpl.getErrorText();
	}

	public String toString() {
		return eventImpl.toString();
	}
}
