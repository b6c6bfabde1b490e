package com.midaza.odmg.cluster;

/**
 * The ReplicaDatabaseInfo class is used to provide information about a
 * replica of a POET cluster. Instances of ReplicaDatabaseInfo are
 * retrieved from the PrimaryDatabaseAdmin.
 *
 */
public class ReplicaDatabaseInfo {
	/**
	 * Wraps one replica entry. It comes from PrimaryDatabaseAdmin's iterator and is unwrapped
	 * again through getJdoImp.
	 */
	private com.midaza.jdo.cluster.ReplicaDatabaseInfo jdoReplicaDatabaseInfo;

	/**
	 * This method is used by POET internally.
	 */
	com.midaza.jdo.cluster.ReplicaDatabaseInfo getJdoImp() {
		// Package-private so PrimaryDatabaseAdmin can pass the wrapped object to its replica
		// calls.
		return jdoReplicaDatabaseInfo;
	}

	ReplicaDatabaseInfo(com.midaza.jdo.cluster.ReplicaDatabaseInfo jdoReplicaDatabaseInfo) {
		this.jdoReplicaDatabaseInfo = jdoReplicaDatabaseInfo;
	}

	/**
	 * Synchronously retrieve basic information about a replica database.
	 *
	 * @param synchronizeDatabaseCreationTimeStamp If true, this method synchronizes the calling
	 *                                             Base server to a remote Base server, and sets the local database creation time stamp
	 *                                             to the remote database creation time stamp. If false, no synchronizing happens and
	 *                                             the local database creation time stamp is unchanged.
	 * @return                                     database information for this replica database
	 */
	public DatabaseInfo retrieveDatabaseInfo(boolean synchronizeDatabaseCreationTimeStamp) {
		// Each call wraps a new result, since nothing is cached in this class. With true, the
		// local creation time stamp is changed as a side effect.
		return new DatabaseInfo(jdoReplicaDatabaseInfo.retrieveDatabaseInfo(synchronizeDatabaseCreationTimeStamp));
	}

	/**
	 * Retrieve the scenario of replica database.
  	 *
  	 * @return scenario at time retrieve info object was created
  	 *
	 */
	public int getScenario() {
		return jdoReplicaDatabaseInfo.getScenario();
	}

	/**
	 * Retrieve the database name of replica database.
	 *
	 * @return database name
	 */
	public String getDatabaseName() {
		return jdoReplicaDatabaseInfo.getDatabaseName();
	}

	/**
	 * Retrieve the server name of replica database.
	 *
	 * @return server name
	 */
	public String getServerName() {
		return jdoReplicaDatabaseInfo.getServerName();
	}

	/**
	 * Retrieve the physical server name of replica database.
	 *
	 * @return physical server name
	 */
	public String getPhysicalServerName() {
		return jdoReplicaDatabaseInfo.getPhysicalServerName();
	}

	/**
	 * Retrieve the current status of replica database.
	 *
	 * @return status of replica database
	 */
	public int checkStatus() {
		// Delegates on every call; this wrapper stores nothing but the wrapped info.
		return jdoReplicaDatabaseInfo.checkStatus();
	}

	/**
	 * Returns the current status of replica database.
	 *
	 * @return whether state is Active
	 */
	public boolean isActive() {
		return jdoReplicaDatabaseInfo.isActive();
	}

	/**
	 * Returns the current status of replica database.
	 *
	 * @return if we are buffering for this replica
	 */
	public boolean isBuffering() {
		return jdoReplicaDatabaseInfo.isBuffering();
	}

	/**
	 * Returns true if ReplicaDatabaseInfo is the default
	 * replica for clients and/or clients are connected to
	 * this replica
	 */
	public boolean isDefaultReplica() {
		return jdoReplicaDatabaseInfo.isDefaultReplica();
	}
}
