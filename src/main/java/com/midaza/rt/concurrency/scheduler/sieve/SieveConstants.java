/*
 * String constants for the sieve scheduler: name parts for a scheduler package and factory class,
 * the sieve section name, and the names of its configuration keys.
 */
package com.midaza.rt.concurrency.scheduler.sieve;

import com.midaza.rt.concurrency.CCSConstants;

public interface SieveConstants extends CCSConstants
{
  public static final String DEFAULT_PACKAGE = "com.midaza.rt.concurrency.scheduler";
  public static final String DEFAULT_CLIENT_SCHEDULER = "client";
  public static final String FACTORY = "Factory";
  
  /**
   * Same value as the second element of the Factory's default configuration path.
   */
  public static final String SECTION_SIEVE = "sieve";
	
  // configuration keys
  public static final String KEY_TIME_OUT = "timeOut";
  public static final String KEY_RETRIES = "retries";
  public static final String KEY_VERBOSEMODE = "verboseMode";
  public static final String KEY_INFOOUT = "infoOut";
  public static final String KEY_CLIENT_SCHEDULER = "clientScheduler";
}
