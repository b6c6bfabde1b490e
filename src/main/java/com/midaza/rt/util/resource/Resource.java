/*
 * Lets a pool release objects; Pool.clear calls free on each queued one.
 */
package com.midaza.rt.util.resource;

public interface Resource {
    void free();
    void freeNative();
}
