/*
 * Implementations take a configuration string together with a LocalPersManagerFactory.
 */
package com.midaza.rt.db;

public interface ConfigAdapter
{
	public abstract void SetConfigInformation( String constr, 
	 LocalPersManagerFactory pmf );

	public abstract void CleanUp();
}
