package com.midaza.rt.db.tracked;

import java.util.Collection;

/**
 * Interface implemented by tracked java.util collection classes that support lazy initialization.
 * 
 */
public interface TrackedJavaCollection extends com.midaza.rt.db.TrackedObject, Collection, LazyInitializableCollection
{
}
