/*
 * Fetches a context over HTTP: the parts are joined into a URL, converted via its string to a
 * java.net.URL, and a connection is opened. A status of 300 or above is rejected, otherwise the
 * response body is read into a new context named by the URL string. The result is wrapped so
 * getURL reports an http URL without the query and fragment.
 */
package com.midaza.rt.util.context.http;

import com.midaza.rt.net.URL;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.context.FilteredContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The factory that can be used to create http contexts.<p>
 */
public class ContextFactory implements com.midaza.rt.util.context.ContextFactory
{
  /**
   * @see ContextFactory#open
   */
  public Context open(
    final String host,
    final String name,
    int port, String query, String fragment)
      throws ContextException
  {
    Context ctx = Context.create();
    try
    {
      URL url = new URL("http", host, name, query, fragment, port);
      java.net.URL endPoint =
        new java.net.URL(url.toString());

      HttpURLConnection conn = (HttpURLConnection)endPoint.openConnection();
      try
      {

      // For example, a 404 becomes a ContextException; it is not an IOException, so it passes the
      // catch below unchanged after the finally block disconnects.
      if (conn.getResponseCode() >= 300)
      {
        throw new
          ContextException(
              "http request failed with: "
            + conn.getResponseMessage()
            + " ("
            + conn.getResponseCode()
            + ")");
      }

      ctx.read(
        new BufferedInputStream(conn.getInputStream()),
        url.toString());

      }
      finally
      {
        // Runs on success, on a rejected status and on read errors.
        conn.disconnect();
      }
    }
    catch (IOException e)
    {
      // A malformed URL also lands here, since MalformedURLException is an IOException.
      throw new
        ContextException(
          "could not create http connection "
        + "because of " + e.toString());
    }

    return new FilteredContext(ctx)
    {
      public URL getURL()
        {return new URL("http", host, name, null, null, port);}
    };
  }
}
