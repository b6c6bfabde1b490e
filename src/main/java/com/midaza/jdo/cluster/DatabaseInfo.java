package com.midaza.jdo.cluster;

import com.midaza.rt.db.adapter.poet.cluster.POETDatabaseInfoImp;
import com.midaza.rt.db.adapter.poet.cluster.POETPrimaryDatabaseAdminImp;

import java.util.Date;

/**
 * Read-only view of one database's info; every getter reads straight from the wrapped
 * implementation object and keeps no copy of its own.
 */
public class DatabaseInfo
{	
	private POETDatabaseInfoImp databaseInfoImp;

/**
 * Database info class
 * 
 * 
 * @param hdl reference to database info
 * @param primaryDatabaseAdminImp object of primaryDatabase admin to check for bindingSupport
 * @param infoList list in which reference to new database info object has to be added
 */	
	DatabaseInfo(long hdl, POETPrimaryDatabaseAdminImp primaryDatabaseAdminImp, int infoList)
	{
		// The binding support comes from the primary's factory even when the handle describes a
		// replica.
		databaseInfoImp = new POETDatabaseInfoImp(hdl, primaryDatabaseAdminImp.getPoetDatabase().getLocalPersManagerFactory().bindingSupport());
		// Constructing an instance has a side effect: its implementation object is added to the
		// admin list chosen by infoList.
		primaryDatabaseAdminImp.addDatabaseInfo2ArrayList(databaseInfoImp, infoList);
	}
	
	public int getHighestTransactionId()
	{
		return databaseInfoImp.getTransactionId();
	}

	public int getHighestOperationId()
	{	
		return databaseInfoImp.getOperationId();
	}
	
	public boolean isReplicationEnabled()
	{
		return databaseInfoImp.isReplicationEnabled();
	}

	public Date getCreationTimeStamp()
	{
		return databaseInfoImp.getCreationTimeStamp();
	}

	public Date getModificationTimeStamp()
	{	
		return databaseInfoImp.getModificationTimeStamp();
	}
	
	public Object getHighestObjectId()
	{
		return databaseInfoImp.getHighestObjId();
	}
		
	
}
