/*
 * Creates weak references, polls them back and reads their referents, all typed as Object.
 */
package com.midaza.rt.db.weak;

public interface WeakQueue
{
	Object createWeakReference(Object sm);
	Object pollWeakReference();
	Object getReferent(Object ref);
}
