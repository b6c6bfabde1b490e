package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.ReplicaDatabaseInfoMethods;
import com.midaza.rt.db.adapter.poet.ExceptionConverter;
import com.midaza.rt.db.adapter.poet.POETDatabase;

/**
 * Information about the replication state of a POET replica database.
 * Status queries throw once the object has been invalidated.
 */
public class POETReplicaDatabaseInfoImp {

	private long replicaDatabaseInfoHdl = 0;

	/**
	 * Set to true by the constructor. setInvalid clears it, and nothing here sets it back.
	 */
	private boolean valid;

	private POETDatabase poetDb = null;

	/**
	 * Construct POETReplicaDatabaseInfoImp instance.
	 * 
	 * @param replicaDatabaseInfoHdl
	 *            POET client internal replication info data
	 * @param poetDb
	 *            POETDatabase implementation
	 */
	public POETReplicaDatabaseInfoImp(long replicaDatabaseInfoHdl,
			POETDatabase poetDb) {
		this.replicaDatabaseInfoHdl = replicaDatabaseInfoHdl;
		valid = true;
		this.poetDb = poetDb;
	}

	/**
	 * After this call the status getters throw a replication exception. getReplicaDatabaseInfoHdl,
	 * retrieveDatabaseInfoHdl and checkStatus still use the handle.
	 */
	void setInvalid() {
		valid = false;
	}

	/**
	 * Return the native handle of this replica database info object.
	 * 
	 * @return replica database info handle
	 */
	public long getReplicaDatabaseInfoHdl() {
		// Returned even after invalidation, since there is no validity check here.
		return replicaDatabaseInfoHdl;
	}

	// ------- Replication status information -----------//

	/**
	 * Check if replica is active.
	 * 
	 * @return true if replica is active
	 */
	public boolean isActive() {
		// The same guard appears in every status getter, so the native call is made only while the
		// object is valid.
		if (!valid)
			throw poetDb
					.getLocalPersManagerFactory()
					.bindingSupport()
					.replicationException(
							"ReplicaDatabaseInfo object is not valid anymore")
					.Throw();

		return ReplicaDatabaseInfoMethods._isActive(replicaDatabaseInfoHdl);

	}

	/**
	 * Check if replica is buffering.
	 * 
	 * @return true if replica is buffering operations
	 */
	public boolean isBuffering() {
		if (!valid)
			throw poetDb
					.getLocalPersManagerFactory()
					.bindingSupport()
					.replicationException(
							"ReplicaDatabaseInfo object is not valid anymore")
					.Throw();

		return ReplicaDatabaseInfoMethods._isBuffering(replicaDatabaseInfoHdl);

	}

	/**
	 * Check if replica is the default replica.
	 * 
	 * @return true if replica is the default replica.
	 */
	public boolean isDefaultReplica() {
		if (!valid)
			throw poetDb
					.getLocalPersManagerFactory()
					.bindingSupport()
					.replicationException(
							"ReplicaDatabaseInfo object is not valid anymore")
					.Throw();

		return ReplicaDatabaseInfoMethods
				._isDefaultReplica(replicaDatabaseInfoHdl);

	}

	/**
	 * Return the name of the server on which the replica resides.
	 * 
	 * @return server name
	 */
	public String getServerName() {
		if (!valid)
			throw poetDb
					.getLocalPersManagerFactory()
					.bindingSupport()
					.replicationException(
							"ReplicaDatabaseInfo object is not valid anymore")
					.Throw();

		return ReplicaDatabaseInfoMethods._getServerName(replicaDatabaseInfoHdl);
	}

	/**
	 * Return the name of the computer on which the replica resides.
	 * 
	 * @return physical server name
	 */
	public String getPhysicalServerName() {
		if (!valid)
			throw poetDb
					.getLocalPersManagerFactory()
					.bindingSupport()
					.replicationException(
							"ReplicaDatabaseInfo object is not valid anymore")
					.Throw();

		return ReplicaDatabaseInfoMethods
				._getPhysicalServerName(replicaDatabaseInfoHdl);
	}

	/**
	 * Return the replica database name.
	 * 
	 * @return database name
	 */
	public String getDatabaseName() {
		if (!valid)
			throw poetDb
					.getLocalPersManagerFactory()
					.bindingSupport()
					.replicationException(
							"ReplicaDatabaseInfo object is not valid anymore")
					.Throw();

		return ReplicaDatabaseInfoMethods._getDatabaseName(replicaDatabaseInfoHdl);
	}

	/**
	 * Return the server quality of service of the server on which this
	 * database resides.
	 */
	public int getQualityOfService() {
		if (!valid)
			throw poetDb
					.getLocalPersManagerFactory()
					.bindingSupport()
					.replicationException(
							"ReplicaDatabaseInfo object is not valid anymore")
					.Throw();

		return ReplicaDatabaseInfoMethods
				._getQualityOfService(replicaDatabaseInfoHdl);
	}

	/**
	 * Returns a database info handle for this replica database.
	 * 
	 * @return database info handle of the replica
	 * @see #checkStatus()
	 */
	public long retrieveDatabaseInfoHdl(boolean refresh) {
		// Not guarded by the valid flag. Library errors are converted through the binding support
		// of the database's factory.
		try {
			return ReplicaDatabaseInfoMethods._retrieveDatabaseInfoHdl(
					replicaDatabaseInfoHdl, refresh);
		} catch (LibraryRuntimeException exc) {
			throw ExceptionConverter.convert(exc,
					poetDb.getLocalPersManagerFactory().bindingSupport())
					.Throw();
		}
	}

	/**
	 * Check the status of this replica database.
	 * 
	 * @return a status code that describes the state of the replica
	 *         database.
	 * @see #retrieveDatabaseInfoHdl(boolean)
	 */
	public int checkStatus() {
		// Like retrieveDatabaseInfoHdl, runs without the validity check and converts library
		// runtime exceptions.
		try {
			return ReplicaDatabaseInfoMethods
					._checkStatus(replicaDatabaseInfoHdl);
		} catch (LibraryRuntimeException exc) {
			throw ExceptionConverter.convert(exc,
					poetDb.getLocalPersManagerFactory().bindingSupport())
					.Throw();
		}
	}
	
	
}
