package com.midaza.rt.util.context;

/**
 * Checked exception declared by every Context operation, including parsing and factory lookup.
 */
public class ContextException extends Exception {
    /**
     * Construct a <code>ContextException</code> with the specified detail message.
     * A detail message is a String that describes this particular exception.
     * @param message the String that contains a detailed message
     */
    public ContextException(String message) {
        super(message);
    }
}
