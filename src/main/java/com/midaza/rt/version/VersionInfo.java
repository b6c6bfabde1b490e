/*
 * Describes one version as major, minor, interface and build numbers plus a description and tag,
 * with derived forms for comparison and display.
 */
package com.midaza.rt.version;

public abstract class VersionInfo {

    public abstract short getMajorNumber();

    public abstract short getMinorNumber();

    public abstract short getInterfaceNumber();

    public abstract short getBuildNumber();

    /**
     * Packs the numbers and leaves out build, so 2.3.5 gives 20305. Values stay distinct only
     * while minor and interface are below 100.
     */
    public int getRelevantNumber() {
        return getMajorNumber() * 10000 +
            getMinorNumber() * 100 + getInterfaceNumber();
    }

    public String getVersionNumberAsString() {
        return new StringBuffer().append(getMajorNumber()).append(".").
            append(getMinorNumber()).append(".").append(getInterfaceNumber()).
            append(".").append(getBuildNumber()).toString();
    }

    /**
     * Strips the simple name, so com.midaza.rt.db._pt_VersionInfo gives com.midaza.rt.db; a class
     * without a package would throw.
     */
    public String getPackageName() {
        String className = getClass().getName();
        return className.substring(0, className.lastIndexOf('.'));
    }

    public abstract String getDescription();

    public abstract String getTag();

    public String toString() {
        return getDescription() + " (" + getVersionNumberAsString() + ")";
    }

}
