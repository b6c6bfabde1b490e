/*
 * Constants for the scheduler client: its identifier, default server host and port, configuration
 * key names, and the one-byte command codes sent to the server.
 */
package com.midaza.rt.concurrency.scheduler.client;

import com.midaza.rt.concurrency.CCSConstants;

public interface PCCSConstants extends CCSConstants {
	public final static int SCHEDULER_ID = 11;

	public final static int DEFAULT_PORT = 6007;
	public final static String DEFAULT_HOST = "localhost";

	public static final String KEY_SCOPE_ID = "scopeID";
	public static final String SECTION_CLIENT = "client";
	public static final String KEY_TIME_OUT = "timeOut";

	/**
	 * Negative, so it stays apart from the request codes, which count up from zero.
	 */
	public static final byte CMD_THROW_CCSEXCEPTION = (byte) - 1;

	//commands from client to server
	public static final byte CMD_SUBMIT_OPERATION = 0;
	public static final byte CMD_SUBMIT_WORK = 1;
	public static final byte CMD_SUBMIT_TRANSACTION = 2;
	public static final byte CMD_GET_SCOPE_ID = 3;
}
