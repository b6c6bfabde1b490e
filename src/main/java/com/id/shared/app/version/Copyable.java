package com.id.shared.app.version;

/**
 * An object that makes a copy of itself.
 */
public interface Copyable
{
	Object copy();
}
