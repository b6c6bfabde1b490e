/*
 * Holds one key/value pair as a JDO persistence-capable object whose two fields are moved in and
 * out through a StateManager. The static block registers field names, types and a prototype
 * instance with JDOImplHelper, and the JDO implementation then makes new entries through
 * jdoNewInstance. Field transfer runs through jdoReplaceFields and jdoProvideFields. Those methods
 * cast the state manager to a reader or writer type to find each field's type id, which picks the
 * string or object accessor. Nearly all other PersistenceCapable methods throw RuntimeException.
 */
package com.midaza.rt.db.adapter.poet;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

    public class MapEntry implements PersistenceCapable {
    /**
     * Stays 0 because there is no persistence-capable superclass, so field ids start at 0.
     */
    private static final int jdoInheritedFieldCount;
    /**
     * A field id is the index into these arrays: 0 is key and 1 is value, which is the order
     * jdoReplaceField and jdoProvideField rely on, even though value is declared first below.
     */
    private static final String[] jdoFieldNames = {"key", "value"};
    private static final Class[] jdoFieldTypes = {Object.class, Object.class};
    private static final byte[] jdoFieldFlags = {5, 5};
    private static final Class jdoPersistenceCapableSuperclass = null;

    protected Object value;
    protected Object key;

    /**
     * Transient, so it is not serialized; it stays null until the StateManager constructor or
     * jdoReplaceStateManager sets it.
     */
    protected transient StateManager jdoStateManager;

    static {
        jdoInheritedFieldCount = 0;
        // Static field initializers run before this block in textual order, so the arrays are
        // filled by now; the prototype passed here has a null state manager.
        JDOImplHelper.registerClass(MapEntry.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new MapEntry(null));
    }

    MapEntry() {
    }

    MapEntry(StateManager sm) {
        jdoStateManager = sm;
    }

    /**
     * Sets both fields directly without calling jdoStateManager, so the state manager is not told
     * about the change.
     */
    void init(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    Object getKey() {
        return key;
    }

    Object getValue() {
        return value;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm) {
        return new MapEntry(sm);
    }

    /**
     * Once a state manager is set, the current one decides through replacingStateManager what to
     * install and may refuse. Only the first assignment goes through the JDOImplHelper permission
     * check, which throws SecurityException when the caller lacks that right.
     */
    public void jdoReplaceStateManager(StateManager sm) throws SecurityException {
        if (jdoStateManager != null)
            jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
        else {
            JDOImplHelper.checkAuthorizedStateManager(sm);
            jdoStateManager = sm;
        }
    }

    /**
     * Every id other than 0 is routed to value by jdoReplaceField, so callers should pass only 0
     * or 1.
     */
    public final void jdoReplaceFields(int[] fieldIds) {
        for (int i = 0; i < fieldIds.length; i++)
            jdoReplaceField(fieldIds[i]);
    }

    public final void jdoProvideFields(int[] fieldIds) {
        for (int i = 0; i < fieldIds.length; i++)
            jdoProvideField(fieldIds[i]);
    }

    /**
     * Every method from here through jdoPreSerialize throws RuntimeException, so only the field
     * transfer and state manager methods above can be used.
     */
    public final PersistenceManager jdoGetPersistenceManager() {
        throw new RuntimeException("not supported");
    }

    public final void jdoReplaceFlags() {
        throw new RuntimeException("not supported");
    }

    protected static int jdoGetManagedFieldCount() {
        throw new RuntimeException("not supported");
    }

    public final boolean jdoIsPersistent() {
        throw new RuntimeException("not supported");
    }

    public final boolean jdoIsTransactional() {
        throw new RuntimeException("not supported");
    }

    public final boolean jdoIsNew() {
        throw new RuntimeException("not supported");
    }

    public final boolean jdoIsDirty() {
        throw new RuntimeException("not supported");
    }

    public final boolean jdoIsDeleted() {
        throw new RuntimeException("not supported");
    }

    public final void jdoMakeDirty(String fieldName) {
        throw new RuntimeException("not supported");
    }

    public final Object jdoGetObjectId() {
        throw new RuntimeException("not supported");
    }

    public final Object jdoGetTransactionalObjectId() {
        throw new RuntimeException("not supported");
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object aKey) {
        throw new RuntimeException("not supported");
    }

    public Object jdoNewObjectIdInstance() {
        throw new RuntimeException("not supported");
    }

    public Object jdoNewObjectIdInstance(String key) {
        throw new RuntimeException("not supported");
    }

    public void jdoCopyKeyFieldsToObjectId(Object oid) {
        throw new RuntimeException("not supported");
    }

    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fm, Object oid) {
        throw new RuntimeException("not supported");
    }

    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fm, Object oid) {
        throw new RuntimeException("not supported");
    }

    public void jdoCopyField(Object pc, int fieldId) {
        throw new RuntimeException("not supported");
    }

    public void jdoCopyFields(Object pc, int[] fieldIds) {
        throw new RuntimeException("not supported");
    }

    private final void jdoPreSerialize() {
        throw new RuntimeException("not supported");
    }

    /**
     * Casts jdoStateManager to AbstractObjectReader to look up the field's type metadata id, so
     * any other kind of state manager causes ClassCastException. Type id 7 pulls the value with
     * replacingStringField and any other id uses replacingObjectField. Field 0 lands in key and
     * every other id lands in value.
     */
    public void jdoReplaceField(int field) {
        switch (((AbstractObjectReader) jdoStateManager).getClassMetaData().getFieldMetaData(field).getTypeMetaData().getId()) {
            case 7 :
                if (field == 0)
                    key = jdoStateManager.replacingStringField(this, field);
                else
                    value = jdoStateManager.replacingStringField(this, field);
                break;

            default :
                if (field == 0)
                    key = jdoStateManager.replacingObjectField(this, field);
                else
                    value = jdoStateManager.replacingObjectField(this, field);
                break;
        }
    }

    /**
     * Mirrors jdoReplaceField on the write side by casting to AbstractObjectWriter. Under type id
     * 7 the field is cast to String, so a key or value of another type throws ClassCastException
     * there.
     */
    public void jdoProvideField(int field) {
        switch (((AbstractObjectWriter) jdoStateManager).getClassMetaData().getFieldMetaData(field).getTypeMetaData().getId()) {
            case 7 :
                if (field == 0)
                    jdoStateManager.providedStringField(this, field, (String) key);
                else
                    jdoStateManager.providedStringField(this, field, (String) value);
                break;

            default :
                if (field == 0)
                    jdoStateManager.providedObjectField(this, field, key);
                else
                    jdoStateManager.providedObjectField(this, field, value);
                break;
        }
    }
}
