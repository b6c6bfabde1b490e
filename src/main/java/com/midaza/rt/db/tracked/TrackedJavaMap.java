package com.midaza.rt.db.tracked;

import java.util.Map;

/**
 * Interface implemented by tracked java.util map classes that support lazy initialization.
 * 
 */
public interface TrackedJavaMap extends com.midaza.rt.db.TrackedObject, Map, LazyInitializableMap
{
}
