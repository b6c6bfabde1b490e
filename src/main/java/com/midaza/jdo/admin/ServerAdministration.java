/*
 * Wraps a database-server administration adapter, obtained from a JDO PersistenceManagerFactory,
 * behind a public API for managing server threads, clients, licenses, verbosity, shutdown and
 * connection tests. The static getServerAdministration factory builds an instance, and every other
 * method except close() forwards its call to the single held adapter. close() releases that
 * adapter and clears the reference, so the instance cannot be used again afterwards.
 */
package com.midaza.jdo.admin;

import com.midaza.jdo.PersistenceManagerFactories;
import com.midaza.rt.db.ServerAdministrationAdapter;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.Iterator;

import javax.jdo.PersistenceManagerFactory;

public class ServerAdministration {

    /**
     * The one adapter every method delegates to; close() sets it to null, so any other method
     * called after close() throws NullPointerException.
     */
    private ServerAdministrationAdapter serverAdministrationImpl = null;

    private ServerAdministration(PersistenceManagerFactory persManagerFactory)
	throws MalformedURLException {
	// The factory is first converted by PersistenceManagerFactories.cast and then asked to make
	// the adapter; any MalformedURLException from this propagates to the caller.
	serverAdministrationImpl = PersistenceManagerFactories.cast(
	    persManagerFactory).makeServerAdministration();
    }

    public void changeThreadCount (int clientId, int threadPriority) {
	serverAdministrationImpl.changeThreadCount(clientId, threadPriority);
    }

    public void close() {
	// The null check makes repeated close() calls harmless: only the first one closes the adapter.
	if (serverAdministrationImpl != null) {
	    serverAdministrationImpl.close();
	    serverAdministrationImpl = null;
	}
    }

    public void close (Iterator iter) {
	serverAdministrationImpl.close(iter);
    }
    
    public void debug (String debugInfo) {
	serverAdministrationImpl.debug(debugInfo);
    }

    public Iterator getAllClients() {
	return serverAdministrationImpl.getAllClients();
    }

    public ClientInfo getClient (int clientId) {
	// The adapter's result is narrowed by a cast, so it must return a ClientInfo.
	return (ClientInfo)serverAdministrationImpl.getClient(clientId);
    }

    public int getNumberOfRegisteredLicenses() {
	return serverAdministrationImpl.getNumberOfRegisteredLicenses();
    }

    public String getRegisteredLicense (int licenseNumber) {
	return serverAdministrationImpl.getRegisteredLicense(licenseNumber);
    }

    /**
     * The only way to create an instance, since the constructor is private; each call makes a new,
     * separate adapter.
     */
    public static ServerAdministration getServerAdministration (
	PersistenceManagerFactory persManagerFactory)
	throws MalformedURLException {
	return new ServerAdministration(persManagerFactory);
    }

    public Date getServerTime() {
	return serverAdministrationImpl.getSystemTime();
    }

    public int getVerbose() {
	return serverAdministrationImpl.getVerbose();
    }

    public void killClient (int clientId) {
	serverAdministrationImpl.killClient(clientId);
    }

    public void registerLicense (String key) {
	serverAdministrationImpl.registerLicense(key);
    }

    public void setVerbose (int verbose) {
	serverAdministrationImpl.setVerbose(verbose);
    }

    public void shutDown() {
	// The no-argument form always passes mode 0 to the adapter.
	serverAdministrationImpl.shutDown(0);
    }

    public void shutDown(int mode) {
	serverAdministrationImpl.shutDown(mode);
    }

    public TestServerResult testServer (int packetSize, int numPackets) {
	return (TestServerResult)serverAdministrationImpl.testServer(packetSize,
	    numPackets);
    }
    
    public void unregisterLicense (int licenseNumber) {
	serverAdministrationImpl.unregisterLicense(licenseNumber);
    }

}
