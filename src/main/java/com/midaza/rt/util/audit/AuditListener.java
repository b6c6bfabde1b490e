package com.midaza.rt.util.audit;

import java.util.EventListener;

/**
 * Receives audit events, one method per severity.
 */
public interface AuditListener
	extends EventListener
{
	public void info(AuditEvent e);

	public void warning(AuditEvent e);

	public void error(AuditEvent e);

	public void fatal(AuditEvent e);
}
