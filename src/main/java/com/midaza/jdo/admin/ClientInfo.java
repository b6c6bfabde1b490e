/*
 * Read-only view of one connected client: its id, name, host and database, current and requested
 * thread counts, message counters and creation date.
 */
package com.midaza.jdo.admin;

import java.util.Date;

public interface ClientInfo {
	public int getClientId();

	public String getName();

	public String getHost();

	public String getDatabase();

	public int getThreadCount();

	public int getRequestedThreadCount();

	public int getMessagesReceived();

	public int getMessagesSend();

	public Date getDateCreated();
}
