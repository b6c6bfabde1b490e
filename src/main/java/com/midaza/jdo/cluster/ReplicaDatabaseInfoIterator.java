/*
 * Walks the replicas of a primary database admin by index: the constructor fixes the replica count
 * once, and each next call fetches the handle at the current index and wraps it in a new
 * ReplicaDatabaseInfo, which registers itself with the admin.
 */
package com.midaza.jdo.cluster;

import com.midaza.rt.db.adapter.poet.cluster.POETPrimaryDatabaseAdminImp;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ReplicaDatabaseInfoIterator implements Iterator 
{
	private short replicaDatabaseInfoIndex;
	private short numberOfReplica;
	private POETPrimaryDatabaseAdminImp primaryDatabaseAdminImp;
	
	public ReplicaDatabaseInfoIterator(POETPrimaryDatabaseAdminImp primaryDatabaseAdminImp)
	{
		this.primaryDatabaseAdminImp = primaryDatabaseAdminImp;
		this.primaryDatabaseAdminImp.invalidateReplicaInfoObjects();
		// Read only here, so replicas added or removed later are not reflected in this iteration.
		numberOfReplica = this.primaryDatabaseAdminImp.getNumberOfReplica();
	}
	
	public boolean hasNext() 
	{
		if(replicaDatabaseInfoIndex < numberOfReplica)
		{
			return true;
		}
		return false;
	}

	public Object next() 
	{
		if(hasNext())
		{
			long hdl = primaryDatabaseAdminImp.getReplicaDatabaseInfoHdl(replicaDatabaseInfoIndex);
			// Incremented after the handle is fetched, so indices run from zero to count minus
			// one.
			replicaDatabaseInfoIndex  ++;
			return new ReplicaDatabaseInfo(hdl, primaryDatabaseAdminImp);
		}
		throw new NoSuchElementException("ReplicaDatabaseInfoIterator");
	}

	public void remove() 
	{
		// Replicas are removed through PrimaryDatabaseAdmin.removeReplica instead.
		throw new UnsupportedOperationException();
	}

}
