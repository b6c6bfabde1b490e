/*
 * Subclasses implement one void dispatch method taking a session, watch id, short mode, object id
 * and flag.
 */
package com.midaza.rt.backend.poet;

public abstract class WatchCallback {
    public abstract void dispatch(
            final int session, final int watchId, final short watchMode, final int objId, final int flag);
}
