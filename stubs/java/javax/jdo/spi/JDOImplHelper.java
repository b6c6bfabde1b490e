/*
 * Stand-in for javax.jdo.spi.JDOImplHelper of the JDO 1.0.1 API, which no registry here serves. It
 * keeps the registry that enhanced classes fill from their static initializers (field names, types
 * and flags, the persistence-capable superclass and a prototype instance), makes new instances from
 * the prototypes, and keeps the state manager classes that may be installed without a permission.
 */
package javax.jdo.spi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOFatalUserException;

public class JDOImplHelper {

    private static final JDOImplHelper instance = new JDOImplHelper();

    private static final Map registeredClasses = new HashMap();

    private static final Set authorizedStateManagerClasses = new HashSet();

    private JDOImplHelper() {
    }

    public static JDOImplHelper getInstance() throws SecurityException {
        SecurityManager sec = System.getSecurityManager();
        if (sec != null) sec.checkPermission(JDOPermission.GET_METADATA);
        return instance;
    }

    public static void registerClass(Class pcClass, String[] fieldNames, Class[] fieldTypes,
            byte[] fieldFlags, Class persistenceCapableSuperclass, PersistenceCapable pc) {
        if (pcClass == null) throw new NullPointerException("pcClass");
        Meta meta = new Meta(fieldNames, fieldTypes, fieldFlags, persistenceCapableSuperclass, pc);
        synchronized (registeredClasses) {
            registeredClasses.put(pcClass, meta);
        }
    }

    public static void registerAuthorizedStateManagerClass(Class smClass) throws SecurityException {
        if (smClass == null) throw new NullPointerException("smClass");
        SecurityManager sec = System.getSecurityManager();
        if (sec != null) sec.checkPermission(JDOPermission.SET_STATE_MANAGER);
        synchronized (authorizedStateManagerClasses) {
            authorizedStateManagerClasses.add(smClass);
        }
    }

    /**
     * A state manager of a registered class passes; any other one needs the permission to set
     * state managers when a security manager is installed.
     */
    public static void checkAuthorizedStateManager(StateManager sm) throws SecurityException {
        synchronized (authorizedStateManagerClasses) {
            if (sm != null && authorizedStateManagerClasses.contains(sm.getClass())) return;
        }
        SecurityManager sec = System.getSecurityManager();
        if (sec != null) sec.checkPermission(JDOPermission.SET_STATE_MANAGER);
    }

    public PersistenceCapable newInstance(Class pcClass, StateManager sm) {
        PersistenceCapable pc = meta(pcClass).pc;
        if (pc == null) {
            throw new JDOFatalUserException("Cannot create an instance of " + pcClass.getName()
                    + ": no instance was registered for it", (Object) pcClass);
        }
        return pc.jdoNewInstance(sm);
    }

    public String[] getFieldNames(Class pcClass) {
        return meta(pcClass).fieldNames;
    }

    public Class[] getFieldTypes(Class pcClass) {
        return meta(pcClass).fieldTypes;
    }

    public byte[] getFieldFlags(Class pcClass) {
        return meta(pcClass).fieldFlags;
    }

    public Class getPersistenceCapableSuperclass(Class pcClass) {
        return meta(pcClass).superclass;
    }

    public Collection getRegisteredClasses() {
        synchronized (registeredClasses) {
            return new ArrayList(registeredClasses.keySet());
        }
    }

    /**
     * A class registers itself when it is initialized, so an uninitialized class is initialized
     * before it is looked up again.
     */
    private static Meta meta(Class pcClass) {
        Meta meta;
        synchronized (registeredClasses) {
            meta = (Meta) registeredClasses.get(pcClass);
        }
        if (meta == null) {
            try {
                Class.forName(pcClass.getName(), true, pcClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                // the class object is at hand, so its own loader finds it
            }
            synchronized (registeredClasses) {
                meta = (Meta) registeredClasses.get(pcClass);
            }
        }
        if (meta == null) {
            throw new JDOFatalUserException("Class is not registered as persistence-capable: "
                    + pcClass.getName(), (Object) pcClass);
        }
        return meta;
    }

    private static final class Meta {
        final String[] fieldNames;
        final Class[] fieldTypes;
        final byte[] fieldFlags;
        final Class superclass;
        final PersistenceCapable pc;

        Meta(String[] fieldNames, Class[] fieldTypes, byte[] fieldFlags, Class superclass,
                PersistenceCapable pc) {
            this.fieldNames = fieldNames;
            this.fieldTypes = fieldTypes;
            this.fieldFlags = fieldFlags;
            this.superclass = superclass;
            this.pc = pc;
        }
    }
}
