package com.midaza.product.component.common;

/**
 * Marks that the tracked versions of the JDK 1.2 collections (com.midaza.rt.db.tracked) are
 * installed. The metadata registers them as built-in types only when this class can be loaded.
 */
public final class TrackedCollections12
{
	private TrackedCollections12()
	{
	}
}
