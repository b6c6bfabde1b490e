package com.midaza.jdo.cluster;

/**
 * QOS values are bit flags meant to be combined with OR, while USE_EXISTING_DB, COPY_DB and
 * PRIMARY_BUFFERING are plain ordinals 0 to 2 and must not be ORed together.
 */
public class Constants
{
	/**
	 * Covers the low 16 bits, so READER_SCALABILITY comes to 0x0000FFFF | 0x00100000 = 0x0010FFFF,
	 * the only preset that sets low bits.
	 */
	private static final int PtRP_QOS_IGN_MASK               = 0x0000FFFF;
	
/**
 * Commit returns without waiting for the replicas
 */
	private static final int PtRP_QOS_COMMIT_ASYNC                   = 0x00100000;		
/**
 * As soon as one replica node has confirmed a commit,
 * the commit operation will return. Other replica nodes then eventually
 * retrieve the data concurrently
 */ 
	private static final int PtRP_QOS_COMMIT_SYNC_CONFIRMED          = 0x00200000;
	/**
	 * Each flag owns a separate bit, so presets never collide: HIGH_AVAILABILITY = 0x05000000,
	 * BUFFERED_HIGH_AVAILABILITY = 0x0D000000, CONFIRMED_DEFERRED_AVAILABILITY = 0x05200000.
	 */
	private static final int PtRP_QOS_DISABLE_ON_ERROR               = 0x01000000;	
/**
 * This kind of error handling disables a replica node on an error. 
 * In case of an error, a stand-alone database can be marked as "corrupt" 
 */
	private static final int PtRP_QOS_DISABLE_ON_ERROR_PERMANENT     = 0x02000000;
/**
 * This behaviour is useful in case of an error during replica initialisation. 
 * This option causes a replica even to try to get in sync again.
 */
	private static final int PtRP_QOS_DISABLE_ON_ERROR_ALSO_IN_INIT  = 0x04000000;
/**
 * In case of an error, all changes for the replica node are buffered on the primary node
 */
	private static final int PtRP_QOS_PRIMARY_BUFFERING_ON_ERROR     = 0x08000000;
	
/**
 * QOS for Strict Data Safety
 */
	public static final int STRICT_DATA_SAFETY 					=  0x00000000;

/**
 * QOS for Lazy Data Safety
 */
	public static final int LAZY_DATA_SAFETY					=  PtRP_QOS_COMMIT_ASYNC;
	
/**
 * QOS for High Availability
 */
	public static final int HIGH_AVAILABILITY 					= (PtRP_QOS_DISABLE_ON_ERROR | PtRP_QOS_DISABLE_ON_ERROR_ALSO_IN_INIT);
	
/**
 * QOS for  Buffered High Availability
 */
	public static final int BUFFERED_HIGH_AVAILABILITY 			=  (HIGH_AVAILABILITY | PtRP_QOS_PRIMARY_BUFFERING_ON_ERROR);
	
/**
 * QOS for  Deferred Availability
 */
	public static final int DEFERRED_AVAILABILITY 				=  (HIGH_AVAILABILITY | PtRP_QOS_COMMIT_ASYNC);
	
/**
 * QOS for  Confirmed Deferred Availability
 */
	public static final int CONFIRMED_DEFERRED_AVAILABILITY 	=  (HIGH_AVAILABILITY | PtRP_QOS_COMMIT_SYNC_CONFIRMED);
	
/**
 * QOS for Buffered confirmed deferred Availability
 */
	public static final int BUFFERED_CONFIRMED_DEFERRED_AVAILABILITY = ( CONFIRMED_DEFERRED_AVAILABILITY 
																					| PtRP_QOS_PRIMARY_BUFFERING_ON_ERROR );
	
/**
 * QOS for Reader Scalability
 */
	public static final int READER_SCALABILITY 					=  (PtRP_QOS_IGN_MASK | PtRP_QOS_COMMIT_ASYNC);
	
/**
 * Replica database is not generated, has been manually deployed 
 */
	public static final int USE_EXISTING_DB = 0;
	
/**
 * Replica database is physically generated from primary database 
 */
	public static final int COPY_DB= 1;
	
/**
 * Replica database will be generated at replica when switched online
 */
	public static final int PRIMARY_BUFFERING= 2;
	
}
