/*
 * Declares untyped and enum-keyed access to a property value of type T.
 */
package com.id.shared.app.persist;

public interface PropertyInterface<T> {
	Object getAsObject ();
	void putAsObject (Object value);
	<L extends Enum> T get (L ... attribute);
	<L extends Enum> Boolean set (String value, L attribute);
}
