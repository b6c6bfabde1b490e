package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.ObjectReaderMethods;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;

/*
 * Title:        POETObjectReader
 * Description:  Implementation for Database Objects
 */

public class POETObjectReader extends AbstractObjectReader
{

// flag indicating if objHdl was not prefetched
  private boolean releaseObjHdl;
// handle of the object which is currently read with this POETObjectReader
  private long objHdl;
// transaction currently running on this POETObjectReader
  private long txnHdl;

  /**
   * create POETObjectReader
   *
   * @param cmd ClassMetaData for the object to read
   */
  protected POETObjectReader(ClassMetaData cmd)
  {
    super(cmd);
  }

  /**
   * Retrieve the Persistent capable object
   *
   * @param owner The <CODE>LocalStateManager</CODE> for the owner
   * of the Persistent capable object
   * @param pc Persistent capable object
   * @param hdl if the object in StateManager was already read (and linked with those objects
   * which were referenced) the hdl contains an identifier for this group of objects
   */
  protected final synchronized void fill(LocalStateManager owner,
      PersistenceCapable pc, long hdl)
  {
    // Set before fill so the fill sees the prefetched group handle.
    objHdl = hdl;
    fill(owner, pc);
  }

/*
 * Prepare the native reader for the class.
 */
  protected void beginPrepare(String className, int cntFields)
  {
 try
 {
   setHdl(ObjectReaderMethods._beginPrepare(className, "ODMG30", cntFields,
          getTxn().db.hdl));
 }
 catch (LibraryRuntimeException ex)
 {
   throw ExceptionConverter.convert(ex, getLocalPersistenceManager()).Throw();
 }
  }

  /**
   * Open this object for reading.
   * @param stateMgr a <CODE>LocalStateManager</CODE>
   * @param replace passed on to the superclass
   */
  public void open(LocalStateManager stateMgr, boolean replace)
  {
    // Superclass open runs first, then the native open.
    super.open(stateMgr, replace);

    openInternal(stateMgr, replace);
  }

  protected void openInternal(LocalStateManager stateMgr, boolean replace)
  {
    try
    {
      POETTransaction myTxn = getTxn();

      // A zero transaction handle means no transaction is running, so reading is refused.
      if (myTxn.hdl == 0)
      {
        throw new RuntimeException("no transaction running:" + myTxn.toString());
      }

      // prefetched returns 0 when the object was not prefetched; releaseObjHdl records that case.
      objHdl = myTxn.prefetched(stateMgr);
      releaseObjHdl = (objHdl == 0);
      // Stored so that close() ends the read in the same transaction it was opened in.
      txnHdl = myTxn.hdl;
      Referencable ref = stateMgr.getRef();
      // The object is addressed by block id, low and high value, and class id. A non-zero returned
      // block id replaces the state manager's block id.
      int blkId = ObjectReaderMethods._open(ref._pt_getBlkId(),
                                          ref._pt_getLVal(),
                                          ref._pt_getHVal(),
                                          ref._pt_getClassId(),
                                          myTxn.db.hdl,
                                          txnHdl,
                                          objHdl,
                                          getHdl());
  // sync the block id with the one returned by the server
      if (blkId != 0)
      {
        ((POETStateManager) stateMgr)._pt_setBlkId(blkId);
      }
    }
    catch (LibraryRuntimeException ex)
    {
      throw ExceptionConverter.convert(ex, getLocalPersistenceManager()).Throw();
    }
  }

  /**
   * Close this object.
   */
  public void close()
  {
    super.close();
    try
    {
      if (releaseObjHdl)
      {
        ObjectReaderMethods._close(getHdl(), txnHdl);
        releaseObjHdl = false;
      }
      else
      {
        ObjectReaderMethods._close(getHdl(), txnHdl);
      }
      // Cleared so a later fill cannot reuse a stale handle.
      objHdl = 0;
    }
    catch (LibraryRuntimeException ex)
    {
      throw ExceptionConverter.convert(ex, getLocalPersistenceManager()).Throw();
    }
  }

  public void dispose()
  {
    try
    {
      ObjectReaderMethods._cleanup(getHdl());
      setHdl(0);
    }
    catch (LibraryRuntimeException ex)
    {
      throw ExceptionConverter.convert(ex, getLocalPersistenceManager()).Throw();
    }
  }
  /**
   * free and freeNative both end in dispose, which releases the native reader and zeroes its
   * handle.
   */
  public void free()
  {
    freeNative();
  }

  public void freeNative()
  {
    dispose();
  }

}
