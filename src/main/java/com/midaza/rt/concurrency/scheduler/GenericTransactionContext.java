/*
 * Numbers each transaction context from a class-wide counter and links it into a parent/child
 * tree. The constructor adds the new context to its parent's children, and setInactive deactivates
 * every child subtree before the context itself.
 */
package com.midaza.rt.concurrency.scheduler;

import com.midaza.rt.concurrency.TransactionContext;

import java.util.Enumeration;
import java.util.Vector;

public class GenericTransactionContext extends TransactionContext {
	protected TransactionContext parent;
	protected Vector children;
	protected boolean active = true;
	private static int highestID;

	/**
	 * Synchronized on the class so that concurrent constructions get distinct ids; the first id
	 * handed out is 0.
	 */
	protected synchronized static int newID() {
		return highestID++;
	}

	public final String getName() {
		return Integer.toString(id);
	}

	public int hashCode() {
		return id;
	}

	/**
	 * Equality is by id alone. Passing an object of another type throws ClassCastException, and
	 * passing null throws NullPointerException.
	 */
	public final boolean equals(Object txn2) {
		return id == ((GenericTransactionContext)txn2).getID();
	}

	public final int getID() {
		return id;
	}

	/**
	 * The initializer runs before the constructor body, so the id already exists when the parent
	 * records this context.
	 */
	private final int id = newID();

	public GenericTransactionContext(TransactionContext parent) {
		this.parent = parent;
		if (null != parent) {
			parent.addSubtransaction(this);
		}
	}

	public void addSubtransaction(TransactionContext sub) {
		if (null == children) {
			children = new Vector(2);
		}
		children.addElement(sub);
	}

	public Enumeration getChilds() {
		// Returns an empty enumeration when no child was ever added.
		return null == children ? new Vector().elements() : children.elements();
	}
	
	public TransactionContext removeSubtransaction(TransactionContext sub) {
		if (null != children && children.removeElement(sub)) {
			return sub;
		}
		return null;
	}

	public boolean isActive() {
		return active;
	}

	public void setInactive() {
		if (null != children) {
			int i = children.size();
			while (i-- > 0) {
				TransactionContext sub = (TransactionContext)children.elementAt(i);
				sub.setInactive();
			}
		}
		active = false;
	}

	public TransactionContext getParent() { 
		return parent;
	}

}
