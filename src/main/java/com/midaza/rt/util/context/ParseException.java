package com.midaza.rt.util.context;

import com.midaza.rt.util.misc.FileLocation;

/**
 * Gets thrown by a <code>ContextParser</code> if the syntax
 * of the context file being parsed is wrong.
 */
public class ParseException
extends ContextException
{
  /**
   * The location is kept exactly as passed to the constructor.
   */
  private FileLocation location ;

  public ParseException(String errorMsg, FileLocation location)
  {
    super(errorMsg) ;
    this.location = location ;
  }
  
  public FileLocation getFileLocation()
  {
    return location ;
  }
}
