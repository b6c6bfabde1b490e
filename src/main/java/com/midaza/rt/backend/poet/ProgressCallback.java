/*
 * Subclasses implement one dispatch method taking two ids, two names and a percentage, and
 * returning an int.
 */
package com.midaza.rt.backend.poet;

public abstract class ProgressCallback {
    public abstract int dispatch(
            final int firstId,
            final int dispId, final String typename,
            final String displayname, final int percentDone);
}
