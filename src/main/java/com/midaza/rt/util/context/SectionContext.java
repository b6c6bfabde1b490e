package com.midaza.rt.util.context;

import com.midaza.rt.net.URL;

/**
 * A context that operates only on one section of the wrapped context: every path is taken
 * relative to that section.
 */
class SectionContext extends FilteredContext
{
  private final URL url;
  private final String[] section;

  SectionContext(Context ctx, URL url, String[] section)
  {
    super(ctx);
    this.url = url;
    this.section = section;
  }

  /**
   * Prefixes the path with the section.
   */
  protected String[] filterPath(String[] path)
  {
    if (path == null)
      return section;
    String[] full = new String[section.length + path.length];
    System.arraycopy(section, 0, full, 0, section.length);
    System.arraycopy(path, 0, full, section.length, path.length);
    return full;
  }

  /**
   * @return the URL of the section
   */
  public URL getURL()
    {return url;}
}
