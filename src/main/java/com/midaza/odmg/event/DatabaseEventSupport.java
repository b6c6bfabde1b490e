/*
 * Registers and unregisters listeners for database open and close events.
 */
package com.midaza.odmg.event;

public interface DatabaseEventSupport {

    public void addDatabaseListener(DatabaseListener l);

    public void removeDatabaseListener(DatabaseListener l);
}
