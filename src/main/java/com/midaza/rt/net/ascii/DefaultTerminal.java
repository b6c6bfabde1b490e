/*
 * Splits each request line into a first word and the rest, then answers it: "BYE" closes the
 * terminal, a word registered through register goes to its ASCIICommand, and any other word gets
 * an error reply. Runtime failures inside a handler come back as "ERROR ..." reply strings instead
 * of exceptions. send adds optional tracing around _send through log and trace, which do nothing
 * here unless a subclass overrides them.
 */
package com.midaza.rt.net.ascii;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * An implementation of the Terminal interface that dispatches each
 * request to the ASCIICommand registered for its first word.
 */

public class DefaultTerminal implements Terminal {

    public static final String KEY_ERROR = "ERROR";
    public static final String KEY_BYE   = "BYE";

    /**
     * Keys are whole first words matched case-sensitively; registering the same word twice keeps
     * only the later handler.
     */
    private final Map          commands  = new HashMap();

    private boolean            _isOpen   = true;


    protected DefaultTerminal() {
    }

    protected void log(String msg) {        
    }


    /**
     * For example, error("unknown command") yields "ERROR unknown command".
     */
    protected String error(String s) {
        return KEY_ERROR + " " + s;
    }


    /**
     * register an ASCIICommand handler
     */
    protected void register(String question, ASCIICommand command) {
        commands.put(question, command);
    }

    /**
     * check whether tracing should be performed.
     */
    protected boolean trace() {
        return false;
    }

    // interface Terminal -------------------------------------------------

    public boolean isOpen() {
        return _isOpen;
    }


    public boolean keepAlive() {
        return true;
    }


    public void close() {
        _isOpen = false;
        log("terminated");
    }


    public String send(String msg) 
	throws IOException {
	String s = _send(msg);
	if (trace())
	    log(msg + " -> " + s);
	return s;
    }


    private String _send(String msg) 
        throws IOException    {
        try {
            // Splits at the first space: "ADD 1 2" gives msg "ADD" and arg "1 2"; "STATUS" with no
            // space keeps arg "".
            int i = msg.indexOf(' ');
            String arg = "";
            if (i >= 0) {
                arg = msg.substring(i).trim();
                msg = msg.substring(0, i);
            }

            // The check runs after splitting, so "BYE now" also closes; the null reply tells the
            // caller there is no answer to send.
            if (msg.equals(KEY_BYE)) {
                close();
                return null;
            }
    
            ASCIICommand command = (ASCIICommand) commands.get(msg);
            if (command == null) {
                return error("unknown command");
            }

            return command.handle(arg);
        }
        catch (StringIndexOutOfBoundsException ex) {
            return error("missing arguments");
        }
        catch (NumberFormatException ex) {
            return error("illegal arguments (number expected)");
        }
        catch (NoSuchElementException ex)  {
            return error("illegal arguments");
        }
        catch (RuntimeException ex) {
            // If the exception has no message, string concatenation produces "ERROR null".
            return error(ex.getMessage());
        }
    }
}
