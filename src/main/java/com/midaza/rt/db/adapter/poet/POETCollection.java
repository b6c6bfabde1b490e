/*
 * Backs a collection with a native collection handle used within the persistence manager's current
 * transaction. Reading runs `startReading`, then one `readElement` per element, then `endReading`;
 * writing runs `startWriting`, then `writeElement`, then `endWriting`. `query` swaps the handle
 * for a native result set, copies it into a Java collection and disposes the result.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.CollectionMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.tracked.LazyInitializableCollection;
import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;

public class POETCollection extends Collection
{
	//C-library handles
	private long collectionHdl;

	/**
	 * A reference reused across `readElement` calls in one read pass; `endReading` drops it.
	 */
	private NativeReference tmpRef;

	protected POETCollection(LocalPersistenceManager pm, long collectionHdl, int classId)
	{
		super(pm);
	  try
	  {
			POETTransaction tx = (POETTransaction)pm.getTransaction();
			// A zero handle means a new native set is built for the class id in this transaction.
			this.collectionHdl = collectionHdl != 0 ? collectionHdl : CollectionMethods._constructSet(tx.db.hdl, tx.hdl, classId);
			this.classId = classId;
	  }
	  catch (LibraryRuntimeException e)
	  {
			throw ExceptionConverter.convert(e, pm.bindingSupport()).Throw();
	  }
	}

	public java.util.Collection query(String queryStr, boolean readOnly)
	{
		POETTransaction tx = (POETTransaction)getPersistenceManager().getTransaction();
		synchronized (tx.getSyncObject())
		{
			try
			{
				// The query result goes into a freshly constructed set; the previous handle is
				// disposed only for read-only queries, even when the query fails.
				long oldCollectionHdl = this.collectionHdl;
				try
				{
					// call the native query method
					this.collectionHdl = CollectionMethods._query(tx.hdl,
					     queryStr,
					     collectionHdl,
					     CollectionMethods._constructSet(tx.db.hdl, tx.hdl, classId));
				}
				finally
				{
					if (readOnly)
					{
						CollectionMethods._dispose(tx.hdl, oldCollectionHdl);
					}
				}

				// A lowercased query containing " order " (with spaces on both sides), such as "x
				// order by y", gets an ordered array; any other query gets a bag.
				java.util.Collection result = ((queryStr.toLowerCase()).indexOf(" order ") >= 0) ? createArrayOfObject() : createBag();
				// The result set was already copied into `result`, so its native handle is freed
				// here.
				CollectionMethods._dispose(tx.hdl, this.collectionHdl);
				return result;
			}
			catch (LibraryRuntimeException e)
			{
				throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw();
			}
		}
	}

  public Object createArray(ClassMetaData cmd) 
  {
		// The size from `startReading` sets both the array length and the number of elements read.
		int size = startReading();
		// With no metadata given, the element array type comes from the collection's item type.
		if(cmd == null) {
			cmd = getPersistenceManager().getClassManager().
			        getClassMetaData(getItemType());
		}
		Object[] m = (Object[])getPersistenceManager().newArray(cmd, size);
		for (int i = 0; i < size; i++)
		{
			m[i] = readElement();
		}
		endReading();
		return m;        
  } 

	//
	//LOW LEVEL DATA ACCESS
	//
	
	protected int startReading() 
	{
		POETTransaction tx = (POETTransaction)getPersistenceManager().getTransaction();
		try
		{
			int size = CollectionMethods._startReading(tx.hdl, collectionHdl);
			// A class id of 0 is replaced by the id stored in the native collection.
			if (classId == 0)
			{
				//Collection has been filled
				classId = CollectionMethods._getClassId(tx.hdl, collectionHdl);
			}
			return size;
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw();
		}
	}

  protected void readCollectionContent(java.util.Collection result, int size) 
  {
  	// Lazy collections receive all elements at once through `tempSet` instead of one `add` per
  	// element.
  	if (result instanceof LazyInitializableCollection)
  	{
  		Object[] resultAsArray = new Object[size];
			for (int i = 0; i < size; i++)
			{
				resultAsArray[i] = readElement();
			}
  		((LazyInitializableCollection)result).tempSet(resultAsArray);
  	}
  	else
		{
			for (int i = 0; i < size; i++)
			{
				result.add(readElement());
			}
		}
  }
  
	protected PersistenceCapable readElement()
	{
		POETTransaction tx = (POETTransaction)getPersistenceManager().getTransaction();
		try
		{
			NativeReference nativeRef = tmpRef;
			// The reference is created on first use and otherwise cleared, so each element is read
			// into an empty reference.
			if (nativeRef == null) tmpRef = nativeRef = new NativeReference();
			else nativeRef.clear();

			CollectionMethods._readElement(tx.hdl, nativeRef.getReference(), collectionHdl);
			return resolve(nativeRef);
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw();
		}
	}

	protected void endReading()
	{
		POETTransaction tx = (POETTransaction)getPersistenceManager().getTransaction();
		try
		{
			tmpRef = null;
			CollectionMethods._endReading(tx.hdl, collectionHdl);
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw();
		}
	}

	protected void startWriting(int size)
	{
		POETTransaction tx = (POETTransaction)getPersistenceManager().getTransaction();
		try
		{
			CollectionMethods._startWriting(tx.hdl, collectionHdl, size );
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw();
		}
	}

	protected void writeElement(Referencable obj)
	{
		POETTransaction tx = (POETTransaction)getPersistenceManager().getTransaction();
		// A null element is written as an all-zero reference.
		if(obj == null) {
			CollectionMethods._writeElement(tx.hdl, 0, 0, (short)0, 0, collectionHdl);
		} else {
			CollectionMethods._writeElement(tx.hdl, obj._pt_getBlkId(), obj._pt_getLVal(), obj._pt_getHVal(), obj._pt_getClassId(), collectionHdl);
		}
	}

	protected void endWriting()
	{
		POETTransaction tx = (POETTransaction)getPersistenceManager().getTransaction();
		try
		{
			CollectionMethods._endWriting(tx.hdl, collectionHdl);
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport()).Throw();
		}
	}

}
