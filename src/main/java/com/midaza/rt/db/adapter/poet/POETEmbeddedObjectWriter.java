package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.ObjectWriterMethods;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/*
 * Title:        POETEmbeddedObjectWriter
 */

public class POETEmbeddedObjectWriter
    extends AbstractObjectWriter
{
  /**
   * Register this class as an authorized state manager class.
   */
  static
  {
    // Registered so that JDOImplHelper accepts this class as a state manager for the objects it
    // manages.
    JDOImplHelper.registerAuthorizedStateManagerClass(POETEmbeddedObjectWriter.class);
  }

   /**
    * Throw an exception indicating that this operation is invalid
    * for embedded objects.
    */
   public void insert(PersistenceCapable pc)
   {
     // Embedded objects are written only through their container's open calls; insert and update
     // always throw.
     throw bindingSupport().runtime("Internal error: Writer cannot insert embedded object.").Throw();
   }

   /**
    * Throw an exception indicating that this operation is invalid
    * for embedded objects.
    */
   public void update(PersistenceCapable pc)
   {
     throw bindingSupport().runtime("Internal error: Writer cannot update embedded object.").Throw();
   }

  /**
   * Constructor.
   *
   * @param cmd The <CODE>ClassMetaData</CODE> for the managed object.
   */

  public POETEmbeddedObjectWriter(ClassMetaData cmd)
  {
    super(cmd);
  }

  // this method is used to set the containing state manager
  // (if it does wrap an embedded!)
  void setContainerStateManager(LocalStateManager owner)
  {
    setDelegee(owner);
  }

  /**
   * Open this writer for embedded updates.
   *
   * @param embeddingStateManager the StateManager of the container object
   */
  public void openForUpdate(LocalStateManager embeddingStateManager)
  {
    // Superclass setup runs first; the native open then uses the handle from beginPrepare and the
    // current transaction.
    super.openForUpdate(embeddingStateManager);
    try
    {
      ObjectWriterMethods._openEmbeddedNonPers(getTxn().db.hdl, getTxn().hdl,
                                            getHdl());
    }
    catch (LibraryRuntimeException ex)
    {
      throw ExceptionConverter.convert(ex, bindingSupport()).Throw();
    }
  }

  /**
   * Open this writer for an embedded insert.
   *
   * @param embeddingStateManager the StateManager of the container object
   */
  public void openForInsert(LocalStateManager embeddingStateManager)
  {
    super.openForInsert(embeddingStateManager);
    try
    {
      ObjectWriterMethods._openEmbeddedNonPers(getTxn().db.hdl, getTxn().hdl,
                                            getHdl());
    }
    catch (LibraryRuntimeException ex)
    {
      throw ExceptionConverter.convert(ex, bindingSupport()).Throw();
    }
  }

  /**
   * Close this object writer.
   */
  public void close()
  {
    // Superclass close runs before the native embedded close.
    super.close();
    try
    {
      ObjectWriterMethods._closeEmbedded(getHdl());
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
      ObjectWriterMethods._cleanup(getHdl());
      setHdl(0);
    }
    catch (LibraryRuntimeException ex)
    {
      throw ExceptionConverter.convert(ex, bindingSupport()).Throw();
    }
    setHdl(0);
  }

  /**
   * Prepare the native writer for the embedded class.
   */

  protected void beginPrepare(ClassMetaData cmd)
  {
    try
 {
   // The native handle is created in the current transaction's database.
   setHdl(ObjectWriterMethods._beginPrepareEmbedded(cmd.getName(),
          "ODMG30", cmd.getNumberOfFields(), getTxn().db.hdl));
 }
 catch (LibraryRuntimeException ex)
 {
   throw ExceptionConverter.convert("In class '" +
                                    cmd.getName() + "' ", ex,
                                    bindingSupport()).Throw();
 }
  }

}
