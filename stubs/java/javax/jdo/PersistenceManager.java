/*
 * Stand-in for javax.jdo.PersistenceManager of the JDO 1.0.1 API, which no registry here serves.
 * It holds the members that the project calls; the project's own classes implement it.
 */
package javax.jdo;

public interface PersistenceManager {

    boolean isClosed();

    void close();

    Transaction currentTransaction();

    Query newQuery(String language, Object query);

    Query newQuery(Class cls, String filter);

    Extent getExtent(Class persistenceCapableClass, boolean subclasses);

    Object getObjectById(Object oid, boolean validate);

    Object getObjectId(Object pc);

    void makePersistent(Object pc);

    void deletePersistent(Object pc);

    void makeTransient(Object pc);

    void makeTransactional(Object pc);

    void retrieve(Object pc);

    PersistenceManagerFactory getPersistenceManagerFactory();
}
