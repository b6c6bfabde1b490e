package com.midaza.odmg.admin;

import java.util.Properties;

/**
 * DatabaseIndexInfo represents an object index within the database
 * persistent class.
 */
public class DatabaseIndexInfo
{
	// State
	static public final String STATE_ACTIVE             = "ok";
	/**
	 * These are string names of index states. getStateString and changeState(String) deal in
	 * strings, while getState and changeState(int) use integers.
	 */
	static public final String STATE_UPDATE 		    = "update";
	static public final String STATE_UPDATING 		    = "updating";
	static public final String STATE_DEFERRED 		    = "deferred";
	static public final String STATE_CONSTRUCTING       = "constructing";
	static public final String STATE_PAUSED 		    = "paused";
	static public final String STATE_DISABLED 		    = "disabled";
	static public final String STATE_DEFECT 		    = "defect";
	static public final String STATE_DESTRUCT 		    = "destruct";
	static public final String STATE_REBUILD            = "rebuild";
	static public final String STATE_UNKNOWN   	 	    = "unknown";

	// Impl head obj
	private com.midaza.jdo.admin.DatabaseIndexInfo jdoDatabaseIndexInfo = null;
	
	/**
	 * Package-private. IndexInfoIterator.next creates a fresh wrapper per element, so comparing
	 * wrappers by identity says nothing about the index.
	 */
	DatabaseIndexInfo(com.midaza.jdo.admin.DatabaseIndexInfo indexInfo)
	{
		jdoDatabaseIndexInfo = indexInfo; 	
	}
	
	/**
	 * Retrieve index name of the database object index
	 *
	 * @return name of the database object index represented by this DatabaseIndexInfo
	 *
	 */
	public String getIndexName()
	{
		return jdoDatabaseIndexInfo.getIndexName();
	}
	
	/**
	 * Retrieve service name of the database object index
	 *
	 * @return service name of the database object index represented by this DatabaseIndexInfo
	 *
	 */
	public String getServiceName()
	{
		return jdoDatabaseIndexInfo.getServiceName();
	}
	
	/**
	 * Retrieve class id of persistent capable class with object index
	 *
	 * @return class id
	 *
	 */					
	public int getClassId()
	{
		return jdoDatabaseIndexInfo.getClassId();
	}
	
	/**
	 * Retrieve class name of persistent capable class with object index
	 *
	 * @return class name
	 *
	 */
	public String getClassName()
	{
		return jdoDatabaseIndexInfo.getClassName();
	}
	
	/**
	 * Retrieve index type
	 *
	 * @return index type
	 *
	 */
	public int getType()
	{
		return jdoDatabaseIndexInfo.getType();
	}
	
	/**
	 * Retrieve index state
	 *
	 * @return index state
	 *
	 */
	public int getState()
	{
		return jdoDatabaseIndexInfo.getState();
	}
	
	/**
	 * Retrieve object index state as string
	 *
	 * @return index state as string
	 *
	 */
	public String getStateString()
	{
		return jdoDatabaseIndexInfo.getStateString();
	}
	
	/**
	 * Retrieve low-set index bound
	 *
	 * @return low bound
	 *
	 */
	public Object getLowBound()
	{
		// The bounds are typed Object. Callers must cast them to whatever the wrapped index info
		// returns.
		return jdoDatabaseIndexInfo.getLowBound();
	}
	
	/**
	 * Retrieve high-set index bound
	 *
	 * @return high bound
	 *
	 */					
	public Object getHighBound()
	{
		return jdoDatabaseIndexInfo.getHighBound();
	}
	
	/**
	 * Retrieve upper low-set index bound
	 *
	 * @return upper low bound
	 *
	 */
	public Object getUpperLowBound()
	{
		return jdoDatabaseIndexInfo.getUpperLowBound();
	}

	/**
	 * Retrieve upper high-set index bound
	 *
	 * @return upper high bound
	 *
	 */	
	public Object getUpperHighBound()
	{
		return jdoDatabaseIndexInfo.getUpperHighBound();
	}
	
	/**
	 * Retrieve additional database object index attributes
	 *
	 * @return properties
	 *
	 */	
	public Properties getAdditional()
	{
		// Extra index attributes come back as Properties straight from the wrapped object.
		return jdoDatabaseIndexInfo.getAdditional();
	}
	
	/**
	 * Change object index state of database object index
	 * @param state of the index
	 */
	public void changeState(int state)
	{
		// This changes one index. DatabaseMonitor.changeIndexInfoStates takes a whole iterator of
		// indexes instead.
		jdoDatabaseIndexInfo.changeState(state);
	}
	
	/**
	 * Change object index state of database object index
	 * @param state of the index
	 */	
	public void changeState(String state)
	{
		jdoDatabaseIndexInfo.changeState(state);
	}
}
