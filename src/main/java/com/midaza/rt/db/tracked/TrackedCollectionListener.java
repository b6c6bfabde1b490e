package com.midaza.rt.db.tracked;

/**	Implemented by objects that want to be told when an object
 * is inserted into a tracked collection.
 */
public interface TrackedCollectionListener {
/** Called when <var>object</var> is inserted into a tracked collection.
 */
public void objectInserted(Object object);
}
