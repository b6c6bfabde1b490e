package com.midaza.odmg.cluster;

import com.midaza.odmg.Database;

import java.util.Iterator;

/**
 * PrimaryDatabaseAdmin provides access to administrative functions for a Primary Database Server.
 * Therefore this class has to be used only by the system administrator who is authorized to start and 
 * stop the Primary Database Server. Before a primary database can be switched into the OFFLINE_BUFFERING 
 * state or taken down for backup, it's necessary to retrieve its corresponding PrimaryDatabaseAdmin. 
 * After the database has been taken down, it's necessary to unregister this administrator.
 *
 */
public class PrimaryDatabaseAdmin
{
	private com.midaza.jdo.cluster.PrimaryDatabaseAdmin jdoPrimaryDatabaseAdmin;
	
	/**
	 * Data safety modes for the dataSafety argument of addReplica. Use the named constants rather
	 * than literal numbers.
	 */
	public static final int STRICT_DATA_SAFETY                              = 0;
	public static final int LAZY_DATA_SAFETY                                = 1048576;
	public static final int HIGH_AVAILABILITY                               = 83886080;
	public static final int BUFFERED_HIGH_AVAILABILITY                      = 218103808;
	public static final int DEFERRED_AVAILABILITY                           = 84934656;
	public static final int CONFIRMED_DEFERRED_AVAILABILITY                 = 85983232;
	public static final int BUFFERED_CONFIRMED_DEFERRED_AVAILABILITY        = 220200960;
	public static final int READER_SCALABILITY                              = 1114111;

	/**
	 * Initialization actions for the addReplica overload that takes an int action. Both sets are
	 * plain ints and share the value 0, so passing one for the other still compiles.
	 */
	public static final int USE_EXISTING_DB                                 = 0;
	public static final int COPY_DB                                         = 1;
	public static final int PRIMARY_BUFFERING                               = 2;

	
	
	/**
	 * Private: obtain instances through getPrimaryDatabaseAdmin.
	 */
	private PrimaryDatabaseAdmin(com.midaza.jdo.cluster.PrimaryDatabaseAdmin jdoPrimaryDatabaseAdmin)
	{
		this.jdoPrimaryDatabaseAdmin = jdoPrimaryDatabaseAdmin;
	}		
	
	/**
     * Retrieve a PrimaryDatabaseAdmin.
     * @param db database for that the PrimaryDatabaseAdmin has to be retrieved
     * @return PrimaryDatabaseAdmin for the given database
     * @see #close
     */
    public static PrimaryDatabaseAdmin getPrimaryDatabaseAdmin(Database db) 
    {
    	// Each call wraps a new admin for the database's PMF. Call close when it is no longer
    	// needed.
    	return new PrimaryDatabaseAdmin(com.midaza.jdo.cluster.PrimaryDatabaseAdmin.getPrimaryDatabaseAdmin(db.getPmf()));
	}

	/**
     * Closes PrimaryDatabaseAdmin
     */
    public void close() {
        jdoPrimaryDatabaseAdmin.close();
	}

	/**
     * Add replica database to cluster and start replication.
	 * @param serverName  logical server name 
	 * @param database    database name 
	 * @param dataSafety  data safety mode that should be used for the replica
	 * @param confallback true, fallback from confirmed dequeue to unconfirmed dequeue is allowed in case of failure of the replica
     */
    public void addReplica(String serverName, String database, int dataSafety, boolean confallback)
    {
		// The type of the fourth argument picks the overload. A boolean sets the confirmed-dequeue
		// fallback, while an int selects the initialization action.
		jdoPrimaryDatabaseAdmin.addReplica(serverName, database, dataSafety, confallback);
	}

	/**
     * Add replica database to cluster and start replication.
	 * @param serverName  logical server name 
	 * @param database    database name 
	 * @param dataSafety  data safety mode that should be used for the replica
	 * @param action the action how to initialize the database
     */
    public void addReplica(String serverName, String database, int dataSafety, int action)
    {
		jdoPrimaryDatabaseAdmin.addReplica(serverName, database, dataSafety, action);
	}

