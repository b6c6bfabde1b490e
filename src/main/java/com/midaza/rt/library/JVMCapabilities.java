/*
 * Computes JVM capability flags once, in the static initializer, from the os.name, java.vendor and
 * java.version system properties and from probes for the presence of classes. The getters return
 * those cached final values. main prints all system properties and the computed flags for
 * diagnosis.
 */
package com.midaza.rt.library;

import java.util.Properties;

public final class JVMCapabilities
{
	private static final String OSNAME	   = "os.name";
	private static final String JAVAVENDOR = "java.vendor";
	private static final String JAVAVERSION = "java.version";

	private static final boolean hasMethodInvokeBug_;
	private static final boolean inhibitsServerRefCreationHook_;
	private static final boolean hasWeakRef11_;
	private static final boolean hasWeakRef12_;
	private static final boolean supportsTLS_;

	/**
	 * Probes by loading the class, which also runs its static initialization; any Exception, such
	 * as ClassNotFoundException, gives false.
	 */
	private static final boolean hasClass(String classname)
	{
		try
		{
			Class.forName(classname);
			return true;
		}
		catch (Exception e)
		{
			// ignore
		}
		return false;
	}

	static
	{
		final String osname   = System.getProperty(OSNAME);
		String jvmname  = System.getProperty(JAVAVENDOR);
		// A missing vendor or version defaults to Microsoft 1.1.4, so a JVM that reports neither
		// is treated as 1.1.
		if (jvmname == null) jvmname = "Microsoft Corp.";
		String jvm_version_string = System.getProperty(JAVAVERSION);
		if (jvm_version_string == null) jvm_version_string = "1.1.4";
		final boolean isJVM11 = jvm_version_string.startsWith("1.1") || jvm_version_string.startsWith("JDK1.1");

		// True only for a 1.1 Microsoft JVM running on Windows CE.
		hasMethodInvokeBug_ = isJVM11 && jvmname.startsWith("Microsoft") && osname.startsWith("Windows CE");

		final boolean hasJVM11WorkaroundForNoParams = isJVM11 && jvmname.startsWith("Siemens AG / Hewlett");

		boolean  hasArrayCopy = false;
		// The 1.1 and 1.2 weak-reference flags start as opposites and are each confirmed by
		// loading a class, so at most one of them ends up true.
		boolean  hasWeakRef11 = isJVM11;
		boolean  hasWeakRef12 = !isJVM11;
		boolean  inhibitsRMIRefCreationHook = !isJVM11;
		boolean  hasTLS = !isJVM11;

		if (hasWeakRef11) hasWeakRef11 = hasClass("sun.misc.Ref");

		if (hasWeakRef12) hasWeakRef12 = hasClass("java.lang.ref.WeakReference");

		hasWeakRef11_ = hasWeakRef11;
		hasWeakRef12_ = hasWeakRef12;
		// TLS support and the server-ref inhibition are assumed for every non-1.1 JVM, without any
		// probe.
		supportsTLS_ = hasTLS;
		inhibitsServerRefCreationHook_ = inhibitsRMIRefCreationHook;
	}

	public static final boolean inhibitsServerRefCreationHook()
	{
		return inhibitsServerRefCreationHook_;
	}

	public static final boolean hasMethodInvokeBug()
	{
		return hasMethodInvokeBug_;
	}

	public static final boolean hasWeakRef11()
	{
		return hasWeakRef11_;
	}

	public static final boolean hasWeakRef12()
	{
		return hasWeakRef12_;
	}

	public static final boolean supportsTLS()
	{
		return supportsTLS_;
	}

	public static final void main(String[] args)
	{
		Properties p = System.getProperties();
		System.out.println("Properties of this JVM");
		p.list(System.out);
		System.out.println("Calculated settings for this JVM");
		System.out.println("hasMethodInvokeBug=" + JVMCapabilities.hasMethodInvokeBug());
		System.out.println("inhibitsServerRefCreationHook=" + JVMCapabilities.inhibitsServerRefCreationHook());
		System.out.println("hasWeakRef11=" + JVMCapabilities.hasWeakRef11());
		System.out.println("hasWeakRef12=" + JVMCapabilities.hasWeakRef12());
		// Each command-line argument is treated as a class name and tested with hasClass.
		for(int i=0;i<args.length;i++)
		{
			System.out.println("hasClass(" + args[i] + ")=" + JVMCapabilities.hasClass(args[i]));
		}
	}
}
