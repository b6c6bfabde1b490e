package com.midaza.rt.db;

/**
**  Predefined persistence states used during reading and writing operations.
**  Each state is encoded as a short integer. Application code does not
**  read or write this value directly.
**/

public interface JDOPersistenceStates
{
	/**
	**  Transient state.
	**/
	public static final short TRANSIENT  	= 0;

	/**
	**  Following are the states describing persistent-new objects.
	**/
	public static final short PERSISTENT_NEW_FRESH  			= 1;

	/**
	**  Persistent-new that has changed since the last flush operation  SMImp FLUSH_FRESH
	**/
	public static final short PERSISTENT_NEW_PENDING  		= 2;

	/**
	**  Persistent-new that has been made persistent (but not yet committed)  SMImp FLUSH_PEND_FRESH
	**/
	public static final short PERSISTENT_NEW_FLUSHED  		= 3;

	/**
	**  persistent now but at first commit it's only sent the notification
	**/
	public static final short PERSISTENT_NEW_NOTIFY         = 4;

	/**
	 * States 5 to 8 repeat the FRESH, PENDING, FLUSHED, NOTIFY order of 1 to 4 for provisional
	 * objects.
	 */
	public static final short PERSISTENT_NEW_PROVISIONAL_FRESH    = 5;

	public static final short PERSISTENT_NEW_PROVISIONAL_PENDING  = 6;

	public static final short PERSISTENT_NEW_PROVISIONAL_FLUSHED  = 7;

	public static final short PERSISTENT_NEW_PROVISIONAL_NOTIFY   = 8;

	/**
	**  Following are 4 states describing persistent-dirty objects.
	**/
	public static final short PERSISTENT_DIRTY_FRESH  		= 9;

	/**
	**  Persistent-dirty changed since last flush operation. SMImp FLUSH_FRESH
	**/
	public static final short PERSISTENT_DIRTY_PENDING  		= 10;

	/**
	**  Persistent-dirty that has been flushed (but not yet committed). SMImp FLUSH_PEND_FRESH
	**/
	public static final short PERSISTENT_DIRTY_FLUSHED  		= 11;

	/**
	**  persistent dirty at first commit. It's only sent that it is dirty.
	**/
	public static final short PERSISTENT_DIRTY_NOTIFY 		= 12;

	/**
	**  Hollow persistent-deleted with no values in the fields (and not likely to be flushed)
	**/
	public static final short PERSISTENT_HOLLOW_DELETED_FRESH  = 13;


	/**
	**  Persistent-deleted with values in the fields but the values are sent by the first access
	**/
	public static final short PERSISTENT_READ_DELETED_FRESH  = 14;

	/**
	**  Persistent-deleted that has been flushed (but not yet committed).
	**/
	public static final short PERSISTENT_DELETED_PENDING  	= 15;

	/**
	**  Persistent-deleted with values in the fields but NOT SENT
	**/
	public static final short PERSISTENT_DELETED_FLUSHED  	= 16;

	/**
	 * States 17 to 19 follow the FRESH, PENDING, FLUSHED order for persistent-new objects that
	 * were deleted.
	 */
	public static final short PERSISTENT_NEW_DELETED_FRESH           	= 17;

	public static final short PERSISTENT_NEW_DELETED_PENDING          	= 18;

	public static final short PERSISTENT_NEW_DELETED_FLUSHED          	= 19;

	/**
	**  Hollow: all values still in backend
	**/
	public static final short HOLLOW                                   	= 20;

	/**
	**  Persistent-clean: Object and backend coincide
	**/
	public static final short PERSISTENT_CLEAN							= 21;


	/**
	 * States 22 to 25 cover non-transactional and transient objects; only 25 has a notify step.
	 */
	public static final short PERSISTENT_NON_TRANSACTIONAL            	= 22;

	public static final short TRANSIENT_CLEAN                          	= 23;

	public static final short TRANSIENT_DIRTY                          	= 24;

	/**
	**  This is the state a transient object has after an commit if it was dirty before.
	**  the next commit after this it will be sent to the notification but not to the backend
	**/
	public static final short TRANSIENT_DIRTY_NOTIFY                   = 25;

	/**
	**  This is the state a persistent-new object has after its first flush. It's been marked
	**	deleted twice. The next commit will delete the object.
	*/
	public static final short PERSISTENT_NEW_FLUSHED_DELETED_FRESH    	= 26;

	/**
	**  This is the state a persistent-new object has after a flush. It's been marked
	**	deleted twice. The next flush will delete the object.
	*/
	public static final short PERSISTENT_NEW_FLUSHED_DELETED_PENDING  	= 27;

	/**
	**  This is the state a persistent-new object has after a flush when the object has been
	**	deleted after it has been updated. It has been marked
	**	deleted twice, but the values in the fields have been sent. The next commit
	**	will delete the object.
	*/
	public static final short PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED  	= 28;

	/**
	 * States 29 to 32 repeat the FRESH, PENDING, FLUSHED, NOTIFY order for persistent-new objects
	 * made dirty after a flush.
	 */
	public static final short PERSISTENT_NEW_FLUSHED_DIRTY_FRESH 		= 29;

	public static final short PERSISTENT_NEW_FLUSHED_DIRTY_PENDING 		= 30;

	public static final short PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED 		= 31;

	public static final short PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY 		= 32;

	/**
	 * Highest value; the states run without gaps from 0 to 33, so each fits a short.
	 */
	public static final short UNUSABLE									= 33;

}
