/*
 * Lets a subclass stand in as the state manager of one instance for a single field transfer, while
 * every call it does not handle reaches the real manager. provideFields and replaceFields first
 * store the real manager as delegee, then install this object on the instance, run the JDO field
 * transfer, and put the real manager back. The delegee is the only state, and each method other
 * than the field transfers, the accessors, the constructors and replacingStateManager reads it.
 * Because it is a single field, one instance serves one transfer at a time; a second transfer
 * started on the same object replaces the delegee of the first.
 */
package com.midaza.rt.db;

import com.bralevo.spi.ExtendedPersistenceManager;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A state manager that forwards every call to its delegee, the state manager that really manages
 * the instance. Subclasses override the field callbacks they serve and install themselves on an
 * instance for the duration of provideFields or replaceFields.
 */
public class DelegatingStateManager implements ExtendedStateManager {

    /**
     * Null until the one-argument constructor, setDelegee or a field transfer sets it. Each
     * forwarding method dereferences it, so calling one with no delegee throws a
     * NullPointerException. It is not cleared after a transfer and keeps pointing at the last sm
     * given.
     */
    private ExtendedStateManager delegee;

    /**
     * Leaves the delegee null. This is enough for objects used only through provideFields or
     * replaceFields, which set it before any callback can run.
     */
    public DelegatingStateManager() {
    }

    public DelegatingStateManager(ExtendedStateManager delegee) {
        this.delegee = delegee;
    }

    public final ExtendedStateManager getDelegee() {
        return delegee;
    }

    /**
     * Final, like getDelegee, so subclasses cannot redirect how the delegee is stored.
     */
    public final void setDelegee(ExtendedStateManager delegee) {
        this.delegee = delegee;
    }

    /**
     * Makes sm the delegee and installs this manager on pc, so jdoProvideFields calls back the
     * providedXxxField methods here. The finally block puts sm back on pc.
     */
    public void provideFields(PersistenceCapable pc, ExtendedStateManager sm, int[] fields) {
        // Must come before the instance is switched to this object: jdoProvideFields calls back at
        // once, and callbacks a subclass does not override go to the delegee.
        setDelegee(sm);
        try {
            // Under JDO, the instance asks its current manager sm to approve the swap through
            // replacingStateManager, so sm must accept this object.
            pc.jdoReplaceStateManager(this);
            // Calls one providedXxxField method on this object for each field number in fields,
            // chosen by the field's type.
            pc.jdoProvideFields(fields);
        } finally {
            // In finally, so an exception thrown by a callback still leaves sm on pc and not this
            // wrapper. This swap is approved by this object's own replacingStateManager, which
            // returns sm unchanged.
            pc.jdoReplaceStateManager(sm);
        }
    }

    /**
     * Takes the instance from sm, so sm must already manage one; if getPersistenceCapable returns
     * null, the call on pc in the other overload fails.
     */
    public final void provideFields(ExtendedStateManager sm, int[] fields) {
        provideFields(sm.getPersistenceCapable(), sm, fields);
    }

    /**
     * Makes sm the delegee and installs this manager on pc, so jdoReplaceFields asks the
     * replacingXxxField methods here for the values. The finally block puts sm back on pc.
     */
    public void replaceFields(PersistenceCapable pc, ExtendedStateManager sm, int[] fields) {
        // Set first for the same reason as in provideFields: replacingXxxField callbacks that are
        // not overridden read their values from the delegee.
        setDelegee(sm);
        try {
            pc.jdoReplaceStateManager(this);
            // For each field number, the instance calls the replacingXxxField method that matches
            // the field's type and stores the value it gets back.
            pc.jdoReplaceFields(fields);
        } finally {
            // Restores sm even when a replacing callback throws, with the same approval path as in
            // provideFields.
            pc.jdoReplaceStateManager(sm);
        }
    }

    /**
     * Same rule as the provideFields overload: sm must manage an instance.
     */
    public final void replaceFields(ExtendedStateManager sm, int[] fields) {
        replaceFields(sm.getPersistenceCapable(), sm, fields);
    }

    /**
     * Accepts whatever manager is offered, so the previous manager can always be put back, also
     * when there is no delegee.
     */
    public StateManager replacingStateManager(PersistenceCapable pc, StateManager sm) {
        return sm;
    }

    /**
     * From here to the end, each method passes its arguments unchanged to the delegee and returns
     * its result, so state, identity and transaction answers are those of the real manager, also
     * while this object is installed.
     */
    public boolean isTerminated() {
        return delegee.isTerminated();
    }

