/*
 * Stand-in for javax.jdo.Extent of the JDO 1.0.1 API, which no registry here serves, generic in its
 * element type as the callers use it. It holds the members that the project's own extents
 * implement, which are its users' calls.
 */
package javax.jdo;

import java.util.Iterator;

public interface Extent<E> {

    Iterator<E> iterator();

    boolean hasSubclasses();

    Class getCandidateClass();

    PersistenceManager getPersistenceManager();

    void closeAll();

    void close(Iterator it);
}
