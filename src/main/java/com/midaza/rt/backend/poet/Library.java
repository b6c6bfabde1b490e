/*
 * Routes the runtime library's version queries and initialization to static native methods, and
 * keeps a public static domainId that starts at -1.
 */
package com.midaza.rt.backend.poet;

public class Library extends com.midaza.rt.library.Library {

	static public int domainId = -1;

	@Override
    public int getVersionAsNumber() {
		return _getVersionAsNumber();
	}

	@Override
    public String getVersionAsString() {
		return _getVersionAsString();
	}

	@Override
    public void initialize() {
		_initialize();
	}


	public static native int _getVersionAsNumber();

	public static native String _getVersionAsString();

	private static native void _initialize();

}
