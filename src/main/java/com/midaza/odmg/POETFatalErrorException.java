package com.midaza.odmg;

import java.util.Properties;

/**
 * A fatal error of the engine; the location tells where the engine met it.
 */
public class POETFatalErrorException extends POETRuntimeException {

    private Properties location;

    public POETFatalErrorException(String msg, Throwable cause, Properties location) {
        super(msg, cause);
        this.location = location;
    }

    public Properties getLocation() {
        return location;
    }
}
