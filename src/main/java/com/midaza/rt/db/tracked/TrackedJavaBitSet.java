package com.midaza.rt.db.tracked;

/**
 * Interface implemented by tracked java.util.BitSet classes that support lazy initialization.
 * 
 */
public interface TrackedJavaBitSet extends com.midaza.rt.db.TrackedObject, LazyInitializableCollection
{
    public void set(int bitIndex, boolean value);
}
