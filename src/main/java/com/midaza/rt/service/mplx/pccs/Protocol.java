package com.midaza.rt.service.mplx.pccs;

import com.midaza.rt.net.binary.ConnectionManager;
import com.midaza.rt.util.audit.AuditEventBroadcaster;
import com.midaza.rt.util.message.MessageSink;

/**
 * Helper class implementing POETs concurrency control service.
 * 
 * @see Protocol
 */
public class Protocol implements com.midaza.rt.service.mplx.Protocol {

    /** Protocol id of the concurrency control service */
    public static final int PCCS_ID = 11;
    /** Protocol version of the concurrency control service */
    public static final int PCCS_VERSION = 2;

    /**
     * @see com.midaza.rt.service.mplx.Protocol#getID()
     */
    public int getID() {
        return PCCS_ID;
    };

    /**
     * @see com.midaza.rt.service.mplx.Protocol#getVersion()
     */
    public int getVersion() {
        return PCCS_VERSION;
    };

    /**
     * @see com.midaza.rt.service.mplx.Protocol#createHandler(com.midaza.rt.net.binary.ConnectionManager,
     *      com.midaza.rt.util.message.MessageSink,
     *      com.midaza.rt.util.audit.AuditEventBroadcaster)
     */
    public com.midaza.rt.service.mplx.ProtocolHandler createHandler(ConnectionManager connectionMgr,
            MessageSink out, AuditEventBroadcaster eventBroadcaster) {
        return new ProtocolHandler(connectionMgr, out, eventBroadcaster);
    };

    public String toString() {
        return "POET Concurrency Control Service";
    };
};
