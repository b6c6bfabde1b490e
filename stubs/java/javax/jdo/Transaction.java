/*
 * Stand-in for javax.jdo.Transaction of the JDO 1.0.1 API, which no registry here serves. It holds
 * the members that the project calls and that the project's own transaction implements, which
 * are its users' calls.
 */
package javax.jdo;

import javax.transaction.Synchronization;

public interface Transaction {

    void begin();

    void commit();

    void rollback();

    boolean isActive();

    void setNontransactionalRead(boolean nontransactionalRead);

    boolean getNontransactionalRead();

    void setNontransactionalWrite(boolean nontransactionalWrite);

    boolean getNontransactionalWrite();

    void setRetainValues(boolean retainValues);

    boolean getRetainValues();

    void setRestoreValues(boolean restoreValues);

    boolean getRestoreValues();

    void setOptimistic(boolean optimistic);

    boolean getOptimistic();

    void setSynchronization(Synchronization sync);

    Synchronization getSynchronization();

    PersistenceManager getPersistenceManager();
}
