/*
 * Exposes a native backend collection, held by a handle, as a read-only java.util.List of
 * persistent objects. Each element read goes through _get, which retries lock refusals, to __get,
 * which reads the element at an index from the backend, resolves its reference to a
 * PersistenceCapable through the persistence manager and releases the native element handle. The
 * sublist and iterator inner classes hold only index bounds and read through the enclosing set's
 * _get, so they share its handle, element count and read-ahead setting. The transaction callbacks
 * reset read-ahead before prepare and free the handle before termination; every mutator throws an
 * unsupported-operation error from the binding support.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.Extents;
import com.midaza.rt.backend.poet.CollectionMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LargeCollection;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.util.resource.Resource;
import com.bralevo.spi.BoundToTransaction;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import javax.jdo.spi.PersistenceCapable;

public class POETObjectSet implements List, Resource, LargeCollection, BoundToTransaction {

    private LocalPersistenceManager pm;
    /**
     * Native collection handle; 0 once freed, which is exactly what isClosed tests.
     */
    private long collectionHdl;
    /**
     * Element count read once in the constructor and never reassigned; size() and every bound
     * check use this cached value.
     */
    private int numElems;
    /**
     * Read-ahead count last accepted by setPreFetch; 0 means none, and a positive value also makes
     * __get ask the backend to fetch and then retrieve each element.
     */
    private int preFetch = 0;
    /**
     * Lock retry limit and delay in milliseconds, copied from the database settings at
     * construction and used only by _get.
     */
    private final int retryCount;
    private final int retryDelay;

    /**
     * Needs an active transaction on pm, since the element count is read through its handle; a
     * backend failure is converted through the binding support and thrown, so no set is built.
     */
    protected POETObjectSet(LocalPersistenceManager pm, long collectionHdl) {
        this.retryCount = pm.getDatabase().getLockRetryCount();
        this.retryDelay = pm.getDatabase().getLockRetryDelay();
        this.collectionHdl = collectionHdl;
        this.pm = pm;
        POETTransaction txn = (POETTransaction)this.pm.getTransaction();
        try {
            numElems = CollectionMethods._getNumElem(txn.hdl, this.collectionHdl);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, this.pm.bindingSupport()).Throw();
        }
    }

    protected LocalPersistenceManager getPersistenceManager() {
        return pm;
    }

    /**
     * Fails on a closed set or when Extents.assertActiveCacheDisabled refuses; preFetch is
     * recorded only after the backend accepted the new read-ahead, so a failed call leaves the old
     * value.
     */
    public void setPreFetch(int objCount) {
        assertNotClosed();
        Extents.assertActiveCacheDisabled(pm);
        POETTransaction txn = (POETTransaction)pm.getTransaction();
        try {
            CollectionMethods._setReadAhead(txn.hdl, objCount, collectionHdl);
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, pm.bindingSupport()).Throw();
        }
        preFetch = objCount;
    }

    /**
     * Disposes the native collection at most once: the handle is zeroed only after a successful
     * dispose, so a failed dispose leaves the set open and a second call after success does
     * nothing.
     */
    public void free() {
        if (collectionHdl != 0) {
            POETTransaction txn = (POETTransaction)pm.getTransaction();
            try {
                CollectionMethods._dispose(txn.hdl, collectionHdl);
                collectionHdl = 0;
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, pm.bindingSupport()).Throw();
            }
        }
    }

    public void freeNative() {
    }

    public final void transactionTerminated() {
    }

    /**
     * Frees the native handle before the transaction ends; from then on isClosed is true, reads
     * fail in assertNotClosed and iterators report no more elements.
     */
    public void transactionPreTerminate() {
        free();
    }

    public void transactionPrePrepare() {
        // Nothing to reset when read-ahead was never enabled; otherwise the stored count is set
        // again right after switching it off.
        if (preFetch > 0) {
            POETTransaction txn = (POETTransaction)pm.getTransaction();
            try {
                /* Reset read ahead by turning it off and on again */
                CollectionMethods._setReadAhead(txn.hdl, 0, collectionHdl);
                CollectionMethods._setReadAhead(txn.hdl, preFetch, collectionHdl);
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, pm.bindingSupport()).Throw();
            }
        }
    }

    /** Create a copy of this collection. */
    public Object clone(){
        // Reads every element through the iterator into an ArrayList, so the copy is a plain
        // mutable list that does not depend on this set's native handle.
        final List buff = new ArrayList(size());
        buff.addAll(this);
        return buff;
    }

    public final boolean isClosed() {
        return (collectionHdl == 0);
    }

    final long getHandle() {
        return collectionHdl;
    }

    // Make a PersistenceCapable object from the given Reference
    private final PersistenceCapable resolve(Referencable ref) {
    	// a class ID of 0 marks a null element
        PersistenceCapable pc;
        if (ref._pt_getClassId() == 0) 
            pc = null;
        else
            pc = pm.getObject(ref);
        return pc;      
    }

    private void assertNotClosed() {
        if (isClosed())
            throw pm.bindingSupport().runtime("The collection has been closed.").Throw();
    }

    /**
     * Returns the cached count without a backend call, and keeps returning it after the set is
     * closed.
     */
    public final int size() {
        return numElems;
    }

    public final boolean isEmpty() {
        return size() == 0;
    }

    public final boolean contains(Object o) {
        return (indexOf(o) != -1);
    }

    public final java.util.Iterator iterator() {
        return listIterator();
    }

    public final Object[] toArray() {
        return toArray(new Object[size()]);
    }

    public final Object[] toArray(final Object[] a) {
        // Reuses a when it can hold size() elements, otherwise creates an array of a's component
        // type by reflection; for example a String[0] with four elements gives a new String[4].
        final Object[] trgArr = a.length >= size() ? a : (Object[])Array.newInstance(a.getClass().getComponentType(), size());
        final java.util.Iterator iter = new ObjectSetIterator(0, size());

        int pos = 0;
        while (iter.hasNext()){
            trgArr[pos++] = iter.next();
        }

        return trgArr;
    }

    public final boolean add(Object o) {
        BindingSupport.getBindingSupport().unsupported("add()").Throw();
        return false;
    }

    public final boolean remove(Object o) {
        BindingSupport.getBindingSupport().unsupported("remove()").Throw();
        return false;
    }

    /**
     * Each candidate goes through contains, and so through a linear scan that reads elements one
     * by one from the backend.
     */
    public final boolean containsAll(Collection collection) {
        for (Iterator iter = collection.iterator(); iter.hasNext();) {
            if (!contains(iter.next()))
                return false;
        }
        return true;
    }

    public final boolean addAll(Collection collection) {
        throw BindingSupport.getBindingSupport().unsupported("addAll()").Throw();
    }

    public final boolean removeAll(Collection collection) {
        throw BindingSupport.getBindingSupport().unsupported("removeAll()").Throw();
    }

    public final boolean retainAll(Collection collection) {
        throw BindingSupport.getBindingSupport().unsupported("retainAll()").Throw();
    }

    public final void clear() {
        throw BindingSupport.getBindingSupport().unsupported("clear()").Throw();
    }

    public final void add(int index, Object obj) {
        throw BindingSupport.getBindingSupport().unsupported("add()").Throw();
    }

    public final boolean addAll(int index, Collection collection) {
        throw BindingSupport.getBindingSupport().unsupported("addAll()").Throw();
    }

    /**
     * Validates the index against the cached count before any backend access, then reads through
     * the retrying path.
     */
    public final Object get(int index) { 
       if ((index < 0) || (index >= size()))
           throw new IndexOutOfBoundsException();
    	
       return _get(index);
    }
    
    /* 
     * Retry up to retryCount times to read element at index while the lock
     * is not granted, waiting retryDelay between attempts, before exiting
     * with an exception.
     */
    protected Object _get(int index) { 
    	int retry = 0;
    	
    	for (;;) {
    		try {
    			return __get(index);
    		} catch (RuntimeException rx) {
    			// Counts attempts, not retries: with retryCount 3 the read is tried at most three
    			// times with two sleeps between; with retryCount 0 or 1 any failure is rethrown at
    			// once, and errors other than lock refusals are never retried.
    			if (++retry >= retryCount || !pm.bindingSupport().isLockNotGranted(rx)) 
    				throw rx;

    			// An interrupt ends the retries, keeps the interrupt status set and rethrows
    			// the lock error.
    			try {
    				Thread.sleep(retryDelay);
    			} catch (InterruptedException ix) {
    				Thread.currentThread().interrupt();
    				throw rx;
    			}
    		}
    	}
    }

    /**
     * Reads one element: checks the set is open, asks the backend for the element at index while
     * filling ref, and resolves ref to an object; with read-ahead on, the backend is asked to
     * fetch and pm.retrieve loads the object.
     */
    private Object __get(int index) { 
        assertNotClosed();
        POETTransaction txn = (POETTransaction)pm.getTransaction();
        try {
            NativeReference ref = new NativeReference();
            boolean fetch = (preFetch > 0);
            long elementHdl = CollectionMethods._readElementAt(txn.hdl, ref.getReference(), collectionHdl, index, fetch);
            try {
                PersistenceCapable pc = resolve(ref);
                if (fetch)
                    pm.retrieve(pc);
                return pc;
            } finally {
                // Released in finally, so the element handle is also freed when resolve or
                // retrieve throws; a handle of 0 means there is nothing to release.
                if (elementHdl != 0) {
                    CollectionMethods._forgetElement(txn.hdl, elementHdl);
                }
            }
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, pm.bindingSupport()).Throw();
        }
    }

    /**
     * Linear scan from the front using equals, reading each element through _get; a null o matches
     * a null element, and one call can cost size() backend reads.
     */
    public final int indexOf(Object o) {
        for (int i = 0; i < size(); i++) {
            Object element = _get(i);
            if (element == null ? o == null : element.equals(o))
                return i;
        }
        return -1;
    }

    /**
     * Looks po up by object id in the backend rather than reading and comparing elements; po is
     * cast to a persistent object and its internal id is passed as block id plus low and high
     * values.
     */
    public final int indexOfWithId(Object po) {
        POETTransaction txn = (POETTransaction)pm.getTransaction();
        Referencable ref = LocalPersistenceManager.getInternalObjectId(pm.cast2persistent(po));
        return _indexOfWithId(ref, txn);
    }

    protected int _indexOfWithId(Referencable ref, POETTransaction txn) {
        try {
            return CollectionMethods._getIndexOf(txn.hdl, collectionHdl, ref._pt_getBlkId(), ref._pt_getLVal(), ref._pt_getHVal());
        } catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, pm.bindingSupport()).Throw();
        }
    }

    /**
     * Same scan as indexOf but from the back, so the highest matching index is returned.
     */
    public final int lastIndexOf(Object o) {
        for (int i = size() - 1; i >= 0; i--) {
            Object element = _get(i);
            if (element == null ? o == null : element.equals(o))
                return i;
        }
        return -1;
    }

    public final ListIterator listIterator() {
        return new ObjectSetIterator(0, size());
    }

    public final ListIterator listIterator(int index) {
        if ((index < 0) || (index > size()))
            throw new IndexOutOfBoundsException();
        ObjectSetIterator iter = new ObjectSetIterator(0, size());
        // Positions the cursor before index: for index 3 currentPos becomes 2, so next() returns
        // element 3 and previous() element 2; index equal to size() gives an iterator at the end.
        iter.currentPos = index - 1;
        return iter;
    }

    /**
     * Package-level iterator over the range from start inclusive to end exclusive, used by the
     * sublist; start equal to end gives an iterator with no elements.
     */
    ListIterator listIterator(int start, int end) {
        if ((start < 0) || (end > size()) || (start > end))
            throw new IndexOutOfBoundsException();
        return new ObjectSetIterator(start, end);
    }

    public final Object remove(int index) {
        throw BindingSupport.getBindingSupport().unsupported("remove()").Throw();
    }

    public final Object set(int index, Object obj) {
        throw BindingSupport.getBindingSupport().unsupported("set()").Throw();
    }

    /**
     * The sublist holds only the bounds and reads through this set, so it sees the same handle and
     * stops working when this set is freed.
     */
    public final List subList(int start, int end) {
        if ((start < 0) || (end > size()) || (start > end))
            throw new IndexOutOfBoundsException();
        return new ObjectSetSubList(start, end);
    }

    /**
     * Indexes taken and returned are relative to from and are shifted by from before each read
     * from the enclosing set.
     */
    private class ObjectSetSubList implements List {
        // laws:
        // 0 <= from <= to <= parent.size()

        private int from;
        private int to;

        public ObjectSetSubList(int from, int to) {
            this.from = from;
            this.to = to;
        }

        public final int size() {
            return to - from;
        }

        public final boolean isEmpty() {
            return size() == 0;
        }

        public final boolean contains(Object o) {
            // This indexOf is the sublist's own, so the result is already relative and -1 means
            // the element is absent.
            int temp = indexOf(o);
            if (temp < 0 || temp >= size()) {
                return false;
            }

            return true;
        }

        public final java.util.Iterator iterator() {
            return listIterator();
        }

        public final Object[] toArray() {
            return toArray(new Object[to - from]);
        }

        public final Object[] toArray(Object[] a) {
            Object[] trgArr = a.length >= size() ? a : (Object[])Array.newInstance(a.getClass().getComponentType(), size());

            // Reads by parent index, so parent element i lands at slot i - from: with from 2 and
            // to 5, parent elements 2, 3 and 4 fill slots 0, 1 and 2.
            for (int i = from; i < to; i++) {
                trgArr[i - from] = _get(i);
            }
            return trgArr;
        }

        public final boolean add(Object o) {
            throw BindingSupport.getBindingSupport().unsupported("add()").Throw();
        }

        public final boolean remove(Object o) {
            throw BindingSupport.getBindingSupport().unsupported("remove()").Throw();
        }

        public final boolean containsAll(Collection collection) {
            Iterator i = collection.iterator();
            while (i.hasNext()) {
                if (!contains(i.next()))
                    return false;
            }
            return true;
        }

        public final boolean addAll(Collection collection) {
            throw BindingSupport.getBindingSupport().unsupported("addAll()").Throw();
        }

        public final boolean removeAll(Collection collection) {
            throw BindingSupport.getBindingSupport().unsupported("removeAll()").Throw();
        }

        public final boolean retainAll(Collection collection) {
            throw BindingSupport.getBindingSupport().unsupported("retainAll()").Throw();
        }

        public final void clear() {
            throw BindingSupport.getBindingSupport().unsupported("clear()").Throw();
        }

        public final void add(int index, Object obj) {
            throw BindingSupport.getBindingSupport().unsupported("add()").Throw();
        }

        public final boolean addAll(int index, Collection collection) {
            throw BindingSupport.getBindingSupport().unsupported("addAll()").Throw();
        }

        public final Object get(int index) {
            if ((index < 0) || (index >= size()))
                throw new IndexOutOfBoundsException();
            return POETObjectSet.this._get(index + from);
        }

        public final int indexOf(Object o) {
            for (int i = 0; i < size(); i++) {
                Object element = _get(i + from);
                if (element == null ? o == null : element.equals(o)) {
                    return i;
                }
            }
            return -1;
        }

        public final int lastIndexOf(Object o) {
            for (int i = size() - 1; i >= 0; i--) {
                Object element = _get(i + from);
                if (element == null ? o == null : element.equals(o)) {
                    return i;
                }
            }
            return -1;
        }

        public final ListIterator listIterator() {
            return POETObjectSet.this.listIterator(from, to);
        }

        public final ListIterator listIterator(int index) {
            if ((index < 0) || (index > size()))
                throw new IndexOutOfBoundsException();

            ObjectSetIterator iter = new ObjectSetIterator(from, to);
            // Converts the relative index into an absolute position: with from 2 and index 1,
            // currentPos becomes 2, so next() reads parent element 3 and nextIndex() reports 1.
            iter.currentPos = index + from - 1;
            return iter;
        }

        public final Object remove(int index) {
            throw BindingSupport.getBindingSupport().unsupported("remove()").Throw();
        }

        public final Object set(int index, Object obj) {
            throw BindingSupport.getBindingSupport().unsupported("set()").Throw();
        }

        public final List subList(int start, int end) {
            // Shifts both bounds by from and delegates to the enclosing set: with from 2,
            // subList(1, 3) becomes parent subList(3, 5).
            return POETObjectSet.this.subList(start + from, end + from);
        }
    }

    /**
     * currentPos is the index of the element last returned by next, starting at from - 1. Example:
     * with from 2 and to 5, the first next() returns element 2, after which nextIndex() is 1 and
     * previousIndex() is 0, as both are relative to from.
     */
    private class ObjectSetIterator implements ListIterator {

        private int currentPos;
        private int toIndex;
        private int fromIndex;

        ObjectSetIterator(int from, int to) {
            init(from, to);
        }

        private void init(int from, int to) {
            currentPos = from - 1;
            this.fromIndex = from;
            this.toIndex = to; //exclusive
        }

        public final boolean hasNext() {
            // Also false once the set is closed, so a loop over a freed set ends instead of
            // failing in _get.
            return !isClosed() && (currentPos + 1 < toIndex);
        }

        public final Object next() {
            if (!hasNext())
                throw new NoSuchElementException();

            // The position advances only after a successful read, so a failed read leaves the
            // iterator where it was and next() can be called again.
            final Object next = _get(currentPos + 1);

            currentPos++;
            return next;
        }

        public final void remove() {
            throw BindingSupport.getBindingSupport().unsupported("remove()").Throw();
        }

        public final void add(Object element) {
            throw BindingSupport.getBindingSupport().unsupported("add()").Throw();
        }

        public final boolean hasPrevious() {
            // True when an element lies before the cursor, which holds while currentPos is at or
            // above the range start.
            return !isClosed() && (currentPos >= fromIndex);
        }

        public final int nextIndex() {
            return currentPos + 1 - fromIndex;
        }

        public final Object previous() {
            if (!hasPrevious())
                throw new NoSuchElementException();

            // Reads the element at currentPos, then moves back one, so alternating next() and
            // previous() returns the same element twice.
            final Object previous = _get(currentPos);
            currentPos--;
            return previous;
        }

        public final int previousIndex() {
            return currentPos - fromIndex;
        }

        public final void set(Object arg0) {
            throw BindingSupport.getBindingSupport().unsupported("set()").Throw();
        }
    }    
}
