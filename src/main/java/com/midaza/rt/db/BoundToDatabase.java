package com.midaza.rt.db;

/**
 * Receives callbacks from the LocalDatabase that proceeds to close.
 */
public interface BoundToDatabase {
	/**
	 * No database is passed; an implementation needing it must keep its own reference.
	 */
	public void databaseClosed();
}
