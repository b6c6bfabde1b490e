package com.midaza.rt.db;

/**
 * Adds the local runtime's views of a managed instance to the Bralevo state manager interface.
 */
public interface ExtendedStateManager extends com.bralevo.spi.ExtendedStateManager {

	public boolean isTerminated();

	public Identifiable getId();

	public LocalTransaction getTransaction();

	public LocalPersistenceManager getLocalPersistenceManager();

	public LocalStateManager getLocalStateManager();

	public BindingSupport bindingSupport();

	/**
	 * Get the seal of the instance.
	 * @return the seal
	 */
	public long getSeal();
}
