package com.midaza.rt.util.misc;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

/**
 * <p>
 * This class provides static methods used by exceptions.
 * </p>
 */
public class ExceptionUtilities
{
    private ExceptionUtilities()
    {
    }

    /**
     * Extract an error number from an error message. Assumes the error number
     * is in the string "(xxx)" where xxx is
     * an integer. If it is not found, -1 is returned.
     *
     * @param message The error message.
     * @return The error number.
     */
    public static int getErrorNumber(String message)
    {
        int errorNumber = -1;
        // The last '(' and last ')' are used, so "Failed (12) (34)" yields 34, and a ')' before
        // the last '(' yields -1. A null message throws NullPointerException.
        int lparen = message.lastIndexOf('(');
        int rparen = message.lastIndexOf(')');
        if (lparen != -1 && rparen != -1 && lparen < rparen)
        {
            try
            {
                // Text such as "()", "( 12)" or a value outside int range throws
                // NumberFormatException, which leaves -1. A sign is accepted, so "(-5)" yields -5.
                Integer i = new Integer(message.substring(lparen + 1, rparen));
                errorNumber = i.intValue();
            }
            catch (NumberFormatException nfe)
            {

            }
        }
        return errorNumber;
    }

    /**
     * Extract an extended error description from another error.
     *
     * @param message The base error message.
     * @param nestedError The nested error, may be null.
     * @param printStackTrace print the stack trace of this throwable to a buffer and append it to the message
     * @return The extended error description.
     */
    public static String getExtendedMessage(String message, 
                                            Throwable nestedError, boolean printStackTrace)
    {
        if (nestedError == null)
        {
            return message;
        }
        else
        {
            // The nested description starts on its own line, indented by a tab.
            return message + "; nested exception is: " + 
                System.getProperty("line.separator") + "\t" + 
                toString(nestedError, printStackTrace);
        }
    }

    private static String toString(Throwable t, boolean printStackTrace)
    {
        if (printStackTrace)
        {
            try
            {
                // Only print the stack trace when CharArrayWriter is available
                Class.forName("java.io.CharArrayWriter");
                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter pw = new PrintWriter(cw);
                t.printStackTrace(pw);
                // Marks where the nested stack trace ends within the combined message.
                pw.println("\t____");
                cw.flush();
                return cw.toString();
            }
            catch (ClassNotFoundException e)
            {
                // Do nothing, fall through.
            }
        }
        return t.toString();
    }
}
