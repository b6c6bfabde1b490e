package com.midaza.jdo.cluster;

import com.midaza.jdo.PersistenceManagers;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.cluster.POETPrimaryDatabaseAdminImp;

import java.util.Iterator;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/**
 * Owns a persistence manager that it opens itself, so close() must be called to release it
 * together with the admin implementation.
 */
public class PrimaryDatabaseAdmin
{
	private POETPrimaryDatabaseAdminImp primaryDatabaseAdminImp;
	private LocalPersistenceManager lpm;
	/**
	 * Copies of the Constants values so callers of addReplica need only this class.
	 */
	public static final int STRICT_DATA_SAFETY 					=   Constants.STRICT_DATA_SAFETY;
	public static final int LAZY_DATA_SAFETY					=  	Constants.LAZY_DATA_SAFETY;
	public static final int HIGH_AVAILABILITY 					=  	Constants.HIGH_AVAILABILITY;
	public static final int BUFFERED_HIGH_AVAILABILITY 			=  	Constants.BUFFERED_HIGH_AVAILABILITY;
	public static final int DEFERRED_AVAILABILITY 				=  	Constants.DEFERRED_AVAILABILITY;
	public static final int CONFIRMED_DEFERRED_AVAILABILITY 	=  	Constants.CONFIRMED_DEFERRED_AVAILABILITY;
	public static final int BUFFERED_CONFIRMED_DEFERRED_AVAILABILITY = Constants.BUFFERED_CONFIRMED_DEFERRED_AVAILABILITY ;
	public static final int READER_SCALABILITY 					=  	Constants.READER_SCALABILITY;
	
	public static final int USE_EXISTING_DB = 					    Constants.USE_EXISTING_DB;
	public static final int COPY_DB= 							    Constants.COPY_DB ;
	public static final int PRIMARY_BUFFERING= 					    Constants.PRIMARY_BUFFERING;

	
	/**
	 * Loaded by name so that an absent implementation surfaces as ClassNotFoundException and is
	 * reported as not supported.
	 */
	private static final String PRIMARY_DATABASE_ADMIN_CLASS = 
						    "com.midaza.rt.db.adapter.poet.cluster.POETPrimaryDatabaseAdminImp";
	
	
	/**
	 * Creates a PrimaryDatabaseAdmin using the default connection parameters of the factory.
	 * 
	 * @param pmf PersistenceManagerFactory of the primaryDatabase
	 * @return PrimaryDatabaseAdmin
	 */
	public static PrimaryDatabaseAdmin getPrimaryDatabaseAdmin(PersistenceManagerFactory pmf)
	{
		return new PrimaryDatabaseAdmin(pmf, null, null);
	}
		
	/**
	 * Creates a PrimaryDatabaseAdmin with specific connection parameters.
	 * 
	 * The parameters 'user' and 'password' may be different with connection default parameters,
	 * depending on the permissions of the user.
	 * 
	 * @param pmf PersistenceManagerFactory of the primaryDatabase
	 * @param username User name for a connection
	 * @param password Password for a connection
	 * @return PrimaryDatabaseAdmin
	 */
	
	public static PrimaryDatabaseAdmin getPrimaryDatabaseAdmin(PersistenceManagerFactory pmf, String username, String password )
	{
		return new PrimaryDatabaseAdmin(pmf, username, password);
	}
	
	private PrimaryDatabaseAdmin(PersistenceManagerFactory pmf, String username, String password )
	{
		PersistenceManager pm;
		
		// Credentials are used only when both are non-null; if just one is given, the factory's
		// default connection parameters apply.
		if(username!=null && password!=null)
		{
			pm= pmf.getPersistenceManager(username, password);
		}
		else
		{
			pm= pmf.getPersistenceManager();
		}
		// The local persistence manager is needed for getDatabase() and bindingSupport() in
		// createPrimaryDatabaseAdmin.
		lpm = PersistenceManagers.cast(pm);
		try
		{
			primaryDatabaseAdminImp = createPrimaryDatabaseAdmin(lpm);
		}
		catch (RuntimeException ex)
		{
			lpm.close();
			throw ex;
		}
	}
	
	/**
	 * create a new PrimaryDatabaseAdmin imp object
	 * 
	 * @param lpm LocalPersistenceManager of primaryDatabase
	 * @return POETPrimaryDatabaseAdminImp
	 */
	private static POETPrimaryDatabaseAdminImp createPrimaryDatabaseAdmin(LocalPersistenceManager lpm)
	{
		POETPrimaryDatabaseAdminImp primaryDatabaseAdminImpLocal = null; 
		
		try
		{
			primaryDatabaseAdminImpLocal = 	(POETPrimaryDatabaseAdminImp)
						Class.forName(PRIMARY_DATABASE_ADMIN_CLASS).newInstance();

			// A ClassCastException from this cast or the one above means the backend database is
			// not a POETDatabase and is reported as unsupported for the backend.
			primaryDatabaseAdminImpLocal.init((POETDatabase)lpm.getDatabase());					

			return primaryDatabaseAdminImpLocal;
		}	
		catch (ClassCastException ex)
		{
			// The outer throw lets the compiler see that no catch branch falls through without a
			// return value.
			throw lpm.bindingSupport().runtime("PrimaryDatabaseAdmin not supported for the backend", ex).Throw();
		}
		catch (ClassNotFoundException ex)
		{
			throw lpm.bindingSupport().internal("PrimaryDatabaseAdmin not supported", ex).Throw();
		}
		catch (InstantiationException ex)
		{
			throw lpm.bindingSupport().internal("Initialization of PrimaryDatabaseAdmin failed", ex).Throw();
		}
		catch (IllegalAccessException ex)
		{
			throw lpm.bindingSupport().internal("Initialization of PrimaryDatabaseAdmin failed", ex).Throw();
		}
	}	
	
