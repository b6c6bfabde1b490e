package com.midaza.odmg.util;

/**
 * The test that a {@link FilteringIterator} applies to each element of its source.
 */
public interface Predicate {
    
    public boolean predicate(Object obj);
}
