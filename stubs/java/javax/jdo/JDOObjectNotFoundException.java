/*
 * Stand-in for javax.jdo.JDOObjectNotFoundException of the JDO 1.0.1 API, which no registry here
 * serves: an object that the datastore does not hold.
 */
package javax.jdo;

public class JDOObjectNotFoundException extends JDODataStoreException {

    public JDOObjectNotFoundException(String msg) {
        super(msg);
    }

    public JDOObjectNotFoundException(String msg, Throwable[] nested) {
        super(msg, nested);
    }
}
