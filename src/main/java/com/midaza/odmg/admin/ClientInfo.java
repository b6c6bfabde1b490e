package com.midaza.odmg.admin;

/**
 * Read-only view of an admin ClientInfo. Every method delegates to the object passed once at
 * construction.
 */
public class ClientInfo {

	private com.midaza.jdo.admin.ClientInfo jdoClientInfo = null;
	
	/**
	 * Package-private, so only this package creates instances; ClientIterator.next makes a new one
	 * per element.
	 */
	ClientInfo(com.midaza.jdo.admin.ClientInfo ci)
	{
		jdoClientInfo = ci;	
	}
	
	
	/**
	 * Returns the client name.
	 */
	public String getName() 
	{
		return jdoClientInfo.getName();
	}
	 
	/**
	 * Returns the host name where the client is running.
	 */
	public String getHost()
	{
		return jdoClientInfo.getHost();
	}
	
	/**
	 * Returns the name of the database where the client is connected.
	 */
	public String getDatabase()
	{
		return jdoClientInfo.getDatabase();
	}
	
	/**
	  * Returns the string representation of the ClientInfo object
	  */
	public String toString()
	{
		return jdoClientInfo.toString();
	}
}
