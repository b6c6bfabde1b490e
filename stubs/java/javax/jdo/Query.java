/*
 * Stand-in for javax.jdo.Query of the JDO 1.0.1 API, which no registry here serves. It holds the
 * members that the project calls; the project's own queries implement it.
 */
package javax.jdo;

import java.io.Serializable;
import java.util.Collection;

public interface Query extends Serializable {

    void setClass(Class cls);

    void setCandidates(Extent pcs);

    void setCandidates(Collection pcs);

    void setFilter(String filter);

    void declareParameters(String parameters);

    void setOrdering(String ordering);

    void setIgnoreCache(boolean ignoreCache);

    Object execute();

    Object execute(Object p1);
}
