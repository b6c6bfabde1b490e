/*
 * Reports constant version data for the runtime library: major, minor, interface and build
 * numbers, a description, and a release tag.
 */
package com.midaza.rt.db;

import com.midaza.rt.version.VersionInfo;

public class _pt_VersionInfo extends VersionInfo {
    public short getMajorNumber() {
        return 12;
    }
    
    public short getMinorNumber() {
        return 0;
    }

    public short getInterfaceNumber() { 
        return 2;
    }

    public short getBuildNumber() {
        return 209;
    }
    
    public String getDescription() {
        return "runtime library";
    }
    
    public String getTag() {
        return "Release";
    }
}
