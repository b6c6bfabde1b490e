/*
 * Reads a named local file into a new context and wraps it so that getURL reports a file URL built
 * from the name.
 */
package com.midaza.rt.util.context.file;

import com.midaza.rt.net.URL;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.context.FilteredContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The factory that can be used to create file based contexts.<p>
 */
public class ContextFactory implements com.midaza.rt.util.context.ContextFactory
{
  /**
   * @see ContextFactory#open
   */
  public Context open(
    String scheme,
    String name,
    int port, String query, String fragment)
      throws ContextException
  {
    Context ctx = Context.create();
    try
    {
      File f = new File(name);
      // A missing or unreadable file throws FileNotFoundException, an IOException, which becomes a
      // ContextException below.
      InputStream fin = new BufferedInputStream(new FileInputStream(f));
      try
      {
        ctx.read(fin, f);
      }
      finally
      {
        // Runs even when read fails, so the stream is released on every path.
        fin.close();
      }
    }
    catch (IOException e)
    {
      throw new
        ContextException(
          "could not create file context "
        + "because of " + e.toString());
    }

    // Only getURL is replaced; all other calls reach the read context unchanged.
    return new FilteredContext(ctx)
    {
      public URL getURL()
        {return new URL("file", null, name, null, null, -1);}
    };
  }
}
