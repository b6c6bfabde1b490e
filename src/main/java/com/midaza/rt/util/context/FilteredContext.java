/*
 * Forwards every context operation to a wrapped context, passing each path array through
 * filterPath first; close, getURL, issueParseWarning and getParseWarnings forward without a path.
 * All data stays in the wrapped context, so the wrapper holds no entries of its own. Subclasses
 * change behaviour either by overriding filterPath to rewrite paths, or by overriding single
 * methods such as getURL while keeping the rest forwarded.
 */
package com.midaza.rt.util.context;

import com.midaza.rt.net.URL;
import com.midaza.rt.util.misc.FileLocation;
import com.midaza.rt.util.misc.Message;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A wrapper for a context, that allows to filter accessed paths on the fly.
 */
public abstract class FilteredContext extends Context
{
  /**
   * Target of every forwarded call; closing the wrapper closes this context too.
   */
  protected final Context ctx;

  /**
   * Not null-checked, so a null context fails only on the first forwarded call, with a
   * NullPointerException.
   */
  protected FilteredContext(Context ctx)
    {this.ctx = ctx;}

  /**
   * The default returns the same array, so paths reach the wrapped context unchanged. An override
   * applies to every path-taking method, reads, writes, deletes and the weak-assignment marks
   * alike, so mapped paths stay consistent; for example, mapping {"b"} to {"a","b"} makes
   * get({"b"}, key, def) read key from section a\b.
   */
  protected String[] filterPath(String[] path) throws ContextException
    {return path;}

  /**
   * @see Context#get
   */
  public String get(String[] path_, String key, String defaultValue)
    throws ContextException
      {return ctx.get(filterPath(path_), key, defaultValue);}

  /**
   * @see Context#getFileLocation
   */
  public FileLocation getFileLocation(String[] path_, String key)
    throws ContextException
      {return ctx.getFileLocation(filterPath(path_), key);}

  /**
   * @see Context#set
   */
  public void set(String[] path_, String key, String value, FileLocation assFile)
    throws ContextException
      {ctx.set(filterPath(path_), key, value, assFile);}

  /**
   * @see Context#delete
   */
  public void delete(String[] path_)
    throws ContextException
      {ctx.delete(filterPath(path_));}

  /**
   * @see Context#getKeyValuePairs
   */
  public Properties getKeyValuePairs(String[] path_)
    throws ContextException
      {return ctx.getKeyValuePairs(filterPath(path_));}

  /**
   * @see Context#getSubsectionNames
   */
  public Set getSubsectionNames(String[] path_)
    throws ContextException
      {return ctx.getSubsectionNames(filterPath(path_));}

  /**
   * @see Context#getSection
   */
  public Properties getSection(String[] path_)
    throws ContextException
      {return ctx.getSection(filterPath(path_));}

  /**
   * @see Context#close
   */
  public void close()
    throws ContextException
      {ctx.close();}

  /**
   * Returns the URL of the underlying context.
   *
   * @see Context#getURL
   */
  public URL getURL()
    {return ctx.getURL();}

  /**
   * @see Context#markWeaklyAssigned
   */
  protected void markWeaklyAssigned(String[] path_, String key, boolean marked)
    throws ContextException
      {ctx.markWeaklyAssigned(filterPath(path_), key, marked);}

  /**
   * @see Context#isWeaklyAssigned
   */
  protected boolean isWeaklyAssigned(String[] path_, String key)
    throws ContextException
      {return ctx.isWeaklyAssigned(filterPath(path_), key);}

  /**
   * @see Context#issueParseWarning
   */
  protected void issueParseWarning(Message msg)
    {ctx.issueParseWarning(msg);}

  /**
   * @see Context#getParseWarnings
   */
  public List getParseWarnings()
    {return ctx.getParseWarnings();}
}
