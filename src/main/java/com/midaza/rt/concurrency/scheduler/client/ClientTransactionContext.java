/*
 * Construction registers the context with the given client under its id, and setInactive
 * unregisters it before deactivating the subtree.
 */
package com.midaza.rt.concurrency.scheduler.client;

import com.midaza.rt.concurrency.TransactionContext;
import com.midaza.rt.concurrency.scheduler.GenericTransactionContext;

final class ClientTransactionContext extends GenericTransactionContext {
	private PCCSClient client;

	/**
	 * Create new TransactionContext
	 * 
	 * @param parent
	 *            parent transaction or null
	 */
	public ClientTransactionContext(PCCSClient client,
			TransactionContext parent) {
		super(parent);
		this.client = client;
		this.client.register(this);
	}

	public final int getParentID() {
		// Casts the parent, so a parent of another context type throws ClassCastException.
		return parent == null ? 0 : ((ClientTransactionContext)parent).getID();
	}
	
	public void setInactive()
	{
		client.unregister(this);
		super.setInactive();
	}

}
