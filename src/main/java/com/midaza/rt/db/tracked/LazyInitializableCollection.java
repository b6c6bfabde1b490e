/*
 * Stages an array of elements on a collection and reads it back.
 */
package com.midaza.rt.db.tracked;

public interface LazyInitializableCollection {
    public void tempSet(Object[] objs);
    public Object[] tempGet();
}
