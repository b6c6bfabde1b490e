/*
 * Minimal set contract with add, remove and a pick method returning an Object.
 */
package com.midaza.rt.db.weak;

public interface WeakSet
{
	void add(Object obj);

	void remove(Object obj);

	Object pick();
}
