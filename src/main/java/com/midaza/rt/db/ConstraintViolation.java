package com.midaza.rt.db;

/**
 * An instance of this class represents an exception that signals a constraint
 * violation. The real cause of the exception can
 * optionally be retrieved with the <code>getReason()</code> method.
 *
 */
public class ConstraintViolation extends Exception {

  /**
   * Construct an exception instance with the given <code>reason</code> as the
   * cause of the constraint violation.
   */
  public ConstraintViolation(Throwable reason) {
    // super() sets no message or cause, so getMessage() and getCause() return null. The wrapped
    // throwable is reachable only through getReason().
    super();
    this.reason = reason;
  }

  /**
   * Get the real cause of the constraint violation signalled by this
   * exception.
   */
  public Throwable getReason() {
    return reason;
  }

  private Throwable reason;
}
