package com.midaza.rt.util.context;

import com.midaza.rt.util.misc.FileLocation;

/**
 * For internal use.<p>
 *
 * The interface that has to be implemented when calling
 * Context.walk().<p>
 */
public interface ContextVisitor
{
  /**
   * Call back function that is called by Context.walk() when a
   * section starts (which is after an opening the bracket of a
   * subsection).
   *
   * @param path The path to this section.
   * @param location The location pointing to the next entry.
   *
   * @throws ContextException
   */
  public void beginSection(String[] path, FileLocation location)
    throws ContextException;

  /**
   * Call back function that is called by Context.walk() when an entry
   * is found in the current section.
   *
   * @param path The path of the current section.
   * @param entry The name of the entry, without path.
   * @param location The location pointing to the next entry.
   *
   * @throws ContextException
   */
  public void entry(String path, String entry, FileLocation location)
    throws ContextException;

  /**
   * Call back function that is called by Context.walk() when a
   * section ends (which is after an closing the bracket of a
   * subsection).
   *
   * @param path The path to this section.
   *
   * @throws ContextException
   */
  public void endSection(String[] path)
    throws ContextException;
}
