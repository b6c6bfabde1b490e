/*
 * Describes the native runtime library to the loader: it assembles a platform-specific library
 * file name and reports the expected version, JVM support, a description and the wrapping Java
 * class.
 */
package com.midaza.rt.backend.poet;

import com.midaza.rt.db._pt_VersionInfo;
import com.midaza.rt.library.JVM;

public class LibraryInfo implements com.midaza.rt.library.LibraryInfo {

	@Override
    public String getLibraryName(boolean debug, boolean is64bitEnv) {
		String libName = "FO120Jrt";
		String os = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		if (os.startsWith("HP-UX") && arch.startsWith("IA64")) {
			// we're on HP-UX on IA64
			libName += "ia";
		}
		// Example: 32-bit HP-UX on arch IA64N gives FO120Jrtia32, and 64-bit Windows with debug
		// gives FO120Jrt64D; only AIX gets an explicit lib prefix and .so suffix.
		if (is64bitEnv) {
			libName += "64";
		} else if (os.startsWith("HP-UX") && arch.startsWith("IA64N")) {
			// we're on HPIA64/ILP32
			libName += "32";
		}
		if (debug) {
			if (os.startsWith("Windows")) {
				libName += "D";
			} else {
				libName += "_g";
			}
		}
		if (os.startsWith("AIX")) {
			libName = "lib" + libName + ".so";
		}
		return libName;
	}

	@Override
    public int getExpectedVersion() {
		return new _pt_VersionInfo().getRelevantNumber();
	}

	@Override
    public boolean isSupportedJVM() {
		return JVM.runtimeSupported();
	}

	@Override
    public String getDescription() {
		return "FastObjects Java Binding Runtime";
	}

	@Override
    public Class getLibraryClass() {
		return Library.class;
	}

}
