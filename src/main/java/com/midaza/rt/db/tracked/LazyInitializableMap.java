/*
 * Stages parallel key and value arrays on a map and reads them back.
 */
package com.midaza.rt.db.tracked;

public interface LazyInitializableMap {
    public void tempSet(Object[] keys, Object[] values);
    public Object[] tempKeysGet();
    public Object[] tempValuesGet();
}
