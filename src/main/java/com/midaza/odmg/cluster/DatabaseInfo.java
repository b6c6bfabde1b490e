package com.midaza.odmg.cluster;

import java.util.Date;

/**
 * DatabaseInfo is used to provide information about the current
 * status of a non-active database in a POET cluster. 
 *
 */
public class DatabaseInfo
{
	/**
	 * Read-only view. Every getter delegates to the cluster info fixed at construction, and
	 * nothing is cached here.
	 */
	private com.midaza.jdo.cluster.DatabaseInfo jdoDatabaseInfo;
	
	/**
	 * This method is used by POET internally.
	 */
	DatabaseInfo(com.midaza.jdo.cluster.DatabaseInfo jdodbinfo) {
		// Built by both retrieveDatabaseInfo methods, which make a new wrapper on each call.
		jdoDatabaseInfo = jdodbinfo;
	}
	
	/**
	 * Retrieve highest transaction id of corresponding database
	 *
	 * @return latest ODMG transaction
	 *
	 */
	public int getHighestTransactionId()
	{
		return jdoDatabaseInfo.getHighestTransactionId();
	}
	
	/**
	 * Retrieve highest operation id of corresponding database
	 *
	 * @return latest ODMG operation
	 *
	 */
	public int getHighestOperationId()
	{
		return jdoDatabaseInfo.getHighestOperationId();
	}
	
	/**
	 * Retrieve whether replication is currently enabled in the corresponding database
	 *
	 * @return true, if replication is enabled in the corresponding database
	 *
	 */					
	public boolean isReplicationEnabled()
	{
		return jdoDatabaseInfo.isReplicationEnabled();
	}
	
	/**
	 * Retrieve creation time stamp of corresponding database
	 *
	 * @return creation time stamp
	 *
	 */
	public Date getCreationTimeStamp()
	{
		return jdoDatabaseInfo.getCreationTimeStamp();
	}
	
	/**
	 * Retrieve modification time stamp of corresponding database
	 *
	 * @return modification time stamp
	 *
	 */
	public Date getModificationTimeStamp()
	{
		return jdoDatabaseInfo.getModificationTimeStamp();
	}
	
	/**
	 * Retrieve the highest object id of corresponding database
	 *
	 * @return highest object id of corresponding database
	 *
	 */					
	public Object getHighestObjectId()
	{
		// The object id is typed Object. Its concrete type is whatever the wrapped info returns.
		return jdoDatabaseInfo.getHighestObjectId();
	}
}
