package com.midaza.rt.util.context.pctx;

import com.midaza.rt.net.SocketFactory;
import com.midaza.rt.net.URL;
import com.midaza.rt.net.ascii.TcpTerminalClient;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.context.ContextUtilities;
import com.midaza.rt.util.misc.FileLocation;
import com.midaza.rt.util.misc.Message;
import com.midaza.rt.util.misc.NonlocalFileLocation;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <b>Not part of the POET RunTime API</b>:
 * Context class that allows to remotely access contexts.<p>
 *
 * As it is a remote access context, it acts more like a remote
 * handle than mirror of several static entries. Every access
 * results in a request to the server.<p>
 *
 * The requests are sent as clear text commands.
 *
 * The reply of getSection is parsed as key=value entries
 * separated by commas and curly brackets.
 */
class RemoteContext
  extends com.midaza.rt.util.context.Context
  implements RemoteContextConstants
{
  /**
   * Kept for getURL and for the location that getFileLocation reports.
   */
  private final String host;
  private final TcpTerminalClient terminal;
  private final Socket socket;

  public RemoteContext(
    String hostName, Properties props, int portNumber)
      throws UnknownHostException, IOException
  {
    this.host = hostName;
    // A port of zero or less falls back to 6005.
    this.socket =
      SocketFactory.createSocket(hostName,
        portNumber > 0 ? portNumber
         : 6005, props);
    this.terminal = new TcpTerminalClient(socket);
  }

  /**
   * Throws a ContextException if the server reported an error.
   */
  private void checkResult(String response)
    throws ContextException
  {
    // Any reply starting with ERROR is a failure. The rest of the reply becomes the exception
    // text.
    if (response.startsWith("ERROR"))
    {
      throw
        new ContextException(
          "remote context failure:" +
          response.substring("ERROR".length()));
    }
  }

  /**
   * @see Context#get
   */
  public synchronized String get(String[] path, String key, String defaultValue)
    throws ContextException
  {
    // All requests share one terminal, so the methods are synchronized to keep each request paired
    // with its own reply.
    try
    {
      String result =
        terminal.send(
          "GET " +
          ContextUtilities.collate(path, key));

      checkResult(result);
      // The literal reply NULL means the key is absent. A stored value that is exactly NULL
      // therefore also reads back as defaultValue.
      return result.equals("NULL") ? defaultValue : result;
    }
    catch (IOException ex)
    {
      throw
        new ContextException("remote context failure " + ex.toString());
    }
  }

  /**
   * @see Context#set
   */
  public synchronized void set(String[] path, String key, String value, FileLocation assFile)
    throws ContextException
      {set(path, key, value);}

  /**
   * @see Context#getFileLocation
   */
  public synchronized FileLocation getFileLocation(String[] path, String key)
    {return new NonlocalFileLocation("host: " + host);}

  /**
   * @see Context#set
   */
  public synchronized void set(String[] path, String key, String value)
    throws ContextException
  {
    try
    {
      // The value follows the backslash-joined key after a single space. Example: path {"a"}, key
      // "k", value "v" sends SET a\k v.
      String result =
        terminal.send(
          "SET " +
          ContextUtilities.collate(path, key) +
          " " +
          value);

      checkResult(result);
    }
    catch (IOException ex)
    {
      throw
        new ContextException("remote context failure " + ex.toString());
    }
  }

  /**
   * @see Context#delete
   */
  public synchronized void delete(String[] path)
    throws ContextException
  {
    try
    {
      // With a null key only the section path is sent, so the whole section is addressed.
      String result =
        terminal.send(
          "DEL " +
          ContextUtilities.collate(path, null));

      checkResult(result);
    }
    catch (IOException ex)
    {
      throw
        new ContextException("remote context failure " + ex.toString());
    }
  }

  /**
   * Not implemented in this version.
   *
   * @see Context#getKeyValuePairs
   */
  public Properties getKeyValuePairs(String[] path)
    throws ContextException
      {throw new ContextException("not yet implemented");}

  /**
   * Not implemented in this version.
   *
   * @see Context#getSubsectionNames
   */
  public Set getSubsectionNames(String[] path)
    throws ContextException
      {throw new ContextException("not yet implemented");}

  /**
   * @see Context#getSection
   */
  public synchronized Properties getSection(String[] path)
    throws ContextException
  {
    try
    {
      String result =
        terminal.send(
          "LIST " +
          ContextUtilities.collate(path, null));

      checkResult(result);
      Properties props = new Properties();
      // Commas and curly brackets split the reply into tokens. In each token, the text before the
      // first '=' is the key and the rest is the value, both trimmed. Tokens without '=' are
      // skipped. Example: {a=1, b = 2} gives a=1 and b=2. A value containing a comma or bracket
      // gets split.
      StringTokenizer tokenizer = new StringTokenizer(result, ",{}");

      while (tokenizer.hasMoreTokens())
      {
        String s = tokenizer.nextToken();
        int i = s.indexOf('=');

        if (i >= 0)
        {
          props.put(s.substring(0, i).trim(), s.substring(i + 1).trim());
        }
      }

      return props;
    }
    catch (IOException ex)
    {
      throw new ContextException("remote context failure " + ex.toString());
    }
  }

  /**
   * @see Context#close
   */
  public void close()
    throws ContextException
  {
    // BYE is sent as best effort. Its failure is ignored so that the terminal and socket are still
    // closed, and close never throws.
    try {terminal.send("BYE");} catch (IOException ex) {}

    try
    {
      terminal.close();
      socket.close();
    }
    catch (IOException ex) {}
  }

  /**
   * Returns the pctx URL of the remote host.
   *
   * @see Context#getURL
   */
  public URL getURL()
  {
    // The port is read from the connected socket, so it shows the one actually used, including the
    // 6005 default.
    return
      new URL(
        "pctx", host, "", null, null,
        terminal.getSocket().getPort());
  }

  /**
   * @see Context#markWeaklyAssigned
   */
  protected void markWeaklyAssigned(String[] path, String key, boolean marked)
    throws ContextException
      {throw new ContextException("not yet implemented");}

  /**
   * @see Context#isWeaklyAssigned
   */
  protected boolean isWeaklyAssigned(String[] path, String key)
    throws ContextException
      {throw new ContextException("not yet implemented");}

  /**
   * Does nothing.
   *
   * @see Context#issueParseWarning
   */
  protected void issueParseWarning(
    Message temp) {}

  /**
   * @see Context#getParseWarnings
   */
  public List getParseWarnings()
    {return new ArrayList(0);}

  /**
   * Returns the url as string.
   */
  public String toString ()
    {return getURL().toString();}
}
