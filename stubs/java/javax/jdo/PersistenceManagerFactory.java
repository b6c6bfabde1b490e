/*
 * Stand-in for javax.jdo.PersistenceManagerFactory of the JDO 1.0.1 API, which no registry here
 * serves. It holds the members that the project calls; the project's own factory implements it.
 */
package javax.jdo;

import java.io.Serializable;

public interface PersistenceManagerFactory extends Serializable {

    void close();

    PersistenceManager getPersistenceManager();

    PersistenceManager getPersistenceManager(String userid, String password);

    String getConnectionUserName();

    void setConnectionURL(String url);

    String getConnectionURL();

    boolean getOptimistic();

    boolean getRetainValues();

    boolean getRestoreValues();

    boolean getNontransactionalWrite();

    boolean getIgnoreCache();
}
