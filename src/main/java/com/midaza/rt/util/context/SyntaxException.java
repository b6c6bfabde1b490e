package com.midaza.rt.util.context;

import com.midaza.rt.util.misc.FileLocation;

public class SyntaxException extends ContextException
{

  private FileLocation location ;

  // Constructors /////////////////////////////////////////////////////////////
  
  /**
   * Constructs a <code>SyntaxException</code> object
   * with a specified error message and location.
   */
  public SyntaxException(String errorMsg, ContextStreamTokenizer stream)
  {
    // The location is read from the tokenizer at construction time. It therefore records the
    // position the stream had reached when the error was raised.
    this(errorMsg, stream.getFileLocation()) ;
  }

  /**
   * Constructs a <code>SyntaxException</code> object
   * with a specified error message and location.
   */
  public SyntaxException(String errorMsg, FileLocation location)
  {
    super(errorMsg) ;
    this.location = location ;
  }

  // Methods //////////////////////////////////////////////////////////////////
  
  public FileLocation getFileLocation()
  {
    return location ;
  }
}
