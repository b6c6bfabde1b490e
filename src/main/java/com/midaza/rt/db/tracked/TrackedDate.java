/*
 * A java.util.Date that reports changes to a JDO state manager, so the persistence layer can tell
 * when a stored date was modified. Each setter first calls jdoMakeDirty(null) and then lets Date
 * apply the change, while getters and formatting methods delegate unchanged. The state manager and
 * flag byte live in transient fields here, and the other persistence operations are forwarded to
 * TrackedObjectHelper with this object as the target.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.Date;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Declared final, so no subclass can override a setter and skip the dirty notification.
 */
public final class TrackedDate extends Date implements TrackedObject {
    /**
     * Transient, so Java serialization writes neither the attached manager nor the flags; a
     * deserialized date starts with a null manager and flags 0.
     */
    private transient StateManager jdoStateManager;
    private transient byte jdoFlags;

    public TrackedDate() {
        super();
    }

    public TrackedDate(long date) {
        super(date);
    }

    /**
     * Follows the Date convention, where the year counts from 1900 and the month is zero-based;
     * passing zeros sets the time of day to midnight.
     */
    public TrackedDate(int year, int month, int date) {
        super(year, month, date, 0, 0, 0);
    }

    public TrackedDate(int year, int month, int date, int hours, int minutes) {
        super(year, month, date, hours, minutes, 0);
    }

    public TrackedDate(int year, int month, int date, int hours, int minutes, int seconds) {
        super(year, month, date, hours, minutes, seconds);
    }

    public TrackedDate(String text) {
        super(text);
    }

    /**
     * Object.clone copies these fields as well, so without this reset the clone would share the
     * original's state manager and flags.
     */
    public Object clone() {
        TrackedDate td = (TrackedDate)super.clone();
        td.jdoStateManager = null;
        td.jdoFlags = 0;
        return td;
    }

    public int getYear() {
        return super.getYear();
    }

    public void setYear(int year) {
        // The dirty notification comes before the change, so if jdoMakeDirty throws, the date
        // keeps its old value; the other setters use the same order.
        jdoMakeDirty(null);
        super.setYear(year);
    }

    public int getMonth() {
        return super.getMonth();
    }

    public void setMonth(int month) {
        jdoMakeDirty(null);
        super.setMonth(month);
    }

    public int getDate() {
        return super.getDate();
    }

    public void setDate(int date) {
        jdoMakeDirty(null);
        super.setDate(date);
    }

    public int getDay() {
        return super.getDay();
    }

    public int getHours() {
        return super.getHours();
    }

    public void setHours(int hours) {
        jdoMakeDirty(null);
        super.setHours(hours);
    }

    public int getMinutes() {
        return super.getMinutes();
    }

    public void setMinutes(int minutes) {
        jdoMakeDirty(null);
        super.setMinutes(minutes);
    }

    public int getSeconds() {
        return super.getSeconds();
    }

    public void setSeconds(int seconds) {
        jdoMakeDirty(null);
        super.setSeconds(seconds);
    }

    public long getTime() {
        return super.getTime();
    }

    public void setTime(long time) {
        jdoMakeDirty(null);
        super.setTime(time);
    }

    /**
     * Equality and hashing come straight from Date, so they depend only on the time value and not
     * on the tracking fields.
     */
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public int hashCode() {
        return super.hashCode();
    }

    public String toString() {
        return super.toString();
    }

    public String toLocaleString() {
        return super.toLocaleString();
    }

    public String toGMTString() {
        return super.toGMTString();
    }

    public int getTimezoneOffset() {
        return super.getTimezoneOffset();
    }

    /* PersistenceCapable methods */

    public StateManager getStateManager() {
        return jdoStateManager;
    }

    public void setStateManager(StateManager stateManager) {
        jdoStateManager = stateManager;
    }

    public byte getJdoFlags() {
        return jdoFlags;
    }

    public void setJdoFlags(byte flags) {
        jdoFlags = flags;
    }

    public void jdoCopyField(TrackedObject other, int fieldNumber) {
        throw new RuntimeException("jdoCopyField() not implemented");
    }

    public void jdoReplaceFlags() {
        // New flags are fetched only while a manager is attached; with none, the current byte is
        // left as it is.
        if (jdoStateManager != null) {
            jdoFlags = jdoStateManager.replacingFlags(this);
        }
    }

    public PersistenceManager jdoGetPersistenceManager() {
        return TrackedObjectHelper.jdoGetPersistenceManager(this);
    }

    public void jdoReplaceStateManager(StateManager stateManager) throws SecurityException {
        // Hands the helper both the new manager and the one currently held; this method does not
        // itself reassign the field.
        TrackedObjectHelper.jdoReplaceStateManager(this, stateManager, jdoStateManager);
    }

    public void jdoProvideField(int fieldNumber) {
       TrackedObjectHelper.jdoProvideField(this, fieldNumber);
    }

    public void jdoProvideFields(int[] fieldNumbers) {
       TrackedObjectHelper.jdoProvideFields(this, fieldNumbers);
    }

    public void jdoReplaceField(int fieldNumber) {
       TrackedObjectHelper.jdoReplaceField(this, fieldNumber);
    }

    public void jdoReplaceFields(int[] fieldNumbers) {
       TrackedObjectHelper.jdoReplaceFields(this, fieldNumbers);
    }

    public void jdoCopyFields(Object other, int[] fieldNumbers) {
        TrackedObjectHelper.jdoCopyFields(this, other, fieldNumbers);
    }

    public void jdoMakeDirty(String fieldName) {
       // The setters in this class always pass null as the field name.
       TrackedObjectHelper.jdoMakeDirty(this, fieldName);
    }

    public Object jdoGetObjectId() {
       return TrackedObjectHelper.jdoGetObjectId(this);
    }

    public Object jdoGetTransactionalObjectId() {
       return TrackedObjectHelper.jdoGetTransactionalObjectId(this);
    }

    public boolean jdoIsDirty() {
       return TrackedObjectHelper.jdoIsDirty(this);
    }

    public boolean jdoIsTransactional() {
       return TrackedObjectHelper.jdoIsTransactional(this);
    }

    public boolean jdoIsPersistent() {
       return TrackedObjectHelper.jdoIsPersistent(this);
    }

    public boolean jdoIsNew() {
       return TrackedObjectHelper.jdoIsNew(this);
    }

    public boolean jdoIsDeleted() {
       return TrackedObjectHelper.jdoIsDeleted(this);
    }

    public PersistenceCapable jdoNewInstance(StateManager stateManager) {
       return TrackedObjectHelper.jdoNewInstance(this, stateManager);
    }

    public PersistenceCapable jdoNewInstance(StateManager stateManager, Object oid) {
       return TrackedObjectHelper.jdoNewInstance(this, stateManager, oid);
    }

    public Object jdoNewObjectIdInstance() {
       return TrackedObjectHelper.jdoNewObjectIdInstance(this);
    }

    public Object jdoNewObjectIdInstance(String key) {
       return TrackedObjectHelper.jdoNewObjectIdInstance(this, key);
    }

    public void jdoCopyKeyFieldsToObjectId(Object oid) {
       TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this, oid);
    }

    public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier supplier, Object oid) {
       TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this, supplier, oid);
    }

    public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer consumer, Object oid) {
       TrackedObjectHelper.jdoCopyKeyFieldsFromObjectId(this, consumer, oid);
    }
}
