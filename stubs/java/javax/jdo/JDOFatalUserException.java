/*
 * Stand-in for javax.jdo.JDOFatalUserException of the JDO 1.0.1 API, which no registry here serves:
 * a fatal error in the use of the API.
 */
package javax.jdo;

public class JDOFatalUserException extends JDOException {

    public JDOFatalUserException(String msg) {
        super(msg);
    }

    public JDOFatalUserException(String msg, Throwable nested) {
        super(msg, nested);
    }

    public JDOFatalUserException(String msg, Object failed) {
        super(msg, failed);
    }

    public JDOFatalUserException(String msg, Throwable nested, Object failed) {
        super(msg, nested, failed);
    }
}
