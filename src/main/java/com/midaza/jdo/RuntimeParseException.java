package com.midaza.jdo;

import javax.jdo.JDOFatalUserException;

/**
 * Parser exception. This exception class is thrown whenever any errors occure
 * during query parsing or filter parsing.
 *
 * @keep-all
 */
public class RuntimeParseException
    extends JDOFatalUserException
{
    private String location;

    private int lineNo;

    /**
     * A negative line number leaves out the line part, so -1 marks "no line".
     */
    private static String getNumberString(int lineNo) {
        return (lineNo < 0) ? "" : (", line " + lineNo);
    }

    public RuntimeParseException(String msg, String location, int lineNo)
    {
        // Location "f", line 3 and message "m" give "In 'f, line 3: m". With line -1 the result is
        // "In 'f: m".
        super("In \'" + location + getNumberString(lineNo) + ": " + msg);
        this.location = location;
        this.lineNo = lineNo;
    }

    /**
     * Get the location of the text to be parsed.
     * @return The text to be parsed.
     */
    public String getLocation()
    {
        return location;
    }

    /**
     * Get the line number of the location being parsed.
     * @return The line number or -1 if no meaningfull number
     * can be associated.
     */
    public int getLineNumber()
    {
        return lineNo;
    }
}