	/**
	 * close PrimaryDatabaseAdmin
	 */
	
	public void close()
	{
		// Null checks allow close() after a partial construction; the admin is closed before the
		// persistence manager whose database it was initialised with.
		if(primaryDatabaseAdminImp!=null)
		{
			primaryDatabaseAdminImp.close();
		}
		if(lpm!=null)
		{
			lpm.close();
		}
	}
	
	/**
	 * add a replica to existing cluster of primaryDatabase.
	 * 
	 * @param replicaDatabase Name of replica database
	 * @param physicalServer Hostname or IP address of physical server where replica database will be created
	 * @param scenario scenario of the replica database {USE_EXISTING_DB, COPY_DB, PRIMARY_BUFFERING}
	 * @param isDefaultReplica passed on as 1 if true, otherwise 0
	 */
	public void addReplica(String replicaDatabase, String physicalServer, int scenario,
				 boolean isDefaultReplica)
	{
		// The flag is passed on as 1 or 0 in the same int position that the other overload uses
		// for qualityOfService.
		primaryDatabaseAdminImp.addReplica(replicaDatabase, physicalServer, scenario, 
					isDefaultReplica ? 1 : 0);
	}
	
	/**
	 * add a replica to existing cluster of primaryDatabase.
	 * 
	 * @param replicaDatabase Name of replica database
	 * @param physicalServer Hostname or IP address of physical server where replica database will be created
	 * @param scenario scenario of the replica database {USE_EXISTING_DB, COPY_DB, PRIMARY_BUFFERING}
	 * @param qualityOfService QOS of replica database
	 */
	public void addReplica(String replicaDatabase, String physicalServer, int scenario,
				 int qualityOfService)
	{
		primaryDatabaseAdminImp.addReplica(replicaDatabase, physicalServer, scenario, qualityOfService);
	}
	
	/**
	 * remove a replica from cluster of primaryDatabase
	 * 
	 * @param replicaDatabaseInfo ReplicaDatabaseInfo object of replica database which should be removed
	 * @param waitForCommit if true wait for commit of all buffers on replica database
	 */
	public void removeReplica(ReplicaDatabaseInfo replicaDatabaseInfo, boolean waitForCommit)
	{
		// replicaDatabaseInfo must be non-null; only its handle is passed, so it should come from
		// a current iterator, because each new iterator first calls invalidateReplicaInfoObjects.
		primaryDatabaseAdminImp.removeReplica(replicaDatabaseInfo.getReplicaDatabaseInfoHdl(),
			waitForCommit);
	}
	
	/**
	 * switch a replica to primary buffering offline
	 * 
	 * @param replicaDatabaseInfo ReplicaDatabaseInfo object of replica database which should be switched to PrimaryBuffering
	 */
	public void primaryBufferingOffline(ReplicaDatabaseInfo replicaDatabaseInfo)
	{
		primaryDatabaseAdminImp.primaryBufferingOffline(replicaDatabaseInfo.getReplicaDatabaseInfoHdl());
	}

	
	/**
	 * use this method to switch a replica that is in PrimaryBufferingOffline state 
	 * and whose buffers are all correctly committed
	 * 
	 * @param replicaDatabaseInfo ReplicaDatabaseInfo object of replica database which should be switched online
	 */
	public void synchronizeReplicaOnline(ReplicaDatabaseInfo replicaDatabaseInfo)
	{
		primaryDatabaseAdminImp.synchronizeReplicaOnline(
		replicaDatabaseInfo.getReplicaDatabaseInfoHdl());
	}
	
	/**
	 * get size of primary buffer
	 * 
	 * @param replicaDatabaseInfo ReplicaDatabaseInfo object of replica database 
	 * @return size of the primary Buffer
	 */
	public long getPrimaryBufferSize(ReplicaDatabaseInfo replicaDatabaseInfo)
	{
		return primaryDatabaseAdminImp.getPrimaryBufferSize(replicaDatabaseInfo.getReplicaDatabaseInfoHdl());
	}
	
	/**
	 * get number of replica in cluster of primary database
	 * 
	 * @return number of replica
	 */
	public long getNumberOfReplica()
	{
		// The iterator stores this count in a short without a cast, so the value always fits a
		// short and is only widened here.
		return primaryDatabaseAdminImp.getNumberOfReplica();
	}
	
	/**
	 * get ReplicaDatabaseInfo Iterator. The Iterator can be used to iterate over
	 * all replica database
	 * 
	 * @return Replica Database Info Iterator 
	 */
	public Iterator getReplicaDatabaseInfoIterator()
	{
		// Each call builds a fresh iterator that re-reads the replica count; iterators taken
		// earlier keep their old count.
		return new ReplicaDatabaseInfoIterator(primaryDatabaseAdminImp);
	}
	/**
	 *  database info object containing information about the highest used transaction id and operation id of the database.
	 *  
	 * @return DatabaseInfo of primary database
	 */
	public DatabaseInfo retrieveDatabaseInfo()
	{
			long hdl;
			hdl = primaryDatabaseAdminImp.retrieveDatabaseInfoHdl();
			// Registered in PrimaryDatabaseAdminList; replica infos use ReplicaDatabaseInfoList
			// instead.
			return new DatabaseInfo(hdl, primaryDatabaseAdminImp, POETPrimaryDatabaseAdminImp.PrimaryDatabaseAdminList); 
	}
			
}
