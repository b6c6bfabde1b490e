package com.midaza.rt.db;

import javax.jdo.spi.PersistenceCapable;

/**
 * Interface for Second Class Object Restorable objects,
 * which can restore their content.
 * 
 */

public interface SCORestorable {

	/**
	 * Returns the object that now holds the restored content.
	 */
	public abstract PersistenceCapable restoreContent() ;
}