    public Identifiable getId() {
        return delegee.getId();
    }

    public LocalTransaction getTransaction() {
        return delegee.getTransaction();
    }

    public LocalPersistenceManager getLocalPersistenceManager() {
        return delegee.getLocalPersistenceManager();
    }

    public LocalStateManager getLocalStateManager() {
        return delegee.getLocalStateManager();
    }

    public BindingSupport bindingSupport() {
        return delegee.bindingSupport();
    }

    public long getSeal() {
        return delegee.getSeal();
    }

    public PersistenceCapable getPersistenceCapable() {
        return delegee.getPersistenceCapable();
    }

    public ExtendedPersistenceManager getPersistenceManager() {
        return delegee.getPersistenceManager();
    }

    public short getState() {
        return delegee.getState();
    }

    public Object getObjectId() {
        return delegee.getObjectId();
    }

    /**
     * Forwarded, so the flags the instance stores while this object is installed are the
     * delegee's, not a value of this wrapper.
     */
    public byte replacingFlags(PersistenceCapable pc) {
        return delegee.replacingFlags(pc);
    }

    public boolean isDirty(PersistenceCapable pc) {
        return delegee.isDirty(pc);
    }

    public boolean isTransactional(PersistenceCapable pc) {
        return delegee.isTransactional(pc);
    }

    public boolean isPersistent(PersistenceCapable pc) {
        return delegee.isPersistent(pc);
    }

    public boolean isNew(PersistenceCapable pc) {
        return delegee.isNew(pc);
    }

    public boolean isDeleted(PersistenceCapable pc) {
        return delegee.isDeleted(pc);
    }

    public PersistenceManager getPersistenceManager(PersistenceCapable pc) {
        return delegee.getPersistenceManager(pc);
    }

    /**
     * Marking a field dirty during a transfer reaches the real manager, which keeps the dirty
     * state; this object records none.
     */
    public void makeDirty(PersistenceCapable pc, String fieldName) {
        delegee.makeDirty(pc, fieldName);
    }

    public Object getObjectId(PersistenceCapable pc) {
        return delegee.getObjectId(pc);
    }

    public Object getTransactionalObjectId(PersistenceCapable pc) {
        return delegee.getTransactionalObjectId(pc);
    }

    public boolean isLoaded(PersistenceCapable pc, int field) {
        return delegee.isLoaded(pc, field);
    }

    public void preSerialize(PersistenceCapable pc) {
        delegee.preSerialize(pc);
    }

    /**
     * Field reads and writes made through the instance while this object is installed reach the
     * delegee, with currentValue and newValue passed through as the instance gave them.
     */
    public boolean getBooleanField(PersistenceCapable pc, int field, boolean currentValue) {
        return delegee.getBooleanField(pc, field, currentValue);
    }

    public char getCharField(PersistenceCapable pc, int field, char currentValue) {
        return delegee.getCharField(pc, field, currentValue);
    }

    public byte getByteField(PersistenceCapable pc, int field, byte currentValue) {
        return delegee.getByteField(pc, field, currentValue);
    }

    public short getShortField(PersistenceCapable pc, int field, short currentValue) {
        return delegee.getShortField(pc, field, currentValue);
    }

    public int getIntField(PersistenceCapable pc, int field, int currentValue) {
        return delegee.getIntField(pc, field, currentValue);
    }

    public long getLongField(PersistenceCapable pc, int field, long currentValue) {
        return delegee.getLongField(pc, field, currentValue);
    }

    public float getFloatField(PersistenceCapable pc, int field, float currentValue) {
        return delegee.getFloatField(pc, field, currentValue);
    }

    public double getDoubleField(PersistenceCapable pc, int field, double currentValue) {
        return delegee.getDoubleField(pc, field, currentValue);
    }

    public String getStringField(PersistenceCapable pc, int field, String currentValue) {
        return delegee.getStringField(pc, field, currentValue);
    }

    public Object getObjectField(PersistenceCapable pc, int field, Object currentValue) {
        return delegee.getObjectField(pc, field, currentValue);
    }

    public void setBooleanField(PersistenceCapable pc, int field, boolean currentValue, boolean newValue) {
        delegee.setBooleanField(pc, field, currentValue, newValue);
    }

    public void setCharField(PersistenceCapable pc, int field, char currentValue, char newValue) {
        delegee.setCharField(pc, field, currentValue, newValue);
    }

