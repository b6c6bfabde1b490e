/*
 * Stand-in for javax.jdo.JDOException of the JDO 1.0.1 API, which no registry here serves: the root
 * of the JDO exceptions, carrying the nested exceptions and the failed object that callers read.
 */
package javax.jdo;

public class JDOException extends RuntimeException {

    private final Throwable[] nested;

    private final Object failed;

    public JDOException(String msg) {
        this(msg, (Throwable[]) null, null);
    }

    public JDOException(String msg, Throwable nested) {
        this(msg, nested == null ? null : new Throwable[] {nested}, null);
    }

    public JDOException(String msg, Throwable[] nested) {
        this(msg, nested, null);
    }

    public JDOException(String msg, Object failed) {
        this(msg, (Throwable[]) null, failed);
    }

    public JDOException(String msg, Throwable nested, Object failed) {
        this(msg, nested == null ? null : new Throwable[] {nested}, failed);
    }

    public JDOException(String msg, Throwable[] nested, Object failed) {
        super(msg, nested == null || nested.length == 0 ? null : nested[0]);
        this.nested = nested;
        this.failed = failed;
    }

    public Object getFailedObject() {
        return failed;
    }

    public Throwable[] getNestedExceptions() {
        return nested;
    }
}
