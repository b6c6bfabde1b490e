package com.midaza.rt.db;

import java.util.Date;
import java.util.Iterator;

/**
 * Operations used to administrate a database server.
 **/
public interface ServerAdministrationAdapter {

    /**
     * Closes the server connection.
     */
    public void close();

    /**
     * Closes the server connections given by an iterator.
     * @param closeSet the iterator of connections to be closed.
     */
    public void close(Iterator closeSet);

    /**
     * Shuts the database server down.
     *
     * @param mode the shutdown mode.
     */
    public void shutDown(int mode);

    /**
     * Gets an iterator over all clients attached to the server.
     */
    public Iterator getAllClients();

    /**
     * Returns a reference that identifies a client connection.
     */
    public Object getClient(int connId);

    /**
     * Kills a client connection given the client identifier.
     * @param clientId the identifier of the client.
     **/
    public void killClient(int clientId);

    /**
     * Gets the verbose level for debugs, errors and warnings.
     **/
    public int getVerbose();

    /**
     * Sets the verbose level of debug, warning and error messages.
     **/
    public void setVerbose(int v);

    /**
     * Change the number of threads in a particular thread pool.
     * @param type the kind of thread pool
     * @param threads the number of threads
     **/
    public void changeThreadCount(int type, int threads);

    /**
     * Write a debug message.
     *
     * @param msg string to log
     */
    public void debug(String msg);

    /**
     * Returns the system time on the server machine.
     ***/
    public Date getSystemTime();

    /**
     * Adds a license.
     **/
    public void registerLicense(String license);

    /**
     * Removes a license.
     **/
    public void unregisterLicense(int flag);

    /**
     * Returns how many licenses are registered.
     */
    public int getNumberOfRegisteredLicenses();

    /**
     * Returns the registered license at the given index.
     */
    public String getRegisteredLicense(int index);

    /**
     * Runs a server test.
     **/
    public Object testServer(int code, int num);
}
