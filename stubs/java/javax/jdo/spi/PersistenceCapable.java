/*
 * Stand-in for javax.jdo.spi.PersistenceCapable of the JDO 1.0.1 API, which no registry here serves:
 * the contract between an enhanced class and its state manager, with the flag constants.
 */
package javax.jdo.spi;

import javax.jdo.PersistenceManager;

public interface PersistenceCapable {

    /** jdoFlags: the fields may be read and written without the state manager. */
    byte READ_WRITE_OK = 0;
    /** jdoFlags: the state manager must be asked before a field is read or written. */
    byte LOAD_REQUIRED = 1;

    /** Field flags, as registered with JDOImplHelper. */
    byte CHECK_READ = 1;
    byte CHECK_WRITE = 4;

    PersistenceManager jdoGetPersistenceManager();

    void jdoReplaceStateManager(StateManager sm) throws SecurityException;

    void jdoProvideField(int fieldNumber);

    void jdoProvideFields(int[] fieldNumbers);

    void jdoReplaceField(int fieldNumber);

    void jdoReplaceFields(int[] fieldNumbers);

    void jdoReplaceFlags();

    void jdoCopyFields(Object other, int[] fieldNumbers);

    void jdoMakeDirty(String fieldName);

    Object jdoGetObjectId();

    Object jdoGetTransactionalObjectId();

    boolean jdoIsDirty();

    boolean jdoIsTransactional();

    boolean jdoIsPersistent();

    boolean jdoIsNew();

    boolean jdoIsDeleted();

    PersistenceCapable jdoNewInstance(StateManager sm);

    PersistenceCapable jdoNewInstance(StateManager sm, Object oid);

    Object jdoNewObjectIdInstance();

    Object jdoNewObjectIdInstance(String str);

    void jdoCopyKeyFieldsToObjectId(Object oid);

    void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fm, Object oid);

    void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fm, Object oid);

    /** Hands key field values into an object id; no class of the project calls its members. */
    interface ObjectIdFieldConsumer {
    }

    /** Supplies key field values from an object id; no class of the project calls its members. */
    interface ObjectIdFieldSupplier {
    }
}
