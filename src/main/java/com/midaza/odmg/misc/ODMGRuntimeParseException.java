package com.midaza.odmg.misc;

import com.midaza.odmg.POETRuntimeException;

/**
 * Thrown when a query, a filter or a metadata file cannot be parsed.
 */
public class ODMGRuntimeParseException extends POETRuntimeException {

    private String location;

    private int lineNo;

    /**
     * Message as the JDO binding's parse exception gives it: location "f", line 3 and message "m"
     * give "In 'f, line 3: m"; a negative line leaves the line out.
     */
    public ODMGRuntimeParseException(String msg, String location, int lineNo) {
        super("In '" + location + (lineNo < 0 ? "" : ", line " + lineNo) + ": " + msg);
        this.location = location;
        this.lineNo = lineNo;
    }

    public String getLocation() {
        return location;
    }

    public int getLineNumber() {
        return lineNo;
    }
}
