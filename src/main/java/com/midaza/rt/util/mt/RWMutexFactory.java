/*
 * Picks the RWMutex implementation once, when the class loads, and createMutex then returns a new
 * instance of that implementation on each call.
 */
package com.midaza.rt.util.mt;

import com.midaza.rt.library.JVMCapabilities;

/**
 * A factory to produce either fixed-size or scalable locks.
 */
public class RWMutexFactory {
    private static Class mutexClass = null;
    static {
        // ScalableRWMutex is loaded only when JVMCapabilities.supportsTLS() is true; if the lookup
        // fails, mutexClass stays null and FixedSizeRWMutex is used.
        if (JVMCapabilities.supportsTLS()) {
            try {
                mutexClass = Class.forName("com.midaza.rt.util.mt.ScalableRWMutex");
            } catch (Exception ex) {
            }
        }
    }

    private RWMutexFactory() {}

    public static RWMutex createMutex() {
        try {
        if (mutexClass != null) {
            return (RWMutex)mutexClass.newInstance();
        } else {
            return new FixedSizeRWMutex();
        }
        } catch(Exception ex) {
            // An instantiation failure keeps only its message, wrapped in a RuntimeException.
            throw new RuntimeException("createMutex: " + ex.getMessage());
        }
    }
}
