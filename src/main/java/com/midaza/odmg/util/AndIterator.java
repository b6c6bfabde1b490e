/*
 * _init calls markAll1 first; _next then drains i2 and returns the first element whose id passes
 * test1AndConditionallyMark2, or null once i2 runs out.
 */
package com.midaza.odmg.util;

import java.util.Iterator;

public class AndIterator extends BooleanIterator {
    public AndIterator(Iterator it1, Iterator it2) {
        super(it1, it2, (short) 1);
    }

    Object _init() {
        markAll1();
        return fetchNext;
    }

    Object _next() {
        while (i2.hasNext()) {
            Object obj = i2.next();
            if (test1AndConditionallyMark2(getId(obj))) {
                return obj;
            }
        }
        return null;
    }
}
