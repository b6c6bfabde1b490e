/*
 * Event group flags, each a separate bit, so several groups can be joined with bitwise OR; for
 * example 1 | 8 = 9.
 */
package com.midaza.jdo.admin;

public class Constants {
	public static final int INFORMATION_EVENTS = 1;
	public static final int ADMINISTRATION_EVENTS = 2;
	public static final int REPLICATION_EVENTS = 4;
	public static final int DATA_CORRUPTION_EVENTS = 8;
	public static final int RESOURCE_FAILURE_EVENTS = 16;
	/**
	 * In two's complement -1 has every bit set, so it includes each flag above.
	 */
	public static final int ALL_EVENTS = -1;
}
