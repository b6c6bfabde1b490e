/*
 * Stand-in for javax.jdo.JDOFatalInternalException of the JDO 1.0.1 API, which no registry here
 * serves: a fatal error inside the implementation.
 */
package javax.jdo;

public class JDOFatalInternalException extends JDOException {

    public JDOFatalInternalException(String msg) {
        super(msg);
    }

    public JDOFatalInternalException(String msg, Throwable nested) {
        super(msg, nested);
    }
}
