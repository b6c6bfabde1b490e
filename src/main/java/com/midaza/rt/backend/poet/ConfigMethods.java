package com.midaza.rt.backend.poet;

/**
 * Static native calls on the process-wide backend configuration. _open returns the handle that
 * the other calls take; keys and values are parallel arrays passed with their lengths.
 */
public final class ConfigMethods
{
	public static native long _open(String name, String[] keys, int nKeys, String[] values, int nValues) throws LibraryException;
	public static native void _addConfigTree(long config) throws LibraryException;
	public static native void _setSection(long config, String[] keys, String[] values, int nKeys, String[] classExtents, int nClassExtents) throws LibraryException;
	public static native void _close(long config);
}
