/*
 * Stand-in for javax.jdo.Query of the JDO 1.0.1 API, which no registry here serves. It holds the
 * members that the project calls and that the project's own queries implement, which are its
 * users' calls.
 */
package javax.jdo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface Query extends Serializable {

    void setClass(Class cls);

    void setCandidates(Extent pcs);

    void setCandidates(Collection pcs);

    void setFilter(String filter);

    void declareImports(String imports);

    void declareParameters(String parameters);

    void declareVariables(String variables);

    void setOrdering(String ordering);

    void setIgnoreCache(boolean ignoreCache);

    boolean getIgnoreCache();

    void compile();

    Object execute();

    Object execute(Object p1);

    Object execute(Object p1, Object p2);

    Object execute(Object p1, Object p2, Object p3);

    Object executeWithMap(Map parameters);

    Object executeWithArray(Object[] parameters);

    PersistenceManager getPersistenceManager();

    void close(Object queryResult);

    void closeAll();
}
