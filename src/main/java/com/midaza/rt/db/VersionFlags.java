/*
 * Groups boolean debug switches for separate areas, all currently set to false.
 */
package com.midaza.rt.db;

public class VersionFlags {
    /**
     * As compile-time constants, code branching on these can be dropped when compiled.
     */
    public static final boolean DEBUG_BASE = false;
    public static final boolean DEBUG_OQL = false;
    public static final boolean DEBUG_STA = false;
    public static final boolean DEBUG_CACHE = false;
    public static final boolean DEBUG_META = false;
    public static final boolean DEBUG_SCHEDULER = false;
}
