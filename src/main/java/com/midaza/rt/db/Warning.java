package com.midaza.rt.db;

/**
 * A Warning reports its message through the BindingSupport when it is
 * created.
 */
public class Warning
{
  /* ------------------------------------------------------------ */
  /*
   *                       Public Interface
   */
  /* ------------------------------------------------------------ */

  /**
   * Interface for creation of Warnings without native error information.
   */
  public Warning(String msg)
  { BindingSupport.getBindingSupport().warning(msg); }

  /**
   * Interface for creation of Warnings with native error information.
   */
  public Warning(String msg, NativeErrorInfo nativeError)
  { BindingSupport.getBindingSupport().warning(msg, nativeError); }
};
