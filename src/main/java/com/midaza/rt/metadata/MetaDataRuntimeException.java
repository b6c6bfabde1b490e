package com.midaza.rt.metadata;

/**
 * The base class of all runtime exceptions originating from the
 * runtime meta-data.
 */
public class MetaDataRuntimeException extends RuntimeException
{
  /**
   * Unchecked, so methods that throw it need not declare it.
   */
  public MetaDataRuntimeException(String message)
  {
    super(message);
  }
}
