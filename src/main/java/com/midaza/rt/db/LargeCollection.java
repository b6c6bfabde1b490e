/*
 * Declares two operations: setting a prefetch size and finding an element's position from an id.
 */
package com.midaza.rt.db;

public interface LargeCollection {

    void setPreFetch(int size);

    int indexOfWithId(Object oid);

}
