package com.midaza.jdo.cluster;

import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.cluster.POETPrimaryDatabaseAdminImp;
import com.midaza.rt.db.adapter.poet.cluster.POETReplicaDatabaseInfoImp;

/**
 * Instances are created by ReplicaDatabaseInfoIterator from a handle at one index; the constructor
 * is package-private.
 */
public class ReplicaDatabaseInfo
{	
	
	private POETReplicaDatabaseInfoImp replicaDatabaseInfoImp;
	private POETPrimaryDatabaseAdminImp primaryDatabaseAdminImp;

/**
 * Replica database info class
 * 
 * 
 * @param hdl reference to ReplicaDatabaseInfo
 * @param primaryDatabaseAdminImp object of primaryDatabaseAdmin
 */	
	ReplicaDatabaseInfo(long hdl, POETPrimaryDatabaseAdminImp primaryDatabaseAdminImp)
	{
		POETDatabase poetDatabase = primaryDatabaseAdminImp.getPoetDatabase();
		replicaDatabaseInfoImp = new POETReplicaDatabaseInfoImp(hdl, poetDatabase);
		// Side effect: the implementation object is added to the admin's replica info list.
		primaryDatabaseAdminImp.addReplicaDatabaseInfo2ArrayList(replicaDatabaseInfoImp);
		// The admin is kept because retrieveDatabaseInfo must register the new DatabaseInfo with
		// it.
		this.primaryDatabaseAdminImp = primaryDatabaseAdminImp;
	}
	
	/**
	 * Package-private so that PrimaryDatabaseAdmin can pass the handle to removeReplica,
	 * primaryBufferingOffline and similar calls.
	 */
	long getReplicaDatabaseInfoHdl()
	{
		return replicaDatabaseInfoImp.getReplicaDatabaseInfoHdl();
	}
	
/**
 *  database info object containing information about the highest used transaction id and operation id of the replica database.
 *  
 * @param refresh refresh ReplicaDatabaseInfo if set to true
 * @return DatabaseInfo of replica database
 */
	public DatabaseInfo retrieveDatabaseInfo(boolean refresh)
	{
			long hdl;
			// Every call creates another DatabaseInfo and adds it to ReplicaDatabaseInfoList,
			// whatever refresh is.
			hdl = replicaDatabaseInfoImp.retrieveDatabaseInfoHdl(refresh);
			return new DatabaseInfo(hdl, primaryDatabaseAdminImp, POETPrimaryDatabaseAdminImp.ReplicaDatabaseInfoList);
	}
	
/**
 * get QOS of replica database
 * 
 * @return QOS of replica database
 */
	public int getScenario()
	{
		// Returns the quality-of-service value, to be compared with the QOS constants, not with
		// USE_EXISTING_DB, COPY_DB or PRIMARY_BUFFERING.
		return replicaDatabaseInfoImp.getQualityOfService();
	}
	
/**
 * get name of replica database
 * 
 * @return name of replica database
 */
	public String getDatabaseName()
	{
		return replicaDatabaseInfoImp.getDatabaseName();
	}
	
/**
 * get servername of replica database
 * 
 * @return servername of replica database
 */
	public String getServerName()
	{
		return replicaDatabaseInfoImp.getServerName();
	}
	
/**
 * get physical server name of replica database
 * 
 * @return physical server name of replica database
 */
	public String getPhysicalServerName()
	{
		return replicaDatabaseInfoImp.getPhysicalServerName();
	}
	
/**
 * check status of replica database.
 * 
 * @return status of replica database
 */ 

	public int checkStatus()
	{
		// The int status is returned unchanged from the implementation; isActive and isBuffering
		// give boolean answers.
		return replicaDatabaseInfoImp.checkStatus();
	}
	
/**
 * check if replica database is active
 * 
 * @return true if replica database is active
 */
	public boolean isActive()
	{
		return replicaDatabaseInfoImp.isActive();
	}
	
/**
 * check if replica database is primary buffering
 * 
 * @return true if replica database is primary buffering
 */
	public boolean isBuffering()
	{
		return replicaDatabaseInfoImp.isBuffering();
	}
	
	public boolean isDefaultReplica()
	{
		return replicaDatabaseInfoImp.isDefaultReplica();
	}
	

}
