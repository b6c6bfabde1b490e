package com.midaza.jdo.cluster;

import com.midaza.jdo.PersistenceManagerFactories;

import javax.jdo.PersistenceManagerFactory;

/**
 * Helper class to reconnect to a database using an other server.
 */
public class Reconnect
{
	/**
	 * Static helper only; never instantiated.
	 */
	private Reconnect()
	{
	}
	
	/**
	 * Reconnect all open connections to the other server.
	 *   
	 * @param pmf	PersistenceManagerFactory to reconnect
	 * @param server	new server name to connect
	 * @param msForEachRetry	Timeout for connect request for each try on each server
	 */
	public static void reconnect(PersistenceManagerFactory pmf, String server, int msForEachRetry)
	{
		// The cast requires pmf to be a factory of this library; any other
		// PersistenceManagerFactory cannot be reconnected.
		PersistenceManagerFactories.cast(pmf).reconnect(server,msForEachRetry);
	}
	
	/**
	 * Reconnect all open connections to the other server with default timeout.
	 *   
	 * @param pmf	PersistenceManagerFactory to reconnect
	 * @param server	new server name to connect
	 */
	public static void reconnect(PersistenceManagerFactory pmf, String server)
	{
		// The default is passed as msForEachRetry, so it is in that parameter's unit, per try and
		// per server.
		reconnect(pmf,server,7);
	}
	
	/**
	 * may be used to set the server name automatically used to reconnect.
	 * If the current server is unavailable for some reason and if the server is set, 
	 * all connections to the old server will automatically reconnect to the new server.
	 * 
	 * @param pmf	PersistenceManagerFactory to set
	 * @param server	name to the new server
	 */
	public static void setReconnectServer(PersistenceManagerFactory pmf, String server)
	{
		// Only records the target for an automatic reconnect later; unlike reconnect() it does not
		// move open connections now.
		PersistenceManagerFactories.cast(pmf).setReconnectServer(server);
	}
	
	/**
	 * gets the server name to automatically reconnect, if the current server is unavailable for some reason.
	 * The server will be set by {@link com.midaza.jdo.cluster.Reconnect#setReconnectServer(PersistenceManagerFactory,String)}.
	 *   
	 * @param pmf	PersistenceManagerFactory to set
	 * @return	server name
	 * @see Reconnect#setReconnectServer(PersistenceManagerFactory,String)
	 */
	public static String getReconnectServer(PersistenceManagerFactory pmf)
	{
		// Returns what setReconnectServer last stored on this factory.
		return PersistenceManagerFactories.cast(pmf).getReconnectServer();
	}
}
