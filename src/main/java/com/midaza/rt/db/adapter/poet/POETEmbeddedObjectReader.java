/*
 * Reads the fields of an embedded class instance inside a containing object, delegating state to
 * the container's state manager. beginPrepare creates the native embedded reader from the class
 * name, field count and the transaction's database handle; close ends the native embedded read and
 * dispose frees the reader. open does nothing, and instantiateEmbeddedObject creates the instance
 * through the class manager.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.ObjectReaderMethods;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;

/*
 * Title:        POETEmbeddedObjectReader
 */

public class POETEmbeddedObjectReader
    extends AbstractObjectReader
{
  protected POETEmbeddedObjectReader(ClassMetaData cmd)
  {
    super(cmd);
  }

  // this method is used to set the containing state manager (if it does wrap an embedded!)
  void setContainerStateManager(LocalStateManager owner)
  {
    setDelegee(owner);
  }

/*
 * Prepare the native reader for the embedded class.
 */
  protected void beginPrepare(String className, int cntFields)
  {
    try
 {
   // Needs a transaction whose database handle is already set, since that handle is passed to the
   // native reader.
   setHdl(ObjectReaderMethods._beginPrepareEmbedded(className,
          "ODMG30", cntFields, getTxn().db.hdl));
 }
 catch (LibraryRuntimeException ex)
 {
   throw ExceptionConverter.convert(ex, bindingSupport()).Throw();
 }
  }

  /**
   * Makes no native call; the native reader exists only through beginPrepare.
   */
  public void open(LocalStateManager stateMgr, boolean replace)
  {
  }

  /**
   * Close this object.
   */
  public void close()
  {
    try
    {
      ObjectReaderMethods._closeEmbedded(getHdl());
    }
    catch (LibraryRuntimeException ex)
    {
      throw ExceptionConverter.convert(ex, bindingSupport()).Throw();
    }
  }

  public void dispose()
  {
    try
    {
      ObjectReaderMethods._cleanup(getHdl());
      // The handle is cleared only after the native cleanup succeeds; on failure it stays set.
      setHdl(0);
    }
    catch (LibraryRuntimeException ex)
    {
      throw ExceptionConverter.convert(ex, bindingSupport()).Throw();
    }
  }

  public PersistenceCapable instantiateEmbeddedObject()
  {
    return getLocalPersistenceManager().getClassManager()
            .instantiateObject(myClassMetaData, getLocalStateManager());
  }

}
