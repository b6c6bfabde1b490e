/*
 * Opens a remote context by connecting to the pctx server on host and port, then narrowing it to
 * the section named by the backslash-separated name.
 */
package com.midaza.rt.util.context.pctx;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.context.ContextUtilities;

import java.io.IOException;

/**
 * The factory used to create the connection to a pctx server.<p>
 */
public class ContextFactory
  implements com.midaza.rt.util.context.ContextFactory
{
  /**
   * @see ContextFactory#open
   */
  public Context open(String host, String name, int port,
    String query, String fragment) throws ContextException
  {
    try
    {
      // partition(name, 0) splits "a\b" into {"a","b"}, and a null name yields an empty array.
      return new RemoteContext(host, null, port).
        getSubContext(ContextUtilities.partition(name, 0));
    }
    catch (IOException e)
    {
      // Covers UnknownHostException, a subclass of IOException, as well as socket failures.
      throw new ContextException("Could not create remote context because of " + e.toString());
    }
  }
}
