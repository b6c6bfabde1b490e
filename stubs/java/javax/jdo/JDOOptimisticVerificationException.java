/*
 * Stand-in for javax.jdo.JDOOptimisticVerificationException of the JDO 1.0.1 API, which no registry
 * here serves: an optimistic transaction that failed its verification.
 */
package javax.jdo;

public class JDOOptimisticVerificationException extends JDOFatalDataStoreException {

    public JDOOptimisticVerificationException(String msg, Throwable[] nested) {
        super(msg, nested);
    }

    public JDOOptimisticVerificationException(String msg, Object failed) {
        super(msg, failed);
    }
}
