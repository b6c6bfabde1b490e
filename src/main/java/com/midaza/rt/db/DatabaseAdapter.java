package com.midaza.rt.db;

import com.midaza.jdo.admin.SecurityDescription;
import com.midaza.rt.util.resource.Resource;

import java.util.Properties;

/**
 * A DatabaseAdapter adapts the runtime to a database connection.
 */
public interface DatabaseAdapter {

    ////////////////////////////////////////
    // Allow user to connect to an existing
    // database given server connection string and database name.
    ///////////////////////////////////////
    void open(String host, String dbname, int statelessApplicationCallMode, String user, String password, int sessionTimeout);

    /**
     * Disconnect from the database.
     */
    void close();

    Properties getInfo();
    /**
     * Create a database.
     */
    void create(String servername,
                String dbname,
                String user,
                String password,
                int ospagesize,
                Properties info);

    ////////////////////////////////////////
    // the adapter must be able to deal with administrative requests
    ///////////////////////////////////////
    int admin(String cmd, Properties args);

    /**
     * Configures the named database with the given properties. The meaning of the int result is
     * left to the implementation.
     */
    int configure(String dbname, Properties info);

    ////////////////////////////////////////
    // Allow user to reconnect to a database
    ///////////////////////////////////////
    void reconnect(String dbName, int mode);

    ////////////////////////////////////////
    // Specify a standby server name
    ///////////////////////////////////////
    void setReconnectServer(String serverName);

    ////////////////////////////////////////
    // Name of the standby server
    ///////////////////////////////////////
    String getReconnectServer();

    /**
     * Reconnect is controlled by reconnect and the standby server set through setReconnectServer.
     */
    boolean isReconnectEnabled();

    /**
     * Start routing conversion events to the registered
     * conversion event listener.
     */
    void enableConversionEvents();

    /**
     * The opposite of {@code enableConversionEvents}.
     */
    void disableConversionEvents();

    /**
     * Create a managed resource that forwards progress events
     * to the given listener.
     */
    Resource enableProgressEvent(Object listener);

    /**
     * Secure communication is described by the given SecurityDescription. endSecureCommunication
     * is the counterpart that ends it.
     */
    void startSecureCommunication(SecurityDescription securityDesc);

    void endSecureCommunication();

    long getCreationTime();

    /**
     * Gives access to the factory for local persistence managers tied to this adapter.
     */
    LocalPersManagerFactory getLocalPersManagerFactory();

    boolean hasOperationEvents();

    AdapterFactory getAdapterFactory();

}
