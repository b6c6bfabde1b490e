package com.midaza.odmg.util;

import java.util.Iterator;

/**
 ** Public interface for calculating the XOR of two
 * iterators.  The key is the OID of the elements of the iterator.
 **/
public class XorUniqueIterator extends BooleanIterator {
    public XorUniqueIterator(Iterator first, Iterator second) {
	super(first, second, (short) 1);
    }

    private Iterator restIterator = null;
    protected Object _init() {
	markAll();
	return fetchNext;
    }

    protected Object _next() {
	if (restIterator == null) {
	    while (i2.hasNext()) {
		Object v = i2.next();
		if (!testAndMark2(getId(v))) {
		    return v;
		}
	    }
	    restIterator = map.values().iterator();
	    // Recurses at most once, because restIterator is now set.
	    return _next();
	}

	while (restIterator.hasNext()) {
	    Object v = restIterator.next();
	    // Map values that are i2 itself act as a marker and are never returned.
	    if (v == i2) {
		continue;
	    }
	    return v;
	}
	restIterator = finished;
	return null;
    }										   
}
