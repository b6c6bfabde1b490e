/*
 * Stand-in for javax.jdo.PersistenceManagerFactory of the JDO 1.0.1 API, which no registry here
 * serves. It holds the members that the project calls and that the project's own factory
 * implements, which are its users' calls.
 */
package javax.jdo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Properties;

/**
 * Only signatures are declared here, so every setting and every manager a caller gets comes from
 * the implementing factory.
 */
public interface PersistenceManagerFactory extends Serializable {

    void close();

    PersistenceManager getPersistenceManager();

    PersistenceManager getPersistenceManager(String userid, String password);

    void setConnectionUserName(String userName);

    String getConnectionUserName();

    void setConnectionPassword(String password);

    void setConnectionURL(String url);

    String getConnectionURL();

    void setConnectionDriverName(String driverName);

    String getConnectionDriverName();

    void setConnectionFactoryName(String connectionFactoryName);

    String getConnectionFactoryName();

    void setConnectionFactory(Object connectionFactory);

    Object getConnectionFactory();

    void setConnectionFactory2Name(String connectionFactoryName);

    String getConnectionFactory2Name();

    void setConnectionFactory2(Object connectionFactory);

    Object getConnectionFactory2();

    void setMultithreaded(boolean flag);

    boolean getMultithreaded();

    void setOptimistic(boolean flag);

    boolean getOptimistic();

    void setRetainValues(boolean flag);

    boolean getRetainValues();

    void setRestoreValues(boolean restoreValues);

    boolean getRestoreValues();

    void setNontransactionalRead(boolean flag);

    boolean getNontransactionalRead();

    void setNontransactionalWrite(boolean flag);

    boolean getNontransactionalWrite();

    void setIgnoreCache(boolean flag);

    boolean getIgnoreCache();

    Properties getProperties();

    Collection supportedOptions();
}
