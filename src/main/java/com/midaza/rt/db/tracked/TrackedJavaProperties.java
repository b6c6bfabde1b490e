package com.midaza.rt.db.tracked;

import java.util.Map;

/**
 * Interface implemented by tracked java.util.Properties classes that support lazy initialization.
 * 
 */
public interface TrackedJavaProperties extends com.midaza.rt.db.TrackedObject, Map<Object,Object>, LazyInitializableMap
{
}
