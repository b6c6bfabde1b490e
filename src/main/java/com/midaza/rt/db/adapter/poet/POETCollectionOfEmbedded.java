/*
 * Stores a collection, array or map of embedded objects in a backend collection handle and reads
 * it back. Every write is bracketed by startWriting(size) and endWriting; each element is copied
 * into a shared embedded writer through the class's cached field slots, and the writer's handle is
 * appended with writeElement. Reads call startReading for the element count, then fillElement once
 * per element to build a new instance. Maps are stored as MapEntry elements, one per key/value
 * pair. Lazy collections and maps are exchanged through their temporary arrays instead of add/put.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.CollectionMethods;
import com.midaza.rt.backend.poet.CollectionOfEmbeddedMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.tracked.LazyInitializableCollection;
import com.midaza.rt.db.tracked.LazyInitializableMap;
import com.midaza.rt.metadata.ClassMetaData;

import java.util.Iterator;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

public class POETCollectionOfEmbedded
	extends com.midaza.rt.db.adapter.poet.Collection
{
  /**
   * Resolves the element class id from the class name and caches its slot numbers for every later
   * element write; the outermost state manager becomes the container of each embedded writer and
   * reader.
   */
  protected POETCollectionOfEmbedded(long _hdl, String _class_name, LocalStateManager _outermostStateManager)
  {
    super(_outermostStateManager.getLocalPersistenceManager());
    collectionHdl = _hdl;
    POETClassManager mgr = (POETClassManager)getPersistenceManager().getClassManager();
    classId = mgr.getClassId(_class_name);
    fields = mgr.getSlotNums(mgr.getClassMetaData(classId));
    outermost = _outermostStateManager;
  }

  // assign all data in given collection
  public void assign(java.util.Collection c) {
    // A null collection still goes through _assign, which writes size 0 and so stores an empty
    // collection.
    if ( null == c )
      _assign(null);
    else {
      checkCollection(c);
      _assign(c);
    }
  }
  
  public void assign(java.util.Collection col, boolean bClear) {
    if ( null == col )
      _assign(null);
    else {
      checkCollection(col);
      _assign(col);
    }
  }
  
  /**
   * The argument is cast to Object[] and written in array order; endWriting and dispose run in
   * finally, so they also run when an element fails.
   */
  public void assign(Object o) {
    if ( null == o )
      _assign(null);
    else {
      POETEmbeddedObjectWriter writer = getEmbeddedElementWriter();
      try {
        Object[] c = (Object[]) o;
        final int size = c.length;
        startWriting(size);
        for ( int i = 0; i < size; i++ ) {
          _write(writer, c[i]);
        }
      } finally {
        endWriting();
        writer.dispose();
      }
    }
  }

  /**
   * Every pair is loaded into the one reused MapEntry and written as a single embedded element,
   * which is why fillMap casts each element read back to MapEntry.
   */
  public void assign(Map m) {
    POETEmbeddedObjectWriter writer = getEmbeddedElementWriter();
    MapEntry pair = new MapEntry();
    // A lazy map that still holds temporary arrays is written from them, pairing keys[i] with
    // values[i], without going through its entries.
    if (m instanceof LazyInitializableMap && ((LazyInitializableMap)m).tempKeysGet() != null) {
      try {
        Object[] keys = ((LazyInitializableMap)m).tempKeysGet();
        Object[] tmpVal = ((LazyInitializableMap)m).tempValuesGet();
        startWriting(keys.length);
        writer.openForInsert(outermost);
        for (int i = 0; i < keys.length; i++) {
          pair.init(keys[i], tmpVal[i]);
          _write(writer, pair);
 
        }
      } finally {
        endWriting();
        writer.dispose();  
      }
    }
    else {
      if ( null != m )
        checkMap(m);
      try {
        // A null map announces size 0 and writes nothing, emptying the stored collection;
        // otherwise the size is the entry count, matching the number of _write calls.
        startWriting(((null == m) ? 0 : m.size()));
        if ( null != m ) {
          Iterator i = m.entrySet().iterator();
          writer.openForInsert(outermost);
          while (i.hasNext()){
            Map.Entry entry = (Map.Entry)i.next();
            pair.init(entry.getKey(), entry.getValue());
            _write(writer, pair);
          }
        }
      }
      finally {
        endWriting();
        writer.dispose();
      }
    }
  }
      
  private void _assign(java.util.Collection c)
  {
    POETEmbeddedObjectWriter writer = getEmbeddedElementWriter(); ;
    try {
      // A lazy collection still holding the temporary array set by readCollectionContent is
      // written back from that array.
      if (c instanceof LazyInitializableCollection  &&  ((LazyInitializableCollection)c).tempGet() != null) {
        Object tmpVal[] = ((LazyInitializableCollection)c).tempGet();
        startWriting(tmpVal.length);
        for (int i = 0; i < tmpVal.length; i++)
          _write(writer, tmpVal[i]);
      }
      else {
        int size = ( null == c ) ? 0 : c.size();
        Iterator it = ( null == c ) ? null : c.iterator();
        startWriting(size);
        if ( null != it )
          while ( it.hasNext() )
          {
            _write(writer, it.next());
          }
      }
    } finally {
      endWriting();
      writer.dispose();
    }
  }

  /**
   * Null elements are rejected with a runtime error. Close in finally lets the same writer be
   * reopened for the next element, while dispose is left to the caller.
   */
  private void _write(POETEmbeddedObjectWriter writer, Object o)
  {
    PersistenceCapable pc = getPersistenceManager().cast2persistent(o);
    if ( null == pc )
      throw getPersistenceManager().bindingSupport().runtime("attempt to write embedded element that is null").Throw();
    try {
      writer.openForInsert(outermost);
      writer.provideFields(pc, outermost, fields);
      writer.resetSlotIterator();
      writeElement(writer.getHdl());
    } finally {
      writer.close();
    }
  }

  
  /**
   * Fails with a runtime error when classId has no metadata; the caller must dispose the result,
   * and every caller here does so in a finally block.
   */
  private POETEmbeddedObjectWriter getEmbeddedElementWriter() {
    POETClassManager mgr = (POETClassManager)getPersistenceManager().getClassManager();
    ClassMetaData cmd = mgr.getClassMetaData(classId);
    if ( null == cmd )
      throw getPersistenceManager().bindingSupport().runtime("No runtime class available for class id '" + classId + "'.").Throw();
    POETEmbeddedObjectWriter writer = mgr.makeEmbeddedWriter(cmd);
    writer.setContainerStateManager(outermost);
    writer.initializeAccessor();
    return writer;
  }

  private POETEmbeddedObjectReader getEmbeddedElementReader() {
    POETClassManager	mgr = (POETClassManager)getPersistenceManager().getClassManager();
    ClassMetaData cmd = mgr.getClassMetaData(classId);
    if ( null == cmd )
      throw getPersistenceManager().bindingSupport().runtime("No runtime class available for class id '" + classId + "'.").Throw();
    POETEmbeddedObjectReader reader = mgr.makeEmbeddedReader(cmd);
    reader.setContainerStateManager(outermost);
    reader.initializeAccessor();
    return reader;
  }

  // init an element of the collection
  private PersistenceCapable fillElement(POETEmbeddedObjectReader reader) 
  {
    // Takes no index, so successive calls after startReading yield the stored elements in
    // sequence.
    initializeEmbeddedElement(reader.getHdl());
    PersistenceCapable element = reader.instantiateEmbeddedObject();
    reader.resetSlotIterator();
    reader.fill(outermost, element);
    return element;
  }

  /**
   * The size is supplied by the caller. A lazy collection gets the elements parked in a temporary
   * array via tempSet, which _assign can later write back unchanged.
   */
  protected void readCollectionContent(java.util.Collection c, int size)
  {  
    POETEmbeddedObjectReader reader = getEmbeddedElementReader();
    
    try {
      if (c instanceof LazyInitializableCollection) { 
        Object []tmpVal =  new Object[size]; 
        for (int i = 0; i < size; i++)
          tmpVal[i] = fillElement(reader);
        ((LazyInitializableCollection)c).tempSet(tmpVal);
      }
      else  {
        for (int i = 0; i < size; i++) {
          c.add(fillElement(reader));
        }
      }
    } finally {
      reader.dispose();
    }
  }
  
  /**
   * For an ordinary map a repeated key keeps the last value read, as put overwrites; a lazy map
   * instead gets parallel key and value arrays of length size.
   */
  protected void fillMap(Map m)
  {
    int size = startReading();
    POETEmbeddedObjectReader reader = getEmbeddedElementReader();
    try {
      if (m instanceof LazyInitializableMap ) { 
        Object tmpKeys[] = new Object[size];
        Object tmpValues[] = new Object[size];
        MapEntry pair;
        for (int i = 0; i < size; i++) {
          pair = (MapEntry)fillElement(reader);
          tmpKeys[i] = pair.getKey();
          tmpValues[i] = pair.getValue();
        }
        ((LazyInitializableMap)m).tempSet(tmpKeys, tmpValues);
      }
      else {
        MapEntry pair;
        for (int i = 0; i < size; i++) {
          pair = (MapEntry)fillElement(reader);
          m.put(pair.getKey(), pair.getValue());
        }
      }
    } finally {
      reader.dispose();
    }
    endReading();
  }

  /**
   * Holds the transaction's sync object so these backend calls are serialized with other code
   * locking it.
   */
  public java.util.Collection query(String _query, boolean disposeOldCollection)
  {
    POETTransaction	trans = (POETTransaction) getPersistenceManager().getTransaction();

    synchronized(trans.getSyncObject())
      {
        try
          {
            // query method returns a new handle
            long			oldHdl = collectionHdl;	
            try
              {
                long			resultHdl = CollectionMethods._constructSet(trans.db.hdl, trans.hdl, classId);
                // The new handle replaces collectionHdl, which the create calls below read from;
                // the old one is disposed in finally, even if the query fails.
                collectionHdl = CollectionMethods._query(trans.hdl, _query, collectionHdl, resultHdl);
              }
            finally
              {
                if (disposeOldCollection)
                  CollectionMethods._dispose(trans.hdl, oldHdl);
              }

            // check if ordered
            java.util.Collection		col;
            // A plain substring test: "select x where a > 1 order by b" contains " order " and
            // goes to createArrayOfObject, any other query to createBag.
            if (_query.toLowerCase().indexOf(" order ") >= 0)
              col = createArrayOfObject();
            else
              col = createBag();

            // The result is already in col, so its handle is released before returning.
            CollectionMethods._dispose(trans.hdl, collectionHdl);

            return col;
          }
        catch (LibraryRuntimeException e)
          {
            throw com.midaza.rt.db.adapter.poet.ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw(); 
          }
      }
  }

  /**
   * A null cmd falls back to the item type's metadata; the array has exactly the stored element
   * count.
   */
  public Object createArray(ClassMetaData cmd)
  {
    int size = startReading();
    if (cmd == null) 
      cmd = getPersistenceManager().getClassManager().getClassMetaData(getItemType());
    Object[] results = (Object[]) getPersistenceManager().newArray(cmd, size);
		
    POETEmbeddedObjectReader reader = getEmbeddedElementReader();
    try {
      for ( int i = 0; i < size; i++ )
        results[i] = fillElement(reader);
    } finally {
      reader.dispose();
    }

    endReading();
    return results;
  }

  protected int startReading()
  {
    POETTransaction	trans = (POETTransaction) getPersistenceManager().getTransaction();

    try
      {
        int	size = CollectionOfEmbeddedMethods._startReading(trans.hdl, collectionHdl);
        // A classId of 0 means the element class is still unknown, so it is taken from the stored
        // collection.
        if ( 0 == classId )
          classId = CollectionMethods._getClassId(trans.hdl, collectionHdl);

        return size;
      }
    catch (LibraryRuntimeException e)
      {
        throw com.midaza.rt.db.adapter.poet.ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw(); 
      }
  }

  protected void endReading() { ; }

  /**
   * Embedded elements are read only through fillElement; this reference-based read, like
   * writeElement(Referencable), is refused.
   */
  protected PersistenceCapable readElement()
  {
    throw getPersistenceManager().bindingSupport().runtime("embedded types are not referencable").Throw();
  }
		
  protected void initializeEmbeddedElement(long objHdl)
  {
    POETTransaction	trans = (POETTransaction) getPersistenceManager().getTransaction();

    try
      {
        CollectionOfEmbeddedMethods._readElement(trans.hdl, trans.db.hdl, objHdl, collectionHdl);
      }
    catch (LibraryRuntimeException e)
      {
        throw com.midaza.rt.db.adapter.poet.ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw(); 
      }
  }

  protected void	startWriting(int size)
  {
    POETTransaction	trans = (POETTransaction) getPersistenceManager().getTransaction();
		
    try
      {
        CollectionOfEmbeddedMethods._startWriting(trans.hdl, collectionHdl, size);
      }
    catch (LibraryRuntimeException e)
      {
        throw com.midaza.rt.db.adapter.poet.ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw(); 
      }
  }

  protected void writeElement(Referencable _ref)
  {
    throw getPersistenceManager().bindingSupport().runtime("not implemented. ").Throw();
  }

  protected void	writeElement(long objHdl)
  {   
    POETTransaction	trans = (POETTransaction) getPersistenceManager().getTransaction();
		
    try
      {
        if (objHdl == 0)
          throw getPersistenceManager().bindingSupport().runtime("writeElement for null.").Throw();
        CollectionOfEmbeddedMethods._writeElement(trans.hdl, objHdl, collectionHdl);
      }
    catch (LibraryRuntimeException e)
      {
        throw com.midaza.rt.db.adapter.poet.ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw(); 
      }
  }

  protected void	endWriting()
  {   
    POETTransaction	trans = (POETTransaction) getPersistenceManager().getTransaction();
		
    try
      {
        CollectionOfEmbeddedMethods._endWriting(trans.hdl, collectionHdl);
      }
    catch (LibraryRuntimeException e)
      {
        throw com.midaza.rt.db.adapter.poet.ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw(); 
      }
  }

  /**
   * Slot numbers of the element class, computed once and passed to provideFields for each element
   * written.
   */
  private int		fields[]; // fields to be written
  private long		collectionHdl; // handle to collection, may be written on query 
  private LocalStateManager outermost;
}
