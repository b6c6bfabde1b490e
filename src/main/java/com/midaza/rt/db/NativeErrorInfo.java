package com.midaza.rt.db;

import java.io.Serializable;

/**
 * This class hold error information retrieved from a native exception. It gives
 * a linked-list since error information can be recursive.
 */

public final class NativeErrorInfo implements Serializable {
  /**
   * The native error code.
   */
  private int error;

  /**
   * The SQL status code for this (and following) exception.
   */
  private String status;

  /**
   * The description of the error.
   */
  private String desc;

  /**
   * A next pointer. This causes this object to be a singly-linked list.
   */
  NativeErrorInfo next;

  /**
   * Construct a NativeErrorInfo.
   * 
   * @param error
   *            the native error.
   * @param status
   *            the SQL status code for this (and following) exception.
   * @param desc
   *            the description of the error.
   * @param prev
   *            the previous NativeErrorInfo in the list.
   */
  public NativeErrorInfo(int error, String status, String desc,
          NativeErrorInfo prev) {
    this.error = error;
    this.status = status;
    this.desc = desc;
    // Appends this entry after prev. Reusing the same prev replaces its earlier successor.
    if (prev != null)
      prev.next = this;
  }

  /**
   * Return the native error code.
   */

  public int getError() {
    return error;
  }

  /**
   * Return the SQL status code in the exception.
   */
  public String getStatus() {
    return status;
  }

  /**
   * Return the description of the error.
   */
  public String getDesc() {
    return desc;
  }

  /**
   * Return the next NativeErrorInfo in the list.
   */
  public NativeErrorInfo getNext() {
    return next;
  }

  /**
   * Prints this and all following entries of the list, separated by commas.
   */
  public String toString() {
    if (next != null) {
      // Recurses through the whole chain, so a long chain means deep recursion. The status is not
      // printed.
      return "(" + error + ") " + desc + ", " + next;
    } else {
      return "(" + error + ") " + desc;
    }
  }
}
