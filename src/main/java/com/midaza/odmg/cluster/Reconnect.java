package com.midaza.odmg.cluster;

import com.midaza.odmg.Database;

/**
 * Reconnect is used to reconnect an ODMG Database to a new server.
 * It should be called if the Database's current server is not active.
 * Reconnect can also be used to reconnect several ODMG Databases to a new server:
 * 	1. at first close the ODMG Database(s)
 *  2. set the new server (by using setReconnectServer())
 *  3. open the Database(s) (by using Database.open())
 *
 */
public class Reconnect {
	/**
	 * Private, since the class offers only static methods.
	 */
	private Reconnect() {
	}

	/**
	 * Reconnects the ODMG database to a new server.
	 * 
	 * @param db          odmg Database to reconnect
	 * @param reconServer String representation of reconnect server
	 */
	public static void reconnect(Database db, String reconServer) {
		// Acts at once on the given database. For several databases, call setReconnectServer
		// between close and open, as the class comment lists.
		com.midaza.jdo.cluster.Reconnect.reconnect(db.getPmf(), reconServer);
	}

	/**
	 * Set the server for reconnect.
	 * 
	 * @param db          odmg Database to reconnect
	 * @param reconServer String representation of reconnect server
	 */
	public static void setReconnectServer(Database db, String reconServer) {
		// Only records the server. It takes effect on the following Database.open.
		com.midaza.jdo.cluster.Reconnect.setReconnectServer(db.getPmf(), reconServer);
	}

	/**
	 * Get the server for reconnection.
	 * 
	 * @param db database to reconnect
	 * @return String representation of the reconnect server
	 */
	public static String getReconnectServer(Database db) {
		return com.midaza.jdo.cluster.Reconnect.getReconnectServer(db.getPmf());
	}
}
