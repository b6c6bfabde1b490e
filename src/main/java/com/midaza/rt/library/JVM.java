package com.midaza.rt.library;

/**
 * Assists Poet in creating Java Server Objects (RMI).
 */

public class JVM
{

	private static boolean inhibitsServerRefFlag = false;

	private static boolean hasRMIServiceSupportFlag = true;

	private static boolean runtime = true;

	static
	{
		// Any exception here leaves the field defaults: no server-ref inhibition, RMI support on,
		// runtime on.
		try
		{
			int jvmversion = 12;                                                    // default value
			String ver = System.getProperty("java.version");
			// A missing version counts as 1.1.4, which maps to 11.
			if (ver == null) ver = "1.1.4";
			// Maps prefixes to two-digit codes, e.g. "1.3.1" gives 13; unmatched strings such as
			// "1.7", and major versions of 10 or more such as "11.0.2", "11" or "10-ea", count as 12.
			if (ver.indexOf('.') > 1 || ver.matches("\\d\\d([+-].*)?")) jvmversion = 12;
			else if (ver.startsWith("10") || ver.startsWith("1.0")) jvmversion = 10;
			else if (ver.startsWith("11") || ver.startsWith("1.1")) jvmversion = 11;
			else if (ver.startsWith("12") || ver.startsWith("1.2")) jvmversion = 12;
			else if (ver.startsWith("13") || ver.startsWith("1.3")) jvmversion = 13;
			else if (ver.startsWith("14") || ver.startsWith("1.4")) jvmversion = 14;
			else if (ver.startsWith("15") || ver.startsWith("1.5")) jvmversion = 15;
			else if (ver.startsWith("16") || ver.startsWith("1.6")) jvmversion = 16;
			// base JVM2
			if (jvmversion >= 12) inhibitsServerRefFlag = true;
			// we need to code a table here
			String osname = System.getProperty("os.name");
			String jvmname = System.getProperty("java.vendor");
			// A missing vendor counts as Microsoft; a Transvirtual vendor turns off runtime and
			// schema support.
			if (jvmname == null) jvmname = "Microsoft Corp.";
			if (jvmname.startsWith("Transvirtual")) runtime = false;
			else if (jvmname.startsWith("Microsoft")) hasRMIServiceSupportFlag = true; // for now assume the best
		}
		catch (Exception e)
		{
			//catch exception - this would be an indication of a broken JVM.
		}
	}

	public static String getPostFix()
	{
		return "JNI";
	}

	public static boolean runtimeSupported()
	{
		return runtime;
	}

	public static boolean schemaSupported()
	{
		return runtime;
	}										// could change

	public static boolean inhibitsServerRefCreationHook()
	{
		return inhibitsServerRefFlag;
	}

	public static boolean hasRMIServiceSupport()
	{
		return hasRMIServiceSupportFlag;
	}
// this needs to go into a super java utility class

	public static String sysInfo()
	{
		// Same null defaults as the static block, so the report matches what was detected.
		String ver = System.getProperty("java.version");
		if (ver == null) ver = "1.1.4";
		String jvmname = System.getProperty("java.vendor");
		if (jvmname == null) jvmname = "Microsoft Corp.";
		return "\tJava-Vendor     : " + jvmname + "\t" +
		"Java-Version    : " + ver + "\t" +
		"Operating-System: " + System.getProperty("os.name");
	}
}
