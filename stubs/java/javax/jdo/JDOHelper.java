/*
 * Stand-in for javax.jdo.JDOHelper of the JDO 1.0.1 API, which no registry here serves: the static
 * queries the project calls, answered by the instance itself when it is persistence-capable.
 */
package javax.jdo;

import javax.jdo.spi.PersistenceCapable;

public class JDOHelper {

    public static PersistenceManager getPersistenceManager(Object pc) {
        return pc instanceof PersistenceCapable ? ((PersistenceCapable) pc).jdoGetPersistenceManager() : null;
    }

    public static Object getObjectId(Object pc) {
        return pc instanceof PersistenceCapable ? ((PersistenceCapable) pc).jdoGetObjectId() : null;
    }

    public static boolean isPersistent(Object pc) {
        return pc instanceof PersistenceCapable && ((PersistenceCapable) pc).jdoIsPersistent();
    }

    public static boolean isDeleted(Object pc) {
        return pc instanceof PersistenceCapable && ((PersistenceCapable) pc).jdoIsDeleted();
    }
}
