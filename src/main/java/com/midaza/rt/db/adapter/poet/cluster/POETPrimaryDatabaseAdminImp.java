/*
 * Owns a native primary-database admin handle for one POETDatabase and forwards replica management
 * calls (add, remove, buffering, sync, counts, info handles) to PrimaryDatabaseAdminMethods. init
 * must run first, because it stores the database and builds the handle that every later call uses.
 * Library errors are converted through ExceptionConverter with the binding support of the
 * database's factory. Callers register the info wrappers they create in three lists, so that
 * invalidation and close can mark them invalid before native data or the handle goes away.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.backend.poet.LibraryException;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.PrimaryDatabaseAdminMethods;
import com.midaza.rt.db.adapter.poet.ExceptionConverter;
import com.midaza.rt.db.adapter.poet.POETDatabase;

import java.util.ArrayList;

public class POETPrimaryDatabaseAdminImp
{
  /**
   * 0 means not yet built or already destructed; freeHandle relies on this.
   */
  private long primaryDatabaseAdminHdl = 0;
  private POETDatabase poetDb = null;
  /**
   * Replica info wrappers; clearing this list also clears the native replica info.
   */
  private ArrayList replicaDatabaseInfoArrayList = new ArrayList();
  private ArrayList databaseInfoArrayListOfPrimary = new ArrayList();
  private ArrayList databaseInfoArrayListOfReplica = new ArrayList();

  /**
   * Mode values for addDatabaseInfo2ArrayList; any mode other than PrimaryDatabaseAdminList,
   * ReplicaDatabaseInfoList included, selects the replica list.
   */
  public static int PrimaryDatabaseAdminList = 1;
  public static int ReplicaDatabaseInfoList = 2;

  /**
   * Must come before any other call: until then the handle is 0 and poetDb is null, which every
   * error path dereferences.
   */
  public void init(POETDatabase poetDb)
  {
    this.poetDb = poetDb;
    allocHandle();
  }

  public POETDatabase getPoetDatabase()
  {
    return poetDb;
  }

  private void allocHandle()
  {
    try
    {
      primaryDatabaseAdminHdl = PrimaryDatabaseAdminMethods._construct(poetDb.getHdl());
    }
    catch (LibraryRuntimeException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
  }

  public void close()
  {
    // Wrappers are invalidated first because clearReplicaDatabaseInfoArrayList calls
    // clearReplicaDatabaseInfo, which needs the handle that freeHandle destructs.
    invalidateAllInfoObjects();
    freeHandle();
  }

  private void freeHandle()
  {
    // A second close skips _destruct because the handle was reset to 0 after the first.
    if (primaryDatabaseAdminHdl != 0)
    {
      try
      {
        PrimaryDatabaseAdminMethods._destruct(primaryDatabaseAdminHdl);
        // Reset only after _destruct succeeds; if it throws, the handle keeps its value.
        primaryDatabaseAdminHdl = 0;
      }
      catch (LibraryRuntimeException e)
      {
        throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
      }
    }
  }

  /**
   * Both the checked LibraryException and LibraryRuntimeException are turned into the
   * binding-support exception.
   */
  public void addReplica(String dbName, String hostName, int portNumber, int bufferMode)
  {
    try
    {
      PrimaryDatabaseAdminMethods._addReplica(primaryDatabaseAdminHdl, dbName, hostName, portNumber, bufferMode);
    }
    catch (LibraryException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
    catch (LibraryRuntimeException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
  }

  public void removeReplica(long replicaDatabaseInfoHdl, boolean keepReplicationParticipant)
  {
    try
    {
      PrimaryDatabaseAdminMethods._removeReplica(primaryDatabaseAdminHdl, replicaDatabaseInfoHdl, keepReplicationParticipant);
    }
    catch (LibraryException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
    catch (LibraryRuntimeException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
  }

  public void primaryBufferingOffline(long replicaDatabaseInfoHdl)
  {
    try
    {
      PrimaryDatabaseAdminMethods._primaryBufferingOffline(primaryDatabaseAdminHdl,
         replicaDatabaseInfoHdl);
    }
    catch (LibraryException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
    catch (LibraryRuntimeException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
  }

  public void synchronizeReplicaOnline(long replicaDatabaseInfoHdl)
  {
    try
    {
      PrimaryDatabaseAdminMethods._synchronizeReplicaOnline(primaryDatabaseAdminHdl,
         replicaDatabaseInfoHdl);
    }
    catch (LibraryException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
    catch (LibraryRuntimeException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
  }

  public long getPrimaryBufferSize(long replicaDatabaseInfoHdl)
  {
    try
    {
      return PrimaryDatabaseAdminMethods._getPrimaryBufferSize(primaryDatabaseAdminHdl,
         replicaDatabaseInfoHdl);
    }
    catch (LibraryException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
    catch (LibraryRuntimeException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
  }

  public short getNumberOfReplica()
  {
    try
    {
      return PrimaryDatabaseAdminMethods._getNumberOfReplica(primaryDatabaseAdminHdl);
    }
    catch (LibraryRuntimeException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
  }

  public long getReplicaDatabaseInfoHdl(short replicaNumber)
  {
    try
    {
      return PrimaryDatabaseAdminMethods._getReplicaDatabaseInfoHdl(primaryDatabaseAdminHdl, replicaNumber);
    }
    catch (LibraryRuntimeException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
  }

  public void clearReplicaDatabaseInfo()
  {
    try
    {
      PrimaryDatabaseAdminMethods._clearReplicaDatabaseInfo(primaryDatabaseAdminHdl);
    }
    catch (LibraryException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
    catch (LibraryRuntimeException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
  }

  public void addReplicaDatabaseInfo2ArrayList(POETReplicaDatabaseInfoImp replicaDatabaseInfo)
  {
    replicaDatabaseInfoArrayList.add(replicaDatabaseInfo);
  }

  /**
   * For example, mode 1 adds to the primary list, while mode 2 or any other value adds to the
   * replica list.
   */
  public void addDatabaseInfo2ArrayList(POETDatabaseInfoImp dbInfoImp, int mode)
  {
    if (mode == PrimaryDatabaseAdminList)
      databaseInfoArrayListOfPrimary.add(dbInfoImp);
    else
      databaseInfoArrayListOfReplica.add(dbInfoImp);
  } 
  /**
   * Only replica-side wrappers are invalidated; those in the primary list stay valid.
   */
  public void invalidateReplicaInfoObjects()
  {
    clearReplicaDatabaseInfoArrayList();
    clearDatabaseInfoArrayList(databaseInfoArrayListOfReplica);
  }

  public void invalidateAllInfoObjects()
  {
    clearReplicaDatabaseInfoArrayList();
    clearDatabaseInfoArrayList(databaseInfoArrayListOfPrimary);
    clearDatabaseInfoArrayList(databaseInfoArrayListOfReplica);
  }
   
  public void clearDatabaseInfoArrayList(ArrayList databaseInfoArrayList)
  {
    // Every wrapper is marked invalid before the list is emptied, so a holder's later getter call
    // throws instead of using released data.
    if (databaseInfoArrayList.size()>0)
    {
      for(int i=0; i < databaseInfoArrayList.size(); i++)
        ((POETDatabaseInfoImp)databaseInfoArrayList.get(i)).setInvalid();
      databaseInfoArrayList.clear();
    }
  }
   
  public void clearReplicaDatabaseInfoArrayList()
  {
    if (replicaDatabaseInfoArrayList.size()>0)
    {
      for(int i=0; i < replicaDatabaseInfoArrayList.size(); i++)
        ((POETReplicaDatabaseInfoImp)replicaDatabaseInfoArrayList.get(i)).setInvalid();
      replicaDatabaseInfoArrayList.clear();
      // The native clear runs only when at least one wrapper was registered, so with an empty list
      // the native replica info is left as it is.
      clearReplicaDatabaseInfo();
    }
  }

  /**
   * Returns a raw handle; it is invalidated on close only if a wrapper built on it is registered
   * through addDatabaseInfo2ArrayList.
   */
  public long retrieveDatabaseInfoHdl()
  {
    try
    {
      return PrimaryDatabaseAdminMethods._retrieveDatabaseInfoHdl(primaryDatabaseAdminHdl);
    }
    catch (LibraryRuntimeException e)
    {
      throw ExceptionConverter.convert(e, poetDb.getLocalPersManagerFactory().bindingSupport()).Throw();
    }
  }
}
