/*
 * Stand-in for javax.jdo.JDOFatalDataStoreException of the JDO 1.0.1 API, which no registry here
 * serves: a fatal error of the datastore.
 */
package javax.jdo;

public class JDOFatalDataStoreException extends JDOException {

    public JDOFatalDataStoreException(String msg) {
        super(msg);
    }

    public JDOFatalDataStoreException(String msg, Throwable nested) {
        super(msg, nested);
    }

    public JDOFatalDataStoreException(String msg, Throwable[] nested) {
        super(msg, nested);
    }

    public JDOFatalDataStoreException(String msg, Object failed) {
        super(msg, failed);
    }
}
