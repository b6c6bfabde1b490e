package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.CollectionHelper;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.TransactionFlags;
import com.midaza.rt.db.tracked.LazyInitializableCollection;

import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

/**
 * POET backend implementation of {@link CollectionHelper}.
 *
 */
public abstract class Collection
    extends CollectionHelper
{
    /**
     * Used by getItemType to look up the element class name.
     */
    protected int classId;

    public abstract java.util.Collection query(String expression, boolean flag);
    
    Collection(LocalPersistenceManager pm)
    {
        super(pm);
    }
    
    /**
     * @param table <code>null</code> or array of Referencables
     */
    public void assign(Object table)
    {
        if (table != null) { // real array
            final Object[] array = (Object[]) table;
            final LocalPersistenceManager pm = getPersistenceManager();
            final int nelem = array.length;
            startWriting(nelem);
            try {
                // Elements can only be written inside an active transaction.
                pm.assertTransactionActive();
                for (int i = 0; i < nelem; i++) {
    	            PersistenceCapable pc = pm.cast2persistent(array[i]);
    	            if (pc != null) {
	                    // During a flush, an element is only made provisionally persistent and its
	                    // internal object id is written. Outside a flush it is made persistent and
	                    // its state manager's reference is written.
	                    if ((pm.getTransaction().getFlags()
	                                       & TransactionFlags.MASK_INSIDE_FLUSH)!= 0) {
	                        pm.makeProvisionallyPersistent(pc);
	                        writeElement(LocalPersistenceManager.getInternalObjectId(pc));
	                    }
	                    else {
	                        	writeElement(pm.makePersistentNoAssertGetStateManager(pc, true).getRef());
	                    	}
    	            }
    	            else
    	                writeElement(null);
                }
            }
            catch (LibraryRuntimeException error) {
    	        // Library errors reach the caller as JDO exceptions through the binding support.
    	        throw ExceptionConverter.convert(error, 
    	            getPersistenceManager().bindingSupport()).Throw();
            }
        }
        else
            startWriting(0);
        endWriting();
    }

    /**
     * @param table pairs of value and null flag
     * @param empty for overloading
     */    
    static Object[] makeArrayOfWrappers(boolean[] table, boolean empty)
    {
        Object[] array = new Object[table.length/2];
        int t = 0;
        for (int i = 0; i < array.length; i++, t += 2) {
            if (table[t + 1])
                array[i] = null;
            else
                array[i] = new Boolean(table[t]);
        }
        return array;
    }

    /**
     * @param table pairs of value and null flag
     * @param byteCollection for overloading
     * @param empty for overloading
     */    
    static Object[] makeArrayOfWrappers(byte[] table, boolean byteCollection, boolean empty)
    {
        Object[] array = new Object[table.length/2];
        int t = 0;
        for (int i = 0; i < array.length; i++, t += 2) {
            if (table[t + 1] > 0)
                array[i] = null;
            else
                array[i] = new Byte(table[t]);
        }
        return array;
    }

    /**
     * @param table pairs of value and null flag
     * @param empty for overloading
     */    
    static Object[] makeArrayOfWrappers(char[] table, boolean empty)
    {
        Object[] array = new Object[table.length/2];
        int t = 0;
        for (int i = 0; i < array.length; i++, t += 2) {
            if (table[t + 1] > 0)
                array[i] = null;
            else
                array[i] = new Character(table[t]);
        }
        return array;
    }

    /**
     * @param table pairs of value and null flag
     * @param empty1 for overloading
     * @param empty2 for overloading
     */    
    static Object[] makeArrayOfWrappers(short[] table, boolean empty1, boolean empty2)
    {
        Object[] array = new Object[table.length/2];
        int t = 0;
        for (int i = 0; i < array.length; i++, t += 2) {
            if (table[t + 1] > 0)
                array[i] = null;
            else
                array[i] = new Short(table[t]);
        }
        return array;
    }

    /**
     * @param table pairs of value and null flag
     * @param empty1 for overloading
     * @param empty2 for overloading
     */    
    static Object[] makeArrayOfWrappers(int[] table, boolean empty1, boolean empty2)
    {
        Object[] array = new Object[table.length/2];
        int t = 0;
        for (int i = 0; i < array.length; i++, t += 2) {
            if (table[t + 1] > 0)
                array[i] = null;
            else
                array[i] = new Integer(table[t]);
        }
        return array;
    }

    /**
     * @param table pairs of value and null flag
     * @param empty1 for overloading
     * @param empty2 for overloading
     */    
    static Object[] makeArrayOfWrappers(long[] table, boolean empty1, boolean empty2)
    {
        Object[] array = new Object[table.length/2];
        int t = 0;
        for (int i = 0; i < array.length; i++, t += 2) {
            if (table[t + 1] > 0L)
                array[i] = null;
            else
                array[i] = new Long(table[t]);
        }
        return array;
    }

    /**
     * @param table pairs of value and null flag
     * @param empty for overloading
     */    
    static Object[] makeArrayOfWrappers(float[] table, boolean empty)
    {
        Object[] array = new Object[table.length/2];
        int t = 0;
        for (int i = 0; i < array.length; i++, t += 2) {
            // A NaN flag compares false, so its value is kept.
            if (table[t + 1] > 0F)
                array[i] = null;
            else
                array[i] = new Float(table[t]);
        }
        return array;
    }

    /**
     * @param table pairs of value and null flag
     * @param empty for overloading
     */    
    static Object[] makeArrayOfWrappers(double[] table, boolean empty)
    {
        Object[] array = new Object[table.length/2];
        int t = 0;
        for (int i = 0; i < array.length; i++, t += 2) {
            if (table[t + 1] > 0.)
                array[i] = null;
            else
                array[i] = new Double(table[t]);
        }
        return array;
    }

    /**
     * @param coll the elements to write
     */
    private void _assign(java.util.Collection coll, boolean allowDirty)
    {
        final LocalPersistenceManager pm = getPersistenceManager();
        try {
            // A lazily initialized collection whose array is present is written straight from that
            // array, through each element's existing state manager. That path skips the
            // transaction check and never makes elements persistent.
            if (coll instanceof LazyInitializableCollection
            			&& ((LazyInitializableCollection) coll).tempGet() != null) {
                Object[] table = 
                    ((LazyInitializableCollection) coll).tempGet();
                for (int i = 0; i < table.length; i++) {
        	        PersistenceCapable pc = pm.cast2persistent(table[i]);
        	        if (pc != null) {
            	        writeElement(pm.getLocalStateManager(pc).getRef());
            	    }
            	    else
            	        writeElement(null);
                }
            }
            else {
            	pm.assertTransactionActive();
            	for (java.util.Iterator it = coll.iterator();it.hasNext();) {
        	        PersistenceCapable pc = pm.cast2persistent(it.next());
        	        if (pc != null) {
                                // When allowDirty is true, a dirty element aborts the write with a
                                // runtime error.
                                if (allowDirty && pc.jdoIsDirty())
                                    throw getPersistenceManager().bindingSupport().runtime("cannot operate objects that have not yet been stored").Throw();
                	        if ((pm.getTransaction().getFlags()
        		                            & TransactionFlags.MASK_INSIDE_FLUSH)!= 0) {
                	            pm.makeProvisionallyPersistent(pc);
                	            writeElement(LocalPersistenceManager.getInternalObjectId(pc));
                	        }
                	        else {
                	            writeElement(pm.makePersistentNoAssertGetStateManager(pc, true).getRef());
                	        }
        	        }
        	        else
        	            writeElement(null);
            	}
            }
        }
        catch (LibraryRuntimeException error) {
        	throw ExceptionConverter.convert(error, 
            	getPersistenceManager().bindingSupport()).Throw();
        }
    }
    
    /**
     * Writes the elements of coll.
     * @param coll <code>null</code> or the elements to write
     */
    public void assign(java.util.Collection coll, boolean allowDirty)
    {
        // The collection is checked before writing starts. Null writes an empty collection.
        if (coll != null) {
            checkCollection(coll);
            startWriting(coll.size());
            _assign(coll, allowDirty);
        }
        else
            startWriting(0);
		endWriting();
    }

    /**
     * {@inheritDoc} See {@link #endReading}.
     */
    protected void fillCollection(java.util.Collection coll)
    {
    	// startReading gives the element count, which sizes coll before its content is read.
    	// endReading is paired with startReading.
    	int nelem = startReading();
        ensureCapacity(coll, nelem);
        readCollectionContent(coll, nelem);
		endReading();
	}

    /* (non-Javadoc)
     * @see com.midaza.rt.db.CollectionHelper#fillMap(java.util.Map)
     */
    protected void fillMap(Map map)
    {
    	// Map members are always rejected.
    	throw getPersistenceManager().bindingSupport().notImplemented(
    		  "members of type java.util.Map").Throw();
    }

    /**
     * Not implemented functionality, similar to C++ "pure virtual".
	 * @see #startReading() 
     */
    protected abstract void readCollectionContent(java.util.Collection  coll,  int  nelem);

    /**
     * Set appropriate state of the collection (for reading).
     * @return number of elements in collection
     * @see #endReading()
     */
    protected abstract int startReading();

	/**
	 * Read the next element off the collection.
	 */
	protected abstract PersistenceCapable readElement();

    /**
     * Set appropriate state of the collection (after reading).
     * @see #startReading() 
     */
    protected abstract void endReading();
    
    protected String getItemType()
    {
        return getPersistenceManager().getClassManager().getClassName(classId);
    }

    protected abstract void startWriting(int nelem);

    /**
     * @param ref <code>null</code> or the reference to write
     */    
	protected abstract void writeElement(Referencable ref);

    /**
     * Set appropriate state of the collection (after writing).
     * @see #startWriting(int) 
     */
    protected abstract void endWriting();
}
