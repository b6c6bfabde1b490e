/*
 * Hands its iterators to the base in reverse order; after markAll in _init, _next returns each
 * element of i2 whose id fails test, and null when i2 is empty.
 */
package com.midaza.odmg.util;

import java.util.Iterator;

public class AndNotIterator extends BooleanIterator {
    public AndNotIterator(Iterator it1, Iterator it2) {
        super(it2, it1, (short) 0);
    }

    Object _init() {
        markAll();
        return fetchNext;
    }

    Object _next() {
        while (i2.hasNext()) {
            Object obj = i2.next();
            if (!test(getId(obj))) {
                return obj;
            }
        }
        return null;
    }
}