    public void setByteField(PersistenceCapable pc, int field, byte currentValue, byte newValue) {
        delegee.setByteField(pc, field, currentValue, newValue);
    }

    public void setShortField(PersistenceCapable pc, int field, short currentValue, short newValue) {
        delegee.setShortField(pc, field, currentValue, newValue);
    }

    public void setIntField(PersistenceCapable pc, int field, int currentValue, int newValue) {
        delegee.setIntField(pc, field, currentValue, newValue);
    }

    public void setLongField(PersistenceCapable pc, int field, long currentValue, long newValue) {
        delegee.setLongField(pc, field, currentValue, newValue);
    }

    public void setFloatField(PersistenceCapable pc, int field, float currentValue, float newValue) {
        delegee.setFloatField(pc, field, currentValue, newValue);
    }

    public void setDoubleField(PersistenceCapable pc, int field, double currentValue, double newValue) {
        delegee.setDoubleField(pc, field, currentValue, newValue);
    }

    public void setStringField(PersistenceCapable pc, int field, String currentValue, String newValue) {
        delegee.setStringField(pc, field, currentValue, newValue);
    }

    public void setObjectField(PersistenceCapable pc, int field, Object currentValue, Object newValue) {
        delegee.setObjectField(pc, field, currentValue, newValue);
    }

    /**
     * The providedXxxField methods are where provideFields hands field values to a subclass.
     * Without an override, a field of that type is passed on to the delegee as in a normal
     * provide.
     */
    public void providedBooleanField(PersistenceCapable pc, int field, boolean currentValue) {
        delegee.providedBooleanField(pc, field, currentValue);
    }

    public void providedCharField(PersistenceCapable pc, int field, char currentValue) {
        delegee.providedCharField(pc, field, currentValue);
    }

    public void providedByteField(PersistenceCapable pc, int field, byte currentValue) {
        delegee.providedByteField(pc, field, currentValue);
    }

    public void providedShortField(PersistenceCapable pc, int field, short currentValue) {
        delegee.providedShortField(pc, field, currentValue);
    }

    public void providedIntField(PersistenceCapable pc, int field, int currentValue) {
        delegee.providedIntField(pc, field, currentValue);
    }

    public void providedLongField(PersistenceCapable pc, int field, long currentValue) {
        delegee.providedLongField(pc, field, currentValue);
    }

    public void providedFloatField(PersistenceCapable pc, int field, float currentValue) {
        delegee.providedFloatField(pc, field, currentValue);
    }

    public void providedDoubleField(PersistenceCapable pc, int field, double currentValue) {
        delegee.providedDoubleField(pc, field, currentValue);
    }

    public void providedStringField(PersistenceCapable pc, int field, String currentValue) {
        delegee.providedStringField(pc, field, currentValue);
    }

    public void providedObjectField(PersistenceCapable pc, int field, Object currentValue) {
        delegee.providedObjectField(pc, field, currentValue);
    }

    /**
     * The replacingXxxField methods supply the values that replaceFields writes into the instance.
     * Without an override, a field of that type gets whatever value the delegee returns.
     */
    public boolean replacingBooleanField(PersistenceCapable pc, int field) {
        return delegee.replacingBooleanField(pc, field);
    }

    public char replacingCharField(PersistenceCapable pc, int field) {
        return delegee.replacingCharField(pc, field);
    }

    public byte replacingByteField(PersistenceCapable pc, int field) {
        return delegee.replacingByteField(pc, field);
    }

    public short replacingShortField(PersistenceCapable pc, int field) {
        return delegee.replacingShortField(pc, field);
    }

    public int replacingIntField(PersistenceCapable pc, int field) {
        return delegee.replacingIntField(pc, field);
    }

    public long replacingLongField(PersistenceCapable pc, int field) {
        return delegee.replacingLongField(pc, field);
    }

    public float replacingFloatField(PersistenceCapable pc, int field) {
        return delegee.replacingFloatField(pc, field);
    }

    public double replacingDoubleField(PersistenceCapable pc, int field) {
        return delegee.replacingDoubleField(pc, field);
    }

    public String replacingStringField(PersistenceCapable pc, int field) {
        return delegee.replacingStringField(pc, field);
    }

    /**
     * Object-typed fields, including references and collections, all arrive here during
     * replaceFields; a subclass that serves only some of them must forward the rest to the
     * delegee.
     */
    public Object replacingObjectField(PersistenceCapable pc, int field) {
        return delegee.replacingObjectField(pc, field);
    }
}
