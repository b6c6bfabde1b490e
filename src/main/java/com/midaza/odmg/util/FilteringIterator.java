/*
 * Passes on only the source elements that the Predicate accepts. It keeps one accepted element
 * ready in next, filling it in the constructor and again after each next call. hasNext then only
 * tests that field.
 */
package com.midaza.odmg.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The filtering iterator. Allows an object predicate to be applied to an
 * iterator.
 */
public final class FilteringIterator implements Iterator {
    
    private Predicate filter;
    private Iterator source;
    private Object next;
    
    public FilteringIterator(Iterator source, Predicate filter) {
        this.source = source;
        this.filter = filter;
	next = lookAhead();
    }
    
    public boolean hasNext() {
        return next != null;
    }
    
    private Object lookAhead() {
        Object next = null;
        while (source.hasNext()) {
            next = source.next();
            if (filter.predicate(next)) return next;
        }
        // Null means no accepted element is left; hasNext and next both test for it.
        return null;
    }
    
    public Object next() {
        if (next == null) throw new NoSuchElementException();
        
        Object ret = next;
		next = lookAhead();
		return ret;
    }
    
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