	/**
     * Replica database, given by replica database info, is removed from cluster. 
     * If keepbak is true, a backup of the database is performed
     *
	 * @param repInfo ReplicaDatabaseInfo of the replica database to remove 
	 * @param keepbak true, if a backup of removed database should be performed
	 * @see #getReplicaDatabaseInfoIterator
     */
    public void removeReplica(ReplicaDatabaseInfo repInfo, boolean keepbak)
    {
		// repInfo is dereferenced here, so null throws NullPointerException. It must come from
		// getReplicaDatabaseInfoIterator.
		jdoPrimaryDatabaseAdmin.removeReplica(repInfo.getJdoImp(), keepbak);
	}
	
    /**
     * Switch the Primary Database Server from the given replica into the OFFLINE_BUFFERING state. 
     * After a successful completition of this call, the Primary Database Server buffers all operations 
     * for the given replica. 
     *
	 * @param repInfo ReplicaDatabaseInfo of the replica database whose primary database has to switch to offline buffering 
	 * @see #getReplicaDatabaseInfoIterator
     */
    public void primaryBufferingOffline(ReplicaDatabaseInfo repInfo)
    {
		// Pair this with synchronizeReplicaOnline, which returns the replica to ONLINE and sends
		// the buffered operations.
		jdoPrimaryDatabaseAdmin.primaryBufferingOffline(repInfo.getJdoImp());
	}
	
    /**
     * Switch the Primary Database Server from the given replica back into the ONLINE state. 
     * After successful completion of this call, the Primary Database Server sends all queued 
     * operations (if any) to the given replica and switches back to normal ONLINE operation. 
     *
	 * @param repInfo ReplicaDatabaseInfo of the replica database whose primary database has to switch to online 
	 * @see #getReplicaDatabaseInfoIterator
     */
   public void synchronizeReplicaOnline(ReplicaDatabaseInfo repInfo)
    {
		jdoPrimaryDatabaseAdmin.synchronizeReplicaOnline(repInfo.getJdoImp());
	}
	
    /**
     * Retrieve the number of operations currently buffered for a particular replica database.
     *
	 * @param repInfo ReplicaDatabaseInfo of the replica database 
     * @return buffer size of the given replica database. 
	 * @see #getReplicaDatabaseInfoIterator
     */
   public long getPrimaryBufferSize(ReplicaDatabaseInfo repInfo)
    {
    	// The count is a long. It refers only to the replica given by repInfo.
    	return jdoPrimaryDatabaseAdmin.getPrimaryBufferSize(repInfo.getJdoImp());
	}
	
    /**
     * Retrieve the number of Replica Databases which are currently registered for the primary database.
     *
     * @return the number of replica databases 
     */
   public long getNumberOfReplica()
    {
    	return jdoPrimaryDatabaseAdmin.getNumberOfReplica();
	}

	/**
     * Retrieve read-only replica database information for each replica database in cluster.
     *
     * @return Replica Database Iterator 
     */
   public Iterator getReplicaDatabaseInfoIterator()
    {
    	// The iterator yields new ReplicaDatabaseInfo wrappers, the objects the replica methods
    	// above accept.
    	return new ReplicaDatabaseInfoIterator(jdoPrimaryDatabaseAdmin.getReplicaDatabaseInfoIterator());	
	}
   
   	/**
	 * Retrieve database information.
	 *
	 * @return database information
	 */
	public DatabaseInfo retrieveDatabaseInfo() {
		return new DatabaseInfo(jdoPrimaryDatabaseAdmin.retrieveDatabaseInfo());
	}
	
	// INTERNAL USE ONLY...
	class ReplicaDatabaseInfoIterator implements Iterator
	{
		private Iterator jdoIter;
		
		/**
		 * Inner, not static, so each instance holds its enclosing PrimaryDatabaseAdmin.
		 */
		ReplicaDatabaseInfoIterator(Iterator iter) 
		{
			jdoIter = iter;
		}

		public boolean 	hasNext() 
		{
			return jdoIter.hasNext();
		}

		public Object 	next()
		{
			// Elements must be cluster ReplicaDatabaseInfo objects, or the cast throws.
			return new ReplicaDatabaseInfo((com.midaza.jdo.cluster.ReplicaDatabaseInfo)jdoIter.next());
		}

		public void 	remove() 
		{
			jdoIter.remove();
		}
	}
}
