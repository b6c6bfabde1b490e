/*
 * Requires implementing objects to expose a long seal value for reading and replacement.
 */
package com.midaza.rt.db;

public interface ExtendedPersistenceCapable {
	public long GetSeal();

	public void SetSeal(long seal);
}
