/*
 * Stand-in for javax.jdo.JDOUserException of the JDO 1.0.1 API, which no registry here serves: an
 * error in the use of the API that the caller can mend.
 */
package javax.jdo;

public class JDOUserException extends JDOException {

    public JDOUserException(String msg) {
        super(msg);
    }

    public JDOUserException(String msg, Throwable nested) {
        super(msg, nested);
    }

    public JDOUserException(String msg, Object failed) {
        super(msg, failed);
    }
}
