/*
 * Stand-in for javax.jdo.JDOUnsupportedOptionException of the JDO 1.0.1 API, which no registry here
 * serves: an optional feature that the implementation does not support.
 */
package javax.jdo;

public class JDOUnsupportedOptionException extends JDOUserException {

    public JDOUnsupportedOptionException(String msg) {
        super(msg);
    }
}
