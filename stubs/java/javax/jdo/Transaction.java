/*
 * Stand-in for javax.jdo.Transaction of the JDO 1.0.1 API, which no registry here serves. It holds
 * the members that the project calls; the project's own transaction implements it.
 */
package javax.jdo;

public interface Transaction {

    void begin();

    void commit();

    void rollback();

    boolean isActive();

    void setOptimistic(boolean optimistic);

    PersistenceManager getPersistenceManager();
}
