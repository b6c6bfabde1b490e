/*
 * Checked exception for JDOQL parse failures that can carry one nested throwable, which toString
 * appends after the usual description.
 */
package com.midaza.rt.jdoql.parser;

/**
 * The <code>JDOQLParserException</code> class is thrown for JDOQL parsing
 * errors and may wrap a nested throwable.
 */
public class JDOQLParserException extends Exception {

    /**
     * Set only by the two constructors that take a Throwable; otherwise null, and toString then
     * adds nothing.
     */
    protected Throwable nested;

    public JDOQLParserException() {
    }

    public JDOQLParserException(String message) {
        super(message);
    }

    public JDOQLParserException(Throwable nested) {
        super("");
        this.nested = nested;
    }

    public JDOQLParserException(Throwable nested, String message) {
        super(message);
        this.nested = nested;
    }

    public String toString() {
        int nestedCount = nested == null ? 0 : 1;
        // The capacity is only a starting size: 10 chars, or 110 when a nested throwable will be
        // appended.
        StringBuffer buffer = new StringBuffer(10 + 100 * nestedCount);
        buffer.append(super.toString());
        if (0 < nestedCount) {
            buffer.append("\nNestedThrowables:\n");
            buffer.append(nested == null ? "null" : nested.toString());
            buffer.append("\n");
        }
        return buffer.toString();
    }
}
