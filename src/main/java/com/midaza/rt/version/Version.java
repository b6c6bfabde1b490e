/*
 * Finds a package's version by loading the class _pt_VersionInfo from it, or from a fallback
 * package, and instantiating it as a VersionInfo. Every failure reaches the caller as a
 * VersionException, and main prints the dotted number or exits with status 1.
 */
package com.midaza.rt.version;

import com.midaza.rt.classhelper.ClassHelperAdapter;

/**
 * Loads the version information class of a package.
 */

public final class Version {

    private static String versionClassName = "_pt_VersionInfo";

    private Version() {
    }

    public static VersionInfo getVersionInfo() throws VersionException {
        return getVersionInfoOfPackage("com.midaza.rt.db", "");
    }

    public static VersionInfo getVersionInfoOfPackage(String packageName, String altPackageName) throws VersionException {
        try {
            Class clazz = null;

            try {
                clazz = ClassHelperAdapter.ClassForName(packageName + "." + versionClassName);
            } catch (Throwable t) {
            }
            // Reached when the first lookup threw or returned null. A throw here is reported as
            // not found, and the outer catch then wraps that again as broken information.
            if (clazz == null) {
                try {
                    clazz = ClassHelperAdapter.ClassForName(altPackageName + "." + versionClassName);
                } catch (Throwable t) {
                    throw new VersionException("Found no version information about the packages \"" + packageName +
                        "\" and \"" + altPackageName + "\"");
                }
            }
            // Needs an accessible no-argument constructor; a failure here, or a class that is not
            // a VersionInfo, is wrapped by the outer catch.
            return (VersionInfo) clazz.newInstance();
        } catch (Throwable t) {
            throw new VersionException("broken version information for package \"" + packageName + "\"", t);
        }
    }

    /**
     * Prints major.minor.interface.build of the default package, or of the packages named as
     * arguments; any failure goes to stderr with
     * exit status 1.
     */
    public static void main(String args[]) {
        try {
            String opt1 = "com.midaza.odmg";
            String opt2 = null;

            if (args.length == 1) {
                opt1 = args[0];
            } else if (args.length > 1) {
                opt1 = args[0];
                opt2 = args[1];
            }

            if (opt2 == null) {
                opt2 = opt1;
            }

            // With no arguments the defaults above go unused, since getVersionInfo picks its own
            // package; a single argument is used for both lookups.
            VersionInfo vi = args.length == 0 ? getVersionInfo() : getVersionInfoOfPackage(opt1, opt2);

            System.out.println(vi.getVersionNumberAsString());
        } catch (Throwable t) {
            System.err.println(t);
            System.exit(1);
        }
    }
}
