/*
 * Stand-in for javax.jdo.JDODataStoreException of the JDO 1.0.1 API, which no registry here serves:
 * an error of the datastore.
 */
package javax.jdo;

public class JDODataStoreException extends JDOException {

    public JDODataStoreException(String msg) {
        super(msg);
    }

    public JDODataStoreException(String msg, Throwable nested) {
        super(msg, nested);
    }

    public JDODataStoreException(String msg, Throwable[] nested) {
        super(msg, nested);
    }
}
