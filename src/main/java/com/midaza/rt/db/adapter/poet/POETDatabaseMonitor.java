/*
 * Exposes a database's event log, index information and connected clients as Java iterators, all
 * backed by one native admin handle. The constructor takes a persistence manager from the factory,
 * gets its database and builds the admin handle from that database's native handle. Each query
 * passes the admin handle to DatabaseMonitorMethods and wraps the returned native iterator handle
 * in an inner iterator class. Native LibraryRuntimeExceptions are converted through
 * ExceptionConverter using the factory's binding support. Iterators should be handed back to
 * close(Iterator) to release their native handles, and resetIndexInfos and changeIndexInfoStates
 * accept only index iterators created here.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.admin.DatabaseIndexInfo;
import com.midaza.rt.backend.poet.DatabaseMonitorMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.DatabaseEventAdapter;
import com.midaza.rt.db.DatabaseMonitorAdapter;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LookupObjectId;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;

/*
 * Title:        POETDatabaseMonitor
 * Description:  Database monitor for POET-DB (events, index infos, clients)
 */

class POETDatabaseMonitor
    implements DatabaseMonitorAdapter
{
  /**
   * Native admin handle passed to every monitor query; zero means none was created, which close()
   * checks before destroying it.
   */
  private long dbAdminHdl = 0;
  private POETDatabase poetDb = null;
  /**
   * Persistence manager obtained for this monitor alone; close() closes it.
   */
  private LocalPersistenceManager pm = null;


  /**
   * Order matters: the database is read from the persistence manager, and the admin handle is
   * built from that database's native handle.
   */
  POETDatabaseMonitor(LocalPersManagerFactory pmF)
  {
    pm = (LocalPersistenceManager)pmF.getPersistenceManager();
    poetDb = (POETDatabase)pm.getDatabase();
    dbAdminHdl = DatabaseMonitorMethods._construct(poetDb.getHdl());
  }


  /**
   * Looked up on each call through the database's factory; used to turn native errors and wrong
   * iterators into the binding's runtime exceptions.
   */
  private BindingSupport bindingSupport()
  {
    return poetDb.getLocalPersManagerFactory().bindingSupport();
  }

  /**
   * Closes the persistence manager first, then destroys the admin handle if one exists; iterators
   * already handed out are not closed here.
   */
  public void close()
  {
    if (pm != null)
    {
      pm.close();
    }

    if (dbAdminHdl != 0)
    {
      DatabaseMonitorMethods._destruct(dbAdminHdl);
    }
  }

  /**
   * eventGroup and minLevel go to the native event iterator unchanged; getlatestFirst makes the
   * wrapper walk backwards from the last event instead of forwards from the first.
   */
  public Iterator getDatabaseEvents(int eventGroup, int minLevel,
      boolean getlatestFirst)
  {
    try
    {
      long iterHdl = DatabaseMonitorMethods._getEventIterator(dbAdminHdl,
          eventGroup, minLevel);
      return new POETDatabaseEventIterator(iterHdl, getlatestFirst);
    }
    catch (LibraryRuntimeException ex)
    {
      throw ExceptionConverter.convert(ex, bindingSupport()).Throw();
    }
  }

  public Iterator getIndexInfos(boolean includeAdministrativeClasses)
  {
    try
    {
      // The wrapper fetches the first entry in its constructor, so a native failure there also
      // surfaces from this call.
      long iterHdl = DatabaseMonitorMethods._getIndexInfos(dbAdminHdl,
          includeAdministrativeClasses);
      return new POETIndexInfoIterator(this, iterHdl);
    }
    catch (LibraryRuntimeException ex)
    {
      throw ExceptionConverter.convert(ex, bindingSupport()).Throw();
    }
  }

  public void resetIndexInfos(Iterator indexInfoIterator)
  {
    // Any other iterator type, including null, fails the instanceof test and is rejected with a
    // runtime exception.
    if (indexInfoIterator instanceof POETIndexInfoIterator)
    {
      ((POETIndexInfoIterator)indexInfoIterator).reset();
    }
    else
    {
      throw bindingSupport().runtime("Iterator was not obtained by DatabaseMonitor").Throw();
    }
  }

  public void changeIndexInfoStates(Iterator indexInfoIterator)
  {
    if (indexInfoIterator instanceof POETIndexInfoIterator)
    {
      POETDatabaseMonitor.POETIndexInfoIterator pIndexInfoIterator
          = (POETDatabaseMonitor.POETIndexInfoIterator)indexInfoIterator;

      try
      {
        // Hands the admin handle and the iterator's native handle to the library in a single call.
        DatabaseMonitorMethods._changeIndexInfoIteratorState(dbAdminHdl,
            pIndexInfoIterator.indexInfoIterHdl);
      }
      catch (LibraryRuntimeException ex)
      {
        throw ExceptionConverter.convert(ex, bindingSupport()).Throw();
      }
    }
    else
    {
      throw bindingSupport().runtime("Iterator was not obtained by DatabaseMonitor").Throw();
    }
  }

  public Iterator getClients(boolean includingSelf)
  {
    try
    {
      // includingSelf is passed to the native query unchanged.
      long iterHdl = DatabaseMonitorMethods._getClients(dbAdminHdl,
          includingSelf);
      return new POETClientInfoIterator(iterHdl);
    }
    catch (LibraryRuntimeException ex)
    {
      throw ExceptionConverter.convert(ex, bindingSupport()).Throw();
    }
  }

  public void close(Iterator posIterator)
  {
    // Dispatches on the concrete iterator class; the event and index iterators zero their handle
    // on close, so closing either twice makes no second native call.
    if (posIterator instanceof POETDatabaseEventIterator)
    {
      ((POETDatabaseEventIterator)posIterator).close();
    }
    else if (posIterator instanceof POETClientInfoIterator)
    {
      ((POETClientInfoIterator)posIterator).close();
    }
    else if (posIterator instanceof POETIndexInfoIterator)
    {
      ((POETIndexInfoIterator)posIterator).close();
    }
    else
    {
      throw bindingSupport().runtime("Iterator was not obtained by DatabaseMonitor").Throw();
    }
  }

  private POETDatabaseEvent createPOETDatabaseEvent(long currentEventHdl)
  {
    return new POETDatabaseEvent(currentEventHdl);
  }

  private POETDatabaseIndexInfo createPOETDatabaseIndexInfo(
      POETIndexInfoIterator myIter, String indexName, String serviceName,
      int classId, String className, int type, int state, String stateString,
      LookupObjectId lowBound, LookupObjectId highBound,
      LookupObjectId upperLowBound, LookupObjectId upperHighBound,
      Properties additional)
  {
    // Called only from POETIndexInfoIterator.next, which always passes null for additional.
    return new POETDatabaseIndexInfo(myIter, indexName, serviceName, classId,
        className, type, state, stateString, lowBound, highBound, upperLowBound,
        upperHighBound, additional);
  }


  /**
   * Walks native index infos, keeping the handle of the entry next() will return; the first handle
   * is fetched at construction, so hasNext is true at once when at least one entry exists.
   */
  class POETIndexInfoIterator
     implements Iterator
   {
     /**
      * Supplies binding support for error conversion, here and in the index infos this iterator
      * creates.
      */
     POETDatabaseMonitor myMonitor = null;
     /**
      * Native iterator handle; also read by changeIndexInfoStates and zeroed by close.
      */
     long indexInfoIterHdl = 0;
     /**
      * Zero means the iteration is exhausted.
      */
     long currentIndexInfoHdl = 0;

     POETIndexInfoIterator(POETDatabaseMonitor aMonitor, long iterHdl)
     {
       myMonitor = aMonitor;
       indexInfoIterHdl = iterHdl;

       try
       {
         currentIndexInfoHdl = DatabaseMonitorMethods._getFirstIndexInfo(
             indexInfoIterHdl);
       }
       catch (LibraryRuntimeException ex)
       {
         throw ExceptionConverter.convert(ex, myMonitor.bindingSupport()).Throw();
       }
     }

     void close()
     {
       if (indexInfoIterHdl != 0)
       {
         try
         {
           DatabaseMonitorMethods._disposeIndexInfoIterator(indexInfoIterHdl);
           // Cleared only after the native dispose succeeds, so after a failure a later close
           // retries.
           indexInfoIterHdl = 0;
         }
         catch (LibraryRuntimeException ex)
         {
           throw ExceptionConverter.convert(ex, myMonitor.bindingSupport()).Throw();
         }
       }
     }

     public boolean hasNext()
     {
       // Answers from the cached handle without any native call.
       return (currentIndexInfoHdl != 0);
     }

     public Object next()
     {
       if (currentIndexInfoHdl != 0)
       {
         // The native call fills these parallel arrays: four strings, three ints and, per bound, a
         // low value, a high value and a short.
         String strresults[] = new String[4];
         int intresults[] = new int[3];
         int lowBoundHVal[] = new int[4];
         int highBoundHVal[] = new int[4];
         short shortresults[] = new short[4];
         Object currentIndexInfo = null;

         try
         {
           DatabaseMonitorMethods._getIndexInfoData(indexInfoIterHdl,
               currentIndexInfoHdl, strresults,
               intresults, lowBoundHVal, highBoundHVal, shortresults);
           // Built before the iterator advances, because the info's constructor copies
           // iter.currentIndexInfoHdl as its own handle; position i of the three bound arrays
           // forms the i-th bound, in order low, high, upper low, upper high.
           currentIndexInfo
               = createPOETDatabaseIndexInfo(this,
                   strresults[0],  // indexname
                   strresults[1],  // servicename
                   intresults[0],  // classid
                   strresults[2],  // classname
                   intresults[1],  // type
                   intresults[2],  // state
                   strresults[3],  // stateString
                   new LookupObjectId(lowBoundHVal[0], highBoundHVal[0],
                                      shortresults[0]),
                   new LookupObjectId(lowBoundHVal[1], highBoundHVal[1],
                                      shortresults[1]),
                   new LookupObjectId(lowBoundHVal[2], highBoundHVal[2],
                                      shortresults[2]),
                   new LookupObjectId(lowBoundHVal[3], highBoundHVal[3],
                                      shortresults[3]),
                                      null);
           // If this advance throws, the current handle is unchanged and the built info is
           // discarded, so the next call rebuilds the same entry.
           currentIndexInfoHdl = DatabaseMonitorMethods._getNextIndexInfo(
               indexInfoIterHdl);
         }
         catch (LibraryRuntimeException ex)
         {
           throw ExceptionConverter.convert(ex, myMonitor.bindingSupport()).Throw();
         }

         return currentIndexInfo;
       }
       else
       {
         // Follows the Iterator contract once the handle is zero.
         throw new NoSuchElementException();
       }
     }

     public void remove()
     {
       throw new UnsupportedOperationException();
     }

     public void reset()
     {
       try
       {
         // Rewinds by asking the same native iterator for its first entry again.
         currentIndexInfoHdl = DatabaseMonitorMethods._getFirstIndexInfo(
                 indexInfoIterHdl);
       }
       catch (LibraryRuntimeException ex)
       {
         throw ExceptionConverter.convert(ex, myMonitor.bindingSupport()).Throw();
       }
     }

   }  // end class POETIndexInfoIterator

   /**
    * Snapshot of one index entry that keeps its native handle so state changes can be sent back to
    * the library.
    */
   class POETDatabaseIndexInfo
     extends DatabaseIndexInfo
   {
     String indexname = null;
     String servicename = null;
     int classid = 0;
     String classname = null;
     int type = 0;
     int state = 0;
     String stateString = null;
     LookupObjectId lowBound = null;
     LookupObjectId highBound = null;
     LookupObjectId upperLowBound = null;
     LookupObjectId upperHighBound = null;
     Properties additional = null;
     POETIndexInfoIterator myIter = null;
     /**
      * Copied from the iterator's current handle at construction; both changeState methods send to
      * it.
      */
     long indexInfoHdl = 0;


     public POETDatabaseIndexInfo(POETIndexInfoIterator iter,
         String aIndexname, String aServicename, int aClassid,
         String aClassname, int aType, int aState,
         String aStateString,
         LookupObjectId aLowBound, LookupObjectId aHighBound,
         LookupObjectId aUpperLowBound, LookupObjectId aUpperHighBound,
         Properties aAdditional)
     {
       myIter = iter;
       indexInfoHdl = iter.currentIndexInfoHdl;
       indexname = aIndexname;
       servicename = aServicename;
       classid = aClassid;
       classname = aClassname;
       type = aType;
       state = aState;
       stateString = aStateString;
       lowBound = aLowBound;
       highBound = aHighBound;
       upperLowBound = aUpperLowBound;
       upperHighBound = aUpperHighBound;
       additional = aAdditional;
     }


     public String getIndexName()
     {
       return indexname;
     }

     public String getServiceName()
     {
       return servicename;
     }

     public int getClassId()
     {
       return classid;
     }

     public String getClassName()
     {
       return classname;
     }

     public int getType()
     {
       return type;
     }

     public int getState()
     {
       return state;
     }

     public String getStateString()
     {
       return stateString;
     }

     public Object getLowBound()
     {
       return lowBound;
     }

     public Object getHighBound()
     {
       return highBound;
     }

     public Object getUpperLowBound()
     {
       return upperLowBound;
     }

     public Object getUpperHighBound()
     {
       return upperHighBound;
     }

     public Properties getAdditional()
     {
       return additional;
     }

     public void changeState(int newState)
     {
       // The local field is set before the native call, so it stays changed even if the call
       // throws.
       state = newState;
       try
       {
         // Only the numeric state is sent; the string argument is null.
         DatabaseMonitorMethods._changeIndexInfoState(indexInfoHdl, newState,
                                                null);
       }
       catch (LibraryRuntimeException ex)
       {
         throw ExceptionConverter.convert(ex, myIter.myMonitor.bindingSupport()).Throw();
       }
     }

     public void changeState(String newStateString)
     {
       stateString = newStateString;
       try
       {
         // Only the string state is sent, with zero as the numeric state.
         DatabaseMonitorMethods._changeIndexInfoState(indexInfoHdl, 0,
                                                newStateString);
       }
       catch (LibraryRuntimeException ex)
       {
         throw ExceptionConverter.convert(ex, myIter.myMonitor.bindingSupport()).Throw();
       }
     }

     public String toString()
     {
       // For example class Foo, index byName and state "ok" give "Index Info: Foo::byName state
       // ok".
       return "Index Info: " + classname + "::" + indexname + " state " +
           stateString;
     }


  } // end class POETDatabaseIndexInfo

  /**
   * Walks native events forwards or backwards depending on latestFirst; the current event handle
   * is zero when nothing is left.
   */
  class POETDatabaseEventIterator implements Iterator
  {
    private long eventIterHdl = 0;
    private boolean latestFirst = false;

    private long currentEventHdl = 0;

    POETDatabaseEventIterator(long eIter, boolean latestFirst)
    {
      eventIterHdl = eIter;
      this.latestFirst = latestFirst;

      // Positions on an event only when the poll reports more than zero events; otherwise the
      // current handle stays zero and hasNext is false from the start.
      if (DatabaseMonitorMethods._poll(eventIterHdl) > 0)
      {
	if (this.latestFirst)
	{
	  this.currentEventHdl = DatabaseMonitorMethods._getLastEvent(
	      eventIterHdl);
	}
	else
	{
	  this.currentEventHdl = DatabaseMonitorMethods._getFirstEvent(
	      eventIterHdl);
	}
      }
    }

    void close()
    {
      if (eventIterHdl != 0)
      {
	// Unlike the index iterator, a native failure here is not converted.
	DatabaseMonitorMethods._disposeEventIterator(eventIterHdl);
	eventIterHdl = 0;
      }
    }

    public boolean hasNext()
    {
      return (currentEventHdl != 0);
    }

    public Object next()
    {
      if (currentEventHdl != 0)
      {
	// The event copies all its values in its constructor, so it stays readable after the iterator
	// moves on or closes.
	Object currentEvent= POETDatabaseMonitor.this.createPOETDatabaseEvent(
	    currentEventHdl);
	// Steps backwards when the last event came first, otherwise forwards; a zero handle from the
	// library ends the iteration.
	if (latestFirst)
	  this.currentEventHdl = DatabaseMonitorMethods._getPreviousEvent(
	      eventIterHdl);
	else
	  this.currentEventHdl = DatabaseMonitorMethods._getNextEvent(
	      eventIterHdl);
	return currentEvent;
      }
      else
      {
	throw new NoSuchElementException();
      }
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

  } // end class POETDatabaseEventIterator

  /**
   * Holds the four event values read once from the native event handle; later changes to that
   * handle do not affect them.
   */
  class POETDatabaseEvent
    implements DatabaseEventAdapter
  {
    private int eventGroup = 0;
    private int eventId = 0;
    private int errorCode = 0;
    private String errorText = null;

    POETDatabaseEvent(long currentEventHdl)
    {
      eventGroup = DatabaseMonitorMethods._getEventGroup(currentEventHdl);
      eventId = DatabaseMonitorMethods._getEventId(currentEventHdl);
      errorCode = DatabaseMonitorMethods._getErrorCode(currentEventHdl);
      errorText = DatabaseMonitorMethods._getErrorText(currentEventHdl);
    }

    public int getEventGroup()
    {
      return eventGroup;
    }

    public int getEventId()
    {
      return eventId;
    }

    public int getErrorCode()
    {
      return errorCode;
    }

    public String getErrorText()
    {
      return errorText;
    }

    public String toString()
    {
      // For group 2, id 5 and text "disk full" this gives "Database Event: group= 2; id=5 (disk
      // full)".
      return "Database Event: group= " + getEventGroup() + "; id=" +
          getEventId() + " (" + getErrorText() + ")" ;
    }
  }

} // class POETDatabaseMonitor
