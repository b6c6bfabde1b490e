package com.midaza.rt.metadata;

import com.midaza.rt.util.misc.FileLocation;

/**
 * Abstract base class for all meta data objects.
 */
public abstract class MetaData
{
  /* Name of the object */
  private String name;

  /* flag that indicates whether or not this object has been fully
   * initialized.
   */
  private boolean initialized;

  /* An opaque object specific to the subsystem that processed this
   * instance.
   */
  private Object extension;

  /**
   * The file location associated with this meta data object.
   */
  private FileLocation location;

  /**
   * The name may be null. toString then prints 'null', but IndexMetaData.isEqual calls equals on
   * it and would throw.
   */
  protected MetaData(String name)
  {
    this.name = name;
  }

  public Object getExtension()
  {
    return extension;
  }

  /**
   * Returns the name of this meta data object.
   */
  public String getName()
  {
    return name;
  }

  public boolean isInitialized()
  {
    return initialized;
  }

  public void setExtension(Object extension)
  {
    this.extension = extension;
  }

  public void setInitialized(boolean initialized)
  {
    this.initialized = initialized;
  }

  /**
   * Changes only this field. For an index, rename also keeps the classes that use it in step.
   */
  public void setName(String name)
  {
    this.name = name;
  }

  public String toString()
  {
    return getClass().getName() + " '" + getName() + "'";
  }
}
