package com.id.shared.app.persist;

import java.text.SimpleDateFormat;
import java.util.Date;

public
class ValidityPeriod
    implements
      javax.jdo.spi.PersistenceCapable
{

    private long from;
    private long thru;

    private transient Date fromDate;
    private transient Date thruDate;

    /**
     * Construct a new ValidityPeriod.
     */
    public ValidityPeriod()
    {
        jdoSetfrom(this, 0L);
        jdoSetthru(this, Long.MAX_VALUE);
        fromDate = null;
        thruDate = null;
    }

    /**
     * Construct a new ValidityPeriod.
     */
    public ValidityPeriod(Date from, Date thru)
    {
        this();
        setFrom(from.getTime());
        setThru(thru.getTime());
    }

    public Date from()
    {
        if (fromDate == null) fromDate = new Date(jdoGetfrom(this));
        return fromDate;
    }

    public void setFrom(Date date)
    {
        setFrom(date.getTime());
    }

    public void setFrom(long date)
    {
        jdoSetfrom(this, date);
        fromDate = null;
    }

    public Date thru()
    {
        if (thruDate == null) thruDate = new Date(jdoGetthru(this));
        return thruDate;
    }

    public void setThru(Date date)
    {
        setThru(date.getTime());
    }

    public void setThru(long date)
    {
        jdoSetthru(this, date);
        thruDate = null;
    }

    public boolean check(Date date)
    {
        long time = date.getTime();
        return jdoGetfrom(this) <= time && time <= jdoGetthru(this);
    }

    public boolean check(long date)
    {
        return jdoGetfrom(this) <= date && date <= jdoGetthru(this);
    }

    @Override
    public String toString()
    {
        return toString(null);
    }

    public String toString(String format)
    {
        SimpleDateFormat dateFormat = null;
        if (format != null) {
            dateFormat = new SimpleDateFormat(format);
        }
        else
            dateFormat = new SimpleDateFormat("dd.MM.yyyy");

        return (dateFormat.format(from()) + " - " + dateFormat.format(thru()));
    }

    public ValidityPeriod copy()
    {
        return new ValidityPeriod(this.from(), this.thru());
    }

    public static ValidityPeriod getStandardValidityPeriod()
    {
        Date validFrom = new Date();
        Date validTo = new Date();
        validTo.setTime(validTo.getTime() + 86400L * 31 * 1000);
        return new ValidityPeriod(validFrom, validTo);
    }

    /*
     * JDO Generated Fields & Methods ... Do not edit
     */
    private static final int jdoInheritedFieldCount = 0;
    private static final java.lang.String[] jdoFieldNames =
        {"from", "thru"};
    private static final java.lang.Class[] jdoFieldTypes = {
        long.class, long.class};
    private static final byte[] jdoFieldFlags = {5, 5};
    public static final long _pt_enhancerVersion = 864691137058766849L;

    public final boolean jdoIsPersistent()
    {
        if (jdoStateManager == null)
            return false;
        return jdoStateManager.isPersistent(this);
    }

    public final boolean jdoIsTransactional()
    {
        if (jdoStateManager == null)
            return false;
        return jdoStateManager.isTransactional(this);
    }

    public final boolean jdoIsNew()
    {
        if (jdoStateManager == null)
            return false;
        return jdoStateManager.isNew(this);
    }

    public final boolean jdoIsDirty()
    {
        if (jdoStateManager == null)
            return false;
        return jdoStateManager.isDirty(this);
    }

    public final boolean jdoIsDeleted()
    {
        if (jdoStateManager == null)
            return false;
        return jdoStateManager.isDeleted(this);
    }

    public final void jdoMakeDirty(java.lang.String x)
    {
        if (jdoStateManager == null)
            return;
        jdoStateManager.makeDirty(this, x);
    }

    public final javax.jdo.PersistenceManager jdoGetPersistenceManager()
    {
        if (jdoStateManager == null)
            return null;
        return jdoStateManager.getPersistenceManager(this);
    }

    public final java.lang.Object jdoGetObjectId()
    {
        if (jdoStateManager == null)
            return null;
        return jdoStateManager.getObjectId(this);
    }

    public final java.lang.Object jdoGetTransactionalObjectId()
    {
        if (jdoStateManager == null)
            return null;
        return jdoStateManager.getTransactionalObjectId(this);
    }

    @Override
    public final void jdoReplaceFlags()
    {
        if (jdoStateManager == null)
            return;
        jdoFlags = jdoStateManager.replacingFlags(this);
    }

    @Override
    public final void jdoReplaceFields(int[] fields)
    {
        for (int i = 0; i < fields.length; i++) {
            jdoReplaceField(fields[i]);
        }
    }

    public final void jdoProvideFields(int[] fields)
    {
        for (int i = 0; i < fields.length; i++) {
            jdoProvideField(fields[i]);
        }
    }

    public final void jdoCopyFields(Object pc, int[] i)
    {
        for (int ix = 0; ix < i.length; ix++) {
            jdoCopyField((ValidityPeriod) pc, i[ix]);
        }
    }

    private static final long jdoGetfrom(ValidityPeriod pc)
    {
        if (pc.jdoFlags > 0 &&
            pc.jdoStateManager != null &&
            !pc.jdoStateManager.isLoaded(
                pc,
                0 + ValidityPeriod.jdoInheritedFieldCount))
            return pc.jdoStateManager.getLongField(
                pc,
                0 + ValidityPeriod.jdoInheritedFieldCount,
                pc.from);
        else return pc.from;
    }

    private static final void jdoSetfrom(ValidityPeriod pc, long val)
    {
        if (pc.jdoFlags != 0 &&
            pc.jdoStateManager != null)
            pc.jdoStateManager.setLongField(
                pc,
                0 + ValidityPeriod.jdoInheritedFieldCount,
                pc.from,
                val);
        else pc.from = val;
    }

    private static final long jdoGetthru(ValidityPeriod pc)
    {
        if (pc.jdoFlags > 0 &&
            pc.jdoStateManager != null &&
            !pc.jdoStateManager.isLoaded(
                pc,
                1 + ValidityPeriod.jdoInheritedFieldCount))
            return pc.jdoStateManager.getLongField(
                pc,
                1 + ValidityPeriod.jdoInheritedFieldCount,
                pc.thru);
        else return pc.thru;
    }

    private static final void jdoSetthru(ValidityPeriod pc, long val)
    {
        if (pc.jdoFlags != 0 &&
            pc.jdoStateManager != null)
            pc.jdoStateManager.setLongField(
                pc,
                1 + ValidityPeriod.jdoInheritedFieldCount,
                pc.thru,
                val);
        else pc.thru = val;
    }

    public final synchronized void jdoReplaceStateManager(
        javax.jdo.spi.StateManager sm) throws java.lang.SecurityException
    {
        if (this.jdoStateManager != null) {
            this.jdoStateManager = this.jdoStateManager.replacingStateManager(
                this,
                sm);
        } else {
            javax.jdo.spi.JDOImplHelper.checkAuthorizedStateManager(sm);
            this.jdoStateManager = sm;
        }
    }

    protected transient javax.jdo.spi.StateManager jdoStateManager;
    protected transient byte jdoFlags;

    public void jdoReplaceField(int index)
    {
        switch (index - ValidityPeriod.jdoInheritedFieldCount) {
            case 0 :
                this.from = jdoStateManager.replacingLongField(this, index);
                fromDate = null;
                break;
            case 1 :
                this.thru = jdoStateManager.replacingLongField(this, index);
                thruDate = null;
                break;
            default :
                throw new javax.jdo.JDOFatalInternalException(
                    "Illegal Field");
        }
    }

    public void jdoProvideField(int index)
    {
        switch (index - ValidityPeriod.jdoInheritedFieldCount) {
            case 0 :
                jdoStateManager.providedLongField(this, index, this.from);
                break;
            case 1 :
                jdoStateManager.providedLongField(this, index, this.thru);
                break;
            default :
                throw new javax.jdo.JDOFatalInternalException(
                    "Illegal Field");
        }
    }

    protected void jdoCopyField(ValidityPeriod obj, int index)
    {
        switch (index - ValidityPeriod.jdoInheritedFieldCount) {
            case 0 :
                this.from = obj.from;
                break;
            case 1 :
                this.thru = obj.thru;
                break;
            default :
                throw new javax.jdo.JDOFatalInternalException(
                    "Illegal Field");
        }
    }

    protected final void jdoPreSerialize()
    {
        javax.jdo.spi.StateManager _pc_sm = jdoStateManager;
        if (_pc_sm == null)
            return;
        _pc_sm.preSerialize(this);
    }

    private static final java.lang.Class jdoPersistenceCapableSuperclass =
        null;

    static {
        if (ValidityPeriod.validityPeriodClass == null) {
            validityPeriodClass = loadClass("com.id.shared.app.persist.ValidityPeriod");
        }
        javax.jdo.spi.JDOImplHelper.registerClass(
            ValidityPeriod.validityPeriodClass,
            jdoFieldNames,
            jdoFieldTypes,
            jdoFieldFlags,
            jdoPersistenceCapableSuperclass,
            new ValidityPeriod());
    }

    private static
    java.lang.Class validityPeriodClass;

    private static
    java.lang.Class loadClass(java.lang.String className)
    {
        try {
            return java.lang.Class  .  forName(className);
        }
        catch (java.lang.Throwable ex) {
            throw rethrow(ex);
        }
    }

    private
    java.lang.Object jdoSuperClone()
    {
        try {
            ValidityPeriod clone = (ValidityPeriod) super .clone();
            clone.jdoFlags = 0;
            clone.jdoStateManager = null;
            return clone;
        }
        catch (java.lang.Throwable ex) {
            throw rethrow(ex);
        }
    }

    protected static int jdoGetManagedFieldCount()
    {
        return 2 + ValidityPeriod.jdoInheritedFieldCount;
    }

    public javax.jdo.spi.PersistenceCapable jdoNewInstance(
        javax.jdo.spi.StateManager sm,
        java.lang.Object oid)
    {
        ValidityPeriod result = new ValidityPeriod();
        result.jdoFlags = javax.jdo.spi.PersistenceCapable.LOAD_REQUIRED;
        result.jdoStateManager = sm;
        return result;
    }

    public javax.jdo.spi.PersistenceCapable jdoNewInstance(
        javax.jdo.spi.StateManager sm)
    {
        ValidityPeriod result = new ValidityPeriod();
        result.jdoFlags = javax.jdo.spi.PersistenceCapable.LOAD_REQUIRED;
        result.jdoStateManager = sm;
        return result;
    }

    public java.lang.Object jdoNewObjectIdInstance()
    {
        return null;
    }

    public java.lang.Object jdoNewObjectIdInstance(java.lang.String key)
    {
        return null;
    }

    public void jdoCopyKeyFieldsToObjectId(
        javax.jdo.spi.PersistenceCapable.ObjectIdFieldSupplier fs,
        java.lang.Object oid)
    {}

    public void jdoCopyKeyFieldsToObjectId(java.lang.Object oid)
    {}

    public void jdoCopyKeyFieldsFromObjectId(
        javax.jdo.spi.PersistenceCapable.ObjectIdFieldConsumer fc,
        java.lang.Object oid)
    {}

    public void jdoCopyKeyFieldsFromObjectId(java.lang.Object oid)
    {}

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable>
    java.lang.RuntimeException rethrow(java.lang.Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    public static final long _pt_persistentClassUID = -1869133077657832553L;
    public static final long serialVersionUID = -5916447486136839153L;

}
