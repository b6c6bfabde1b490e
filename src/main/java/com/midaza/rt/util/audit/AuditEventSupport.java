package com.midaza.rt.util.audit;

/**
 * Interface to add and remove audit listeners providing audit functionality.
 */

public interface AuditEventSupport {

	/**
	 * Add an additional audit listener to audit events dispatched by the
	 * implementing object.
	 */
	public void addAuditListener(AuditListener l);

	/**
	 * Remove an audit listener from being notified of audit events dispatched by the
	 * implementing object.
	 */
	public void removeAuditListener(AuditListener l);

}
