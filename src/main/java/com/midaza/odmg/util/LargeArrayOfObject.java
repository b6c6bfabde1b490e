/*
 * Wraps a caller-supplied List so it can serve as an ODMG DArray, forwarding every list operation
 * unchanged to that list. The OQL methods existsElement, select and selectElement all go through
 * query, which runs the query string over the list using the item type inherited from the
 * superclass. Freeing is passed on to the list only when the list is itself a Resource. Cloning
 * and serialization both produce an ArrayOfObject built from the same list.
 */
package com.midaza.odmg.util;

import com.midaza.odmg.OQLQuery;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.util.resource.Resource;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.odmg.DArray;
import org.odmg.DCollection;

public final class LargeArrayOfObject
  extends CollectionOfObject
  implements Resource, DArray, Cloneable {
    private List delegee;
    
    /**
     * Keeps the given list itself rather than a copy, so changes made through either reference
     * show in both; a null list makes every forwarded call fail.
     */
    public LargeArrayOfObject(List list) {
        delegee = list;
    }
    
    public final void add(int index, Object element) {
        delegee.add(index, element);
    }
    
    public final boolean add(Object element) {
        return delegee.add(element);
    }
    
    public final boolean addAll(int index, Collection c) {
        return delegee.addAll(index, c);
    }
    
    public final boolean addAll(Collection c) {
        return delegee.addAll(c);
    }
    
    public final void clear() {
        delegee.clear();
    }
    
    /**
     * Returns an ArrayOfObject, not another LargeArrayOfObject, built from the current delegee.
     */
    public Object clone() {
        return new ArrayOfObject(delegee);
    }

    /**
     * Serialized as that ArrayOfObject: the superclass's readObject refills the collection through
     * clear and add, which run before the delegee of this class would be read back.
     */
    private Object writeReplace() {
        return clone();
    }
    
    public final boolean contains(Object o) {
        return delegee.contains(o);
    }
    
    public final boolean containsAll(Collection c) {
        return delegee.containsAll(c);
    }
    
    /**
     * True when the query yields at least one element; for example, a result of size 1 gives 1 >
     * 0.
     */
    public final boolean existsElement(String qry) {
        return query(qry).size() > 0;
    }
    
    public void free() {
        // Does nothing when the delegee is a plain List; freeNative uses the same check.
        if (delegee instanceof Resource) {
            ((Resource)delegee).free();
        }
    }

    public void freeNative() {
        if (delegee instanceof Resource) {
            ((Resource)delegee).freeNative();
        }
    }
    
    public final Object get(int index) {
        return delegee.get(index);
    }
    
    public Object getDelegee() {
        return delegee;
    }
    
    public final int indexOf(Object o) {
        return delegee.indexOf(o);
    }
    
    public final boolean isEmpty() {
        return delegee.isEmpty();
    }
    
    public final Iterator iterator() {
        return delegee.iterator();
    }
    
    public final int lastIndexOf(Object o) {
        return delegee.lastIndexOf(o);
    }
    
    public final ListIterator listIterator() {
        return delegee.listIterator();
    }
    
    public final ListIterator listIterator(int index) {
        return delegee.listIterator(index);
    }
    
    public final DCollection query(String qry) {
        // Filters the delegee by the item type from the superclass; existsElement, select and
        // selectElement each run a fresh query instead of sharing one result.
        return OQLQuery._pt_query(delegee, getItemType(), qry);
    }    
    
    public final Object remove(int index) {
        return delegee.remove(index);
    }
    
    public final boolean remove(Object o) {
        return delegee.remove(o);
    }
    
    public final boolean removeAll(Collection c) {
        return delegee.removeAll(c);
    }
    
    public void resize(int size) {
        // The size changes only through add and remove; this method always throws.
        throw new UnsupportedOperationException("Not supported resize()");
    }
    
    public final boolean retainAll(Collection c) {
        return delegee.retainAll(c);
    }
    
    public final Iterator select(String qry) {
        return query(qry).iterator();
    }
    
    public final Object selectElement(String qry) {        
        Iterator it = query(qry).iterator();
        // Returns the first match, or null when nothing matches, so a matching null element looks
        // the same as no match.
        return it.hasNext() ? it.next() : null;
    }
    
    public final Object set(int index, Object element) {
    	return delegee.set(index, element);
    }
    
    public final int size() {
    	return delegee.size();
    }
    
    public final List subList(int fromIndex, int toIndex) {
    	return delegee.subList(fromIndex, toIndex);
    }
    
    public final Object[] toArray() {
        return delegee.toArray();
    }
    
    public final Object[] toArray(Object a[]) {
        return delegee.toArray(a);
    }
    
    public void unwrap(Object saved, LocalPersistenceManager pm) {
    	// empty
    }
    
    public Object wrap() {
        return null;
    }
}
