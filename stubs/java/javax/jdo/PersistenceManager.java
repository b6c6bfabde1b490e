/*
 * Stand-in for javax.jdo.PersistenceManager of the JDO 1.0.1 API, which no registry here serves.
 * It holds the members that the project calls and that the project's own classes implement,
 * which are its users' calls.
 */
package javax.jdo;

import java.util.Collection;

/**
 * Only method signatures are declared here, so whatever a caller gets from these calls comes from
 * the class that implements them.
 */
public interface PersistenceManager {

    boolean isClosed();

    void close();

    Transaction currentTransaction();

    void evict(Object pc);

    void evictAll(Object[] pcs);

    void evictAll(Collection pcs);

    void evictAll();

    void refresh(Object pc);

    void refreshAll(Object[] pcs);

    void refreshAll(Collection pcs);

    void refreshAll();

    Query newQuery();

    Query newQuery(Object compiled);

    Query newQuery(String language, Object query);

    Query newQuery(Class cls);

    Query newQuery(Extent cln);

    Query newQuery(Class cls, Collection cln);

    Query newQuery(Class cls, String filter);

    Query newQuery(Class cls, Collection cln, String filter);

    Query newQuery(Extent cln, String filter);

    Extent getExtent(Class persistenceCapableClass, boolean subclasses);

    Object getObjectById(Object oid, boolean validate);

    Object getObjectId(Object pc);

    Object getTransactionalObjectId(Object pc);

    Object newObjectIdInstance(Class pcClass, String str);

    void makePersistent(Object pc);

    void makePersistentAll(Object[] pcs);

    void makePersistentAll(Collection pcs);

    void deletePersistent(Object pc);

    void deletePersistentAll(Object[] pcs);

    void deletePersistentAll(Collection pcs);

    void makeTransient(Object pc);

    void makeTransientAll(Object[] pcs);

    void makeTransientAll(Collection pcs);

    void makeTransactional(Object pc);

    void makeTransactionalAll(Object[] pcs);

    void makeTransactionalAll(Collection pcs);

    void makeNontransactional(Object pc);

    void makeNontransactionalAll(Object[] pcs);

    void makeNontransactionalAll(Collection pcs);

    void retrieve(Object pc);

    void retrieveAll(Collection pcs);

    void retrieveAll(Object[] pcs);

    void setUserObject(Object o);

    Object getUserObject();

    PersistenceManagerFactory getPersistenceManagerFactory();

    Class getObjectIdClass(Class cls);

    void setMultithreaded(boolean flag);

    boolean getMultithreaded();

    void setIgnoreCache(boolean flag);

    boolean getIgnoreCache();
}
