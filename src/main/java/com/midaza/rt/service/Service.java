package com.midaza.rt.service;

import com.midaza.rt.util.audit.AuditEventSupport;

/**
 * Service subsystem interface.
 * 
 * Implementations of this class are expected to have a no-arg constructor.
 */
public interface Service {
  /**
   * First path element of every service's config section; the mplx service uses it as the start of
   * PATH_MPLX.
   */
  public static final String SECTION_SERVICES = "services";
  
  /**
   * Starts all required threads for this service,
   * and prepares it to its basic operation.
   */
  public void start();
  
  /**
   * Stops all service operations, and terminates
   * all of its threads.
   */
  public void stop();
  
  public boolean isRunning();
  
  public AuditEventSupport getAuditing();
}
