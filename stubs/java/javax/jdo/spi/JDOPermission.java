/*
 * Stand-in for javax.jdo.spi.JDOPermission of the JDO 1.0.1 API, which no registry here serves: the
 * permissions checked under a security manager.
 */
package javax.jdo.spi;

import java.security.BasicPermission;

public final class JDOPermission extends BasicPermission {

    public static final JDOPermission GET_METADATA = new JDOPermission("getMetadata");

    public static final JDOPermission SET_STATE_MANAGER = new JDOPermission("setStateManager");

    public static final JDOPermission CLOSE_PERSISTENCE_MANAGER_FACTORY = new JDOPermission("closePersistenceManagerFactory");

    public JDOPermission(String name) {
        super(name);
    }
}
