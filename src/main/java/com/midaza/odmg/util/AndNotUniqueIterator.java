/*
 * Reverses its iterators like AndNotIterator but checks each id from i2 with testAndMark2 instead
 * of test; an element failing it is returned, and null ends the sequence.
 */
package com.midaza.odmg.util;

import java.util.Iterator;

public class AndNotUniqueIterator extends BooleanIterator {
    public AndNotUniqueIterator(Iterator it1, Iterator it2) {
        super(it2, it1, (short) 0);
    }

    protected Object _init() {
        markAll();
        return fetchNext;
    }

    protected Object _next() {
        while (i2.hasNext()) {
            Object obj = i2.next();
            if (!testAndMark2(getId(obj))) {
                return obj;
            }
        }
        return null;
    }
}
