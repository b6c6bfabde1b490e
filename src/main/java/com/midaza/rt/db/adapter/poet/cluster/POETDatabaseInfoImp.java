/*
 * Wraps a native database-info handle and exposes its transaction id, operation id, replication
 * flag, timestamps and highest object id through DatabaseInfoMethods. Each getter first checks the
 * valid flag and throws a replication exception from the binding support once it is cleared. The
 * flag is cleared only through setInvalid, so the owner can cut off a wrapper whose native data is
 * being released.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.backend.poet.DatabaseInfoMethods;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.adapter.poet.TypeConverter;

import java.util.Date;

public class POETDatabaseInfoImp
{
  /**
   * Handle passed unchanged to every DatabaseInfoMethods call; this class never frees it.
   */
  private long databaseInfoHdl = 0;
  /**
   * Set true by the constructor and cleared only by setInvalid; there is no way back to true.
   */
  private boolean valid;
  private BindingSupport bindingSupport;
    
  public POETDatabaseInfoImp(long databaseInfoHdl, BindingSupport bindingSupport)
  {
    this.databaseInfoHdl = databaseInfoHdl;
    this.valid = true;
    this.bindingSupport = bindingSupport;
  }

  public int getTransactionId()
  {
    // The result of Throw() is thrown here, so the check runs before the handle ever reaches the
    // native call.
    if (!valid)
      throw this.bindingSupport.replicationException("DatabaseInfo object is not valid anymore").Throw();
    return DatabaseInfoMethods._getTransactionId(databaseInfoHdl);
  }

  public int getOperationId()
  {
    if (!valid)
      throw this.bindingSupport.replicationException("DatabaseInfo object is not valid anymore").Throw();
    return DatabaseInfoMethods._getOperationId(databaseInfoHdl);
  }

  public boolean isReplicationEnabled()
  {
    if (!valid)
      throw this.bindingSupport.replicationException("DatabaseInfo object is not valid anymore").Throw();
    return DatabaseInfoMethods._isReplicationEnabled(databaseInfoHdl);
  }

  public Date getCreationTimeStamp()
  {
    // The native call fills these six ints, and TypeConverter.poetDateToDate turns them into a
    // Date.
    int dateArr[] = new int[6];
    if (!valid)
      throw this.bindingSupport.replicationException("DatabaseInfo object is not valid anymore").Throw();
    DatabaseInfoMethods._getCreationTimeStamp(databaseInfoHdl, dateArr);
    return TypeConverter.poetDateToDate(dateArr);
  }

  public Date getModificationTimeStamp()
  {
    int dateArr[] = new int[6];
    if (!valid)
      throw this.bindingSupport.replicationException("DatabaseInfo object is not valid anymore").Throw();
    DatabaseInfoMethods._getModificationTimeStamp(databaseInfoHdl, dateArr);
    return TypeConverter.poetDateToDate(dateArr);
  }

  public LookupObjectId getHighestObjId()
  {
    if (!valid)
      throw this.bindingSupport.replicationException("DatabaseInfo object is not valid anymore").Throw();
    long id = DatabaseInfoMethods._getHighestObjId(databaseInfoHdl);
    return new LookupObjectId(id);
  }

  /**
   * Package-private so that POETPrimaryDatabaseAdminImp can invalidate the wrappers it tracks when
   * it clears its lists.
   */
  void setInvalid()
  {
    valid=false;
  }
}
