/*
 * Base for persistence-capable classes that implement the JDO PersistenceCapable contract by hand
 * with no managed fields. Every state query and dirty mark is forwarded to the transient
 * jdoStateManager, giving false or null when there is none. The static block registers the class
 * with JDOImplHelper using empty field metadata. jdoFlags gates the preRead and preWrite hooks: a
 * positive value makes reads ask the state manager about loading, and any nonzero value makes
 * writes mark the object dirty. The field and object-id methods throw, since there are no fields
 * to handle.
 */
package com.midaza.rt.db;

import com.midaza.rt.db.tracked.TrackedCollectionListener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.JDOPermission;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public abstract class PersistentObject implements PersistenceCapable, Serializable {
    static final long serialVersionUID = 0L;
    private static final int jdoInheritedFieldCount = 0;
    private static final String[] jdoFieldNames = new String[0];
    private static final Class[] jdoFieldTypes = new Class[0];
    private static final byte[] jdoFieldFlags = new byte[0];
    private static final Class jdoPersistenceCapableSuperclass = null;
    /**
     * Both are transient, so neither survives Java serialization; a new object starts with flags
     * 0, which leaves preRead and preWrite inactive.
     */
    protected transient byte jdoFlags;
    protected transient StateManager jdoStateManager;

    static {
        JDOImplHelper.registerClass(PersistentObject.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, null);
    }

    /**
     * Binds the state manager directly, without the authorization checks that the replace methods
     * perform.
     */
    public PersistentObject(StateManager stateManager) {
        this.jdoStateManager = stateManager;
    }

    public PersistentObject() {
        this.jdoFlags = 0;
    }

    public final boolean jdoIsPersistent() {
        return this.jdoStateManager == null ? false : this.jdoStateManager.isPersistent(this);
    }

    public final boolean jdoIsTransactional() {
        return this.jdoStateManager == null ? false : this.jdoStateManager.isTransactional(this);
    }

    public final boolean jdoIsNew() {
        return this.jdoStateManager == null ? false : this.jdoStateManager.isNew(this);
    }

    public final boolean jdoIsDirty() {
        return this.jdoStateManager == null ? false : this.jdoStateManager.isDirty(this);
    }

    public final boolean jdoIsDeleted() {
        return this.jdoStateManager == null ? false : this.jdoStateManager.isDeleted(this);
    }

    public final void jdoMakeDirty(String fieldName) {
        if (this.jdoStateManager != null) {
            this.jdoStateManager.makeDirty(this, fieldName);
        }

    }

    public final PersistenceManager jdoGetPersistenceManager() {
        return this.jdoStateManager == null ? null : this.jdoStateManager.getPersistenceManager(this);
    }

    /**
     * When a state manager is present, the current one decides the replacement; only the first
     * assignment goes through JDOImplHelper.checkAuthorizedStateManager.
     */
    public void jdoReplaceStateManager(StateManager stateManager) throws SecurityException {
        if (this.jdoStateManager != null) {
            this.jdoStateManager = this.jdoStateManager.replacingStateManager(this, stateManager);
        } else {
            JDOImplHelper.checkAuthorizedStateManager(stateManager);
            this.jdoStateManager = stateManager;
        }

    }

    public final Object jdoGetObjectId() {
        return this.jdoStateManager == null ? null : this.jdoStateManager.getObjectId(this);
    }

    public final Object jdoGetTransactionalObjectId() {
        return this.jdoStateManager == null ? null : this.jdoStateManager.getTransactionalObjectId(this);
    }

    /**
     * Synchronized variant that checks JDOPermission.SET_STATE_MANAGER through the installed
     * security manager, if any, instead of JDOImplHelper.
     */
    public final synchronized void replaceStateManager(StateManager stateManager) {
        if (this.jdoStateManager != null) {
            this.jdoStateManager = this.jdoStateManager.replacingStateManager(this, stateManager);
        } else {
            SecurityManager securityManager = System.getSecurityManager();
            if (securityManager != null) {
                securityManager.checkPermission(JDOPermission.SET_STATE_MANAGER);
            }

            this.jdoStateManager = stateManager;
        }

    }

    public final void jdoReplaceFlags() {
        if (this.jdoStateManager != null) {
            this.jdoFlags = this.jdoStateManager.replacingFlags(this);
        }

    }

    public abstract PersistenceCapable jdoNewInstance(StateManager stateManager);

    public abstract PersistenceCapable jdoNewInstance(StateManager stateManager, Object objectId);

    public Object jdoNewObjectIdInstance() {
        throw new RuntimeException("not supported");
    }

    public Object jdoNewObjectIdInstance(String key) {
        throw new RuntimeException("not supported");
    }

    public void jdoCopyKeyFieldsToObjectId(Object objectId) {
        throw new RuntimeException("not supported");
    }

    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier supplier, Object objectId) {
        throw new RuntimeException("not supported");
    }

    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer consumer, Object objectId) {
        throw new RuntimeException("not supported");
    }

    public void preRead() {
        // jdoFlags is a signed byte, so only values 1 to 127 trigger the check; field number 0 is
        // passed to isLoaded.
        if (this.jdoFlags > 0) {
            StateManager stateManager = this.jdoStateManager;
            if (stateManager != null) {
                stateManager.isLoaded(this, 0);
            }
        }

    }

    public void preWrite() {
        this.preRead();
        // Any nonzero flag, negative included, marks the whole object dirty with a null field
        // name.
        if (this.jdoFlags != 0) {
            this.jdoMakeDirty(null);
        }

    }

    public void preWrite(Object inserted) {
        this.preRead();
        // A state manager that is a TrackedCollectionListener is told about the inserted element
        // before the dirty mark.
        if (this.jdoStateManager instanceof TrackedCollectionListener) {
            ((TrackedCollectionListener) this.jdoStateManager).objectInserted(inserted);
        }

        if (this.jdoFlags != 0) {
            this.jdoMakeDirty(null);
        }

    }

    protected static int jdoGetManagedFieldCount() {
        // No inherited fields, so the count is 0 plus the 0 names declared here.
        return 0 + jdoFieldNames.length;
    }

    protected void illArg(int fieldNumber) {
        throw new IllegalArgumentException("fieldnumber " + fieldNumber);
    }

    public void jdoReplaceField(int fieldNumber) {
        this.illArg(fieldNumber);
    }

    /**
     * Each number goes to jdoReplaceField, which here throws IllegalArgumentException on the first
     * one; an empty array does nothing.
     */
    public final void jdoReplaceFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; ++i) {
            this.jdoReplaceField(fieldNumbers[i]);
        }

    }

    public void jdoProvideField(int fieldNumber) {
        this.illArg(fieldNumber);
    }

    public final void jdoProvideFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; ++i) {
            this.jdoProvideField(fieldNumbers[i]);
        }

    }

    public void jdoCopyField(Object other, int fieldNumber) {
        this.illArg(fieldNumber);
    }

    public void jdoCopyFields(Object other, int[] fieldNumbers) {
        // The cast rejects a non-PersistenceCapable source with ClassCastException before any
        // field is copied.
        PersistenceCapable capable = (PersistenceCapable) other;

        for (int i = 0; i < fieldNumbers.length; ++i) {
            this.jdoCopyField(other, fieldNumbers[i]);
        }

    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        // The state manager gets preSerialize before the default fields are written.
        this.jdoPreSerialize();
        stream.defaultWriteObject();
    }

    private final void jdoPreSerialize() {
        if (this.jdoStateManager != null) {
            this.jdoStateManager.preSerialize(this);
        }

    }

    private void readObject(ObjectInputStream stream) throws IOException {
    }

}
