/*
 * Tells Library.get which native library to load, its exact version, its description and its
 * wrapper class.
 */
package com.midaza.rt.library;

public interface LibraryInfo
{

	public abstract String getLibraryName(boolean debug, boolean jvm64bit);

	public abstract int getExpectedVersion();

	public abstract boolean isSupportedJVM();

	public abstract String getDescription();

	public abstract Class getLibraryClass();

}
