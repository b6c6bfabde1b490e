/*
 * Loads native libraries and caches their Java wrappers. The first get reads the trace and debug
 * system properties, the JVM data model and the build tag. Each get then asks a LibraryInfo for
 * the library name, loads it with System.loadLibrary, creates the wrapper class and requires an
 * exact version match. It calls initialize on the wrapper before caching it by name. Subclasses
 * supply the version accessors and initialize.
 */
package com.midaza.rt.library;

import com.midaza.rt.version.Version;
import com.midaza.rt.version.VersionException;

import java.util.HashMap;
import java.util.Map;

/**
 * A Wrapper for native methods
 */
public abstract class Library
{

	private static boolean initialized = false;
	private static boolean tracing = false;
	private static boolean debugging = false;
	private static boolean jvm64bit = false;
	private static String tag;
	/**
	 * Maps a resolved library name to its loaded and initialized wrapper; a wrapper is added only
	 * after every check passes.
	 */
	private static Map libraries = new HashMap();

	public static Library get(LibraryInfo implClassName)
	{
		if(!initialized)
		{
			// new Boolean(String) is true only for "true", ignoring case, so an absent property
			// gives false.
			final Boolean trace = new Boolean(System.getProperty("poet.debug.loadlibrary"));
			final Boolean debug = new Boolean(System.getProperty("poet.debug.sharedlib"));
			final Boolean noDebug = new Boolean(System.getProperty("poet.nodebug.sharedlib"));
			tracing   = trace.booleanValue();
			debugging = debug.booleanValue();
			boolean nodebug = noDebug.booleanValue();
			String dataModel = System.getProperty("sun.arch.data.model");
			try
			{
				// Only 64 selects 64-bit naming; a missing property makes parseInt throw
				// NumberFormatException, which leaves 32-bit.
				int intDataModelValue = Integer.parseInt(dataModel);
				if(intDataModelValue == 64)
					jvm64bit = true;
			} catch (NumberFormatException e)
			{
				if(tracing)
				{
					System.out.println("System property 'sun.arch.data.model' could not be converted into integer: " + dataModel);
					e.printStackTrace();
				}
			}
			// Set before the tag lookup, so a failed lookup is not retried by later calls.
			initialized = true;
			try
			{
				tag = Version.getVersionInfo().getTag();
				// A build tag containing DEBUG switches to debug libraries unless
				// poet.nodebug.sharedlib is true.
				if (tag.indexOf("DEBUG") >= 0 && !nodebug)
				{
					debugging = true;
				}
			} catch (VersionException ve)
			{
				if (tracing)
				{
					ve.printStackTrace();
				}
			}
		}

		// Two LibraryInfo objects that resolve to the same name share one cached wrapper.
		String libraryName = implClassName.getLibraryName(debugging, jvm64bit);

		Library library = (Library) libraries.get(libraryName);
		if(library != null)
			return library;
		else
		{
			final String description = implClassName.getDescription();
			if(tracing) System.out.println("Trying to load native \"" + description + "\" as \"" + libraryName + "\" ...");

			if(!implClassName.isSupportedJVM())
			{
				throw new LinkageError("No native " + description + " available for this Java Virtual Machine. " + JVM.sysInfo());
			}

			System.loadLibrary(libraryName);	// this can result in an "UnsatisfiedLinkError"!
			try
			{
				// Class.newInstance needs an accessible no-arg constructor; these failures are
				// rethrown as LinkageError.
				library = (Library) implClassName.getLibraryClass().newInstance();
			} catch (ClassCastException cce)
			{
				throw new LinkageError("broken Java wrapper for native \"" + description + "\"");
			} catch (InstantiationException iex)
			{
				throw new LinkageError("could not instantiate Java wrapper for native \"" + description + "\"");
			} catch (IllegalAccessException iae)
			{
				throw new LinkageError("could not instantiate Java wrapper for native \"" + description + "\"");
			}

			int expectedVersion = implClassName.getExpectedVersion();
			int actualVersion = library.getVersionAsNumber();
			if(tracing)
			{
				System.out.println("Expected version of " + description + " : " + expectedVersion);
				System.out.println("Actual version of " + description + " : " + actualVersion);
			}
			// Versions must match exactly; e.g. expected 5 with actual 4 is reported as older, and
			// with actual 6 as newer; neither is cached.
			if(expectedVersion > actualVersion)
			{
				throw new LinkageError("Native library \"" + description + "\" older than expected");
			}
			else if(expectedVersion < actualVersion)
			{
				throw new LinkageError("Native library \"" + description + "\" newer than expected");
			}
			if(tracing)
			{
				System.out.println("Succesfully loaded library version: " + library.getVersionAsString() + "\".");
			}
			// initialize runs before caching, so if it throws, the name stays uncached and the
			// next get tries again.
			library.initialize();
			libraries.put(libraryName, library);
			return library;
		}
	}

	public abstract int getVersionAsNumber();

	public abstract String getVersionAsString();

	public abstract void initialize();

	// following output methods are used for debugging only (optional)
	public static final void setTracing

	(boolean s)
	{
		tracing = s;
	}

	public static final boolean getTrace()
	{
		return tracing;
	}
}
