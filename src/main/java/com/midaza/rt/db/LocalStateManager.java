/*
 * Tracks the JDO lifecycle state of one persistence-capable instance and answers the StateManager
 * queries (dirty, new, deleted, transactional, persistent, field flags) by switching on that
 * single state value. The manager is also the instance's own identity: equals, hashCode and the
 * _pt_ accessors use the lval/hval pair and class id from the constructor, and getRef returns
 * this. Reads and field writes are reported to the owning LocalPersistenceManager, which is told
 * whether a transaction is active, and setState keeps that manager's clean-object list and the
 * instance's JDO flags in step. A chain of Restorable snapshots, each tagged with a transaction
 * section from the bookkeeper, is pushed by takeSnapshot, popped by restoreSnapshot and passed to
 * the enclosing section by adoptSnapshot. A small bit mask records which of the read, upgrade and
 * write locks are held.
 */
package com.midaza.rt.db;

import com.bralevo.spi.ExtendedPersistenceManager;
import com.bralevo.spi.JDOPersistenceStates;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class LocalStateManager implements JDOPersistenceStates,
        ExtendedStateManager, Referencable
{
    /**
     * Distinct single bits (16, 32 and 64), so the three lock kinds can be combined in lockState
     * and tested independently with isLocked.
     */
    public static final short _PT_READ_LOCK = 1 << 4;
    public static final short _PT_UPGRADE_LOCK = 1 << 5;
    public static final short _PT_WRITE_LOCK = 1 << 6;

    /**
     * Starts as TRANSIENT.
     */
    private short state = TRANSIENT;
    /**
     * Bit set of the _PT_*_LOCK masks currently held; 0 means no lock is held.
     */
    private short lockState = 0;
    private final LocalPersistenceManager pm;
    private final PersistenceCapable myPc;
    /**
     * Head of a chain of snapshots: each new Snapshot is built with the previous head, so restore
     * or forget hands back the next one down.
     */
    private Restorable myRestorable;
    /**
     * Transaction section the next snapshot will be tagged with; re-read from the bookkeeper after
     * every snapshot operation.
     */
    private TransactionSection myTxnSection;
    private static String UNUSEABLE_ERROR_MSG = "Object not useable any more: ";
    /**
     * hval and lval together make up this object's identity for equals and toLong; hashCode uses
     * lval alone.
     */
    private final short hval;
    private final int lval;
    /**
     * Not final: _pt_setClassId can change it after construction.
     */
    private int classId = 0;

    /**
     * myPc and pm are stored before jdoReplaceStateManager, so any callback from the instance
     * during that call already sees them; lval, hval and classId are assigned only afterwards. A
     * null myPc skips registration.
     */
    protected LocalStateManager(LocalPersistenceManager pm,
            PersistenceCapable myPc, int l, short h, int pc_ClassId)
    {
        this.myPc = myPc;
        this.pm = pm;
        if (myPc != null)
            myPc.jdoReplaceStateManager(this);
        lval = l;
        hval = h;
        classId = pc_ClassId;
    }

    /**
     * Requires pm.getTransaction() to return a transaction, because the bookkeeper is reached
     * through it.
     */
    private void updateTxnSection()
    {
        myTxnSection = pm.getTransaction().getBookkeeper()
                .getCurrentTransactionSection();
    }

    protected static void unimp()
    {
        throw new RuntimeException("not implemented");
    }

    // JDO flags: 1 = load required, 0 = read/write ok, -1 = read ok
    public final byte replacingFlags(PersistenceCapable pc)
    {
        // Deleted, hollow, nontransactional and UNUSABLE states route every field access through
        // the manager; freshly created or freshly dirtied states allow direct reads and writes;
        // the clean, pending, flushed and notify states allow direct reads only, so the next
        // assignment still reaches a setXxxField method. For example PERSISTENT_CLEAN gives -1.
        switch (state)
        {
        case PERSISTENT_HOLLOW_DELETED_FRESH:
        case PERSISTENT_READ_DELETED_FRESH:
        case PERSISTENT_DELETED_PENDING:
        case PERSISTENT_DELETED_FLUSHED:
        case PERSISTENT_NEW_DELETED_FRESH:
        case PERSISTENT_NEW_DELETED_PENDING:
        case PERSISTENT_NEW_DELETED_FLUSHED:
        case HOLLOW:
        case PERSISTENT_NON_TRANSACTIONAL:
        case PERSISTENT_NEW_FLUSHED_DELETED_FRESH:
        case PERSISTENT_NEW_FLUSHED_DELETED_PENDING:
        case PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED:
        case UNUSABLE:
            return 1;

        case TRANSIENT:
        case PERSISTENT_NEW_FRESH:
        case PERSISTENT_NEW_PROVISIONAL_FRESH:
        case PERSISTENT_DIRTY_FRESH:
        case TRANSIENT_DIRTY:
            return 0;

        case PERSISTENT_NEW_PENDING:
        case PERSISTENT_NEW_FLUSHED:
        case PERSISTENT_NEW_NOTIFY:
        case PERSISTENT_NEW_PROVISIONAL_PENDING:
        case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
        case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
        case TRANSIENT_DIRTY_NOTIFY:
        case PERSISTENT_DIRTY_PENDING:
        case PERSISTENT_DIRTY_FLUSHED:
        case PERSISTENT_DIRTY_NOTIFY:
        case PERSISTENT_CLEAN:
        case TRANSIENT_CLEAN:
        case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
        case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
        case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
        case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
            return -1;
        }

        // Every value not listed above ends here with a runtime error. UNUSABLE is listed above and
        // returns 1.
        throw bindingSupport().runtime("unexpected state " + getState()
                + " of " + pc).Throw();
    }

    /**
     * Accepts any replacement: the instance switches to whatever sm it offers.
     */
    public StateManager replacingStateManager(PersistenceCapable pc,
            StateManager sm)
    {
        return sm;
    }

    public final boolean isDirty(PersistenceCapable pc)
    {
        // Any state not listed returns false, for example PERSISTENT_CLEAN or
        // PERSISTENT_DELETED_PENDING.
        switch (state)
        {
        case PERSISTENT_HOLLOW_DELETED_FRESH:
        case PERSISTENT_READ_DELETED_FRESH:
        case PERSISTENT_NEW_FRESH:
        case PERSISTENT_NEW_PENDING:
        case PERSISTENT_NEW_FLUSHED:
        case PERSISTENT_NEW_DELETED_FRESH:
        case PERSISTENT_NEW_NOTIFY:
        case PERSISTENT_NEW_PROVISIONAL_FRESH:
        case PERSISTENT_NEW_PROVISIONAL_PENDING:
        case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
        case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
        case TRANSIENT_DIRTY_NOTIFY:
        case PERSISTENT_DIRTY_FRESH:
        case PERSISTENT_DIRTY_NOTIFY:
        case TRANSIENT_DIRTY:
        case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
        case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
        case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
        case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
            return true;

        // errorUnusable always throws, so for UNUSABLE the break and the final return are never
        // reached; the same holds in the other query methods.
        case UNUSABLE:
            errorUnusable();
            break;
        }
        return false;
    }

    public final boolean isTransactional(PersistenceCapable pc)
    {
        // Works by exclusion: only TRANSIENT, HOLLOW and PERSISTENT_NON_TRANSACTIONAL report
        // false, so TRANSIENT_CLEAN, every deleted state and any unlisted value report true.
        switch (state)
        {
        case TRANSIENT:
        case HOLLOW:
        case PERSISTENT_NON_TRANSACTIONAL:
            return false;

        case UNUSABLE:
            errorUnusable();
            break;
        }

        return true;
    }

    public final boolean isPersistent(PersistenceCapable pc)
    {
        // By exclusion again: only the four transient states return false, so HOLLOW and
        // PERSISTENT_NON_TRANSACTIONAL count as persistent.
        switch (state)
        {
        case TRANSIENT:
        case TRANSIENT_DIRTY_NOTIFY:
        case TRANSIENT_CLEAN:
        case TRANSIENT_DIRTY:
            return false;

        case UNUSABLE:
            errorUnusable();
            break;
        }

        return true;
    }

    public final boolean isNew(PersistenceCapable pc)
    {
        // True for every PERSISTENT_NEW_* state, including the provisional and deleted ones;
        // PERSISTENT_CLEAN and PERSISTENT_DIRTY_* return false.
        switch (state)
        {
        case PERSISTENT_NEW_FRESH:
        case PERSISTENT_NEW_PENDING:
        case PERSISTENT_NEW_FLUSHED:
        case PERSISTENT_NEW_DELETED_FRESH:
        case PERSISTENT_NEW_NOTIFY:
        case PERSISTENT_NEW_DELETED_PENDING:
        case PERSISTENT_NEW_PROVISIONAL_FRESH:
        case PERSISTENT_NEW_DELETED_FLUSHED:
        case PERSISTENT_NEW_PROVISIONAL_PENDING:
        case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
        case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
        case PERSISTENT_NEW_FLUSHED_DELETED_FRESH:
        case PERSISTENT_NEW_FLUSHED_DELETED_PENDING:
        case PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED:
        case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
        case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
        case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
        case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
            return true;

        case UNUSABLE:
            errorUnusable();
            break;
        }
        return false;
    }

    public final boolean isDeleted(PersistenceCapable pc)
    {
        // True for every state whose name contains DELETED, whether the object was new or already
        // stored.
        switch (state)
        {
        case PERSISTENT_HOLLOW_DELETED_FRESH:
        case PERSISTENT_READ_DELETED_FRESH:
        case PERSISTENT_DELETED_PENDING:
        case PERSISTENT_DELETED_FLUSHED:
        case PERSISTENT_NEW_DELETED_FRESH:
        case PERSISTENT_NEW_DELETED_PENDING:
        case PERSISTENT_NEW_DELETED_FLUSHED:
        case PERSISTENT_NEW_FLUSHED_DELETED_FRESH:
        case PERSISTENT_NEW_FLUSHED_DELETED_PENDING:
        case PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED:
            return true;

        case UNUSABLE:
            errorUnusable();
            break;
        }
        return false;
    }

    public final void makeDirty(PersistenceCapable pc, String field)
    {
        // Applies the same active-transaction test as getUpdater but builds no updater; a missing
        // or inactive transaction counts as outside.
        LocalTransaction currentTxn = getLocalPersistenceManager()
                .getTransaction();
        if (currentTxn != null && currentTxn.isActive())
            getLocalPersistenceManager().writeFieldInTransaction(this);
        else
            getLocalPersistenceManager().writeFieldOutsideTransaction(this);
    }

    public final Object getObjectId(PersistenceCapable pc)
    {
        // Returns null for the four transient states and when asked about an instance other than
        // the one this manager owns.
        switch (state)
        {
        case TRANSIENT:
        case TRANSIENT_DIRTY_NOTIFY:
        case TRANSIENT_CLEAN:
        case TRANSIENT_DIRTY:
            return null;

        case UNUSABLE:
            errorUnusable();
            return null;
        }

        if (getPersistenceCapable() != pc)
            return null;

        Referencable id = getRef();
        // Wraps the identity in a new LookupReference, so the caller gets a separate value rather
        // than the manager itself.
        return id != null ? new LookupReference(id) : null;
    }

    /**
     * Unlike getObjectId, checks no state and hands back the manager itself, so a transient owner
     * still gets a non-null id.
     */
    final Referencable getInternalObjectId(PersistenceCapable pc)
    {
        if (getPersistenceCapable() != pc)
            return null;
        return getRef();
    }

    public final Identifiable getId()
    {
        return getRef();
    }

    /**
     * The manager is its own Referencable identity; getId, getObjectId() and getInternalObjectId
     * all end here.
     */
    public final Referencable getRef()
    {
        return this;
    }

    /**
     * Packs hval unsigned into bits 32 to 47 and lval unsigned into the low 32 bits: hval 1 with
     * lval -1 gives 8589934591.
     */
    final protected long getIdAsLong()
    {
        return LookupObjectId.toLong(this);
    }

    public Object getTransactionalObjectId(PersistenceCapable pc)
    {
        unimp();
        return null;
    }

    /**
     * Reports the read to pm, then reports every field as loaded; under the JDO enhancement
     * contract a true result lets the instance return its own field value without calling
     * getXxxField.
     */
    public final boolean isLoaded(PersistenceCapable pc, int fieldNumber)
    {
        pm.read(this);
        return true;
    }

    /**
     * Reports a read to pm before the instance is serialized, the same call isLoaded makes.
     */
    public void preSerialize(PersistenceCapable pc)
    {
        pm.read(this);
    }

    /* ************************************************************ */
    /* NORMAL GETTER METHODS FOR PERSISTENT OBJECT COLLABORATION */
    /* ************************************************************ */
    public boolean getBooleanField(PersistenceCapable pc, int i,
            boolean oldValue)
    {
        unimp();
        return false;
    }

    public char getCharField(PersistenceCapable pc, int i, char oldValue)
    {
        unimp();
        return 'a';
    }

    public byte getByteField(PersistenceCapable pc, int i, byte oldValue)
    {
        unimp();
        return 0;
    }

    public short getShortField(PersistenceCapable pc, int i, short oldValue)
    {
        unimp();
        return 0;
    }

    public int getIntField(PersistenceCapable pc, int i, int oldValue)
    {
        unimp();
        return 0;
    }

    public long getLongField(PersistenceCapable pc, int i, long oldValue)
    {
        unimp();
        return 0;
    }

    public float getFloatField(PersistenceCapable pc, int i, float oldValue)
    {
        unimp();
        return 0;
    }

    public double getDoubleField(PersistenceCapable pc, int i, double oldValue)
    {
        unimp();
        return 0;
    }

    public String getStringField(PersistenceCapable pc, int i, String oldValue)
    {
        unimp();
        return null;
    }

    public Object getObjectField(PersistenceCapable pc, int i, Object oldValue)
    {
        unimp();
        return null;
    }

    /**
     * The write is reported to pm before the FieldUpdateStateManager is created, so whatever pm
     * does on a write happens while the old field value is still in place. A new updater is made
     * on every setter call.
     */
    private FieldUpdateStateManager getUpdater()
    {
        LocalTransaction currentTxn = getLocalPersistenceManager()
                .getTransaction();
        if (currentTxn != null && currentTxn.isActive())
            getLocalPersistenceManager().writeFieldInTransaction(this);
        else
            getLocalPersistenceManager().writeFieldOutsideTransaction(this);
        return new FieldUpdateStateManager(this);
    }

    /* ************************************************************ */
    /* NORMAL SETTER METHODS FOR PERSISTENT OBJECT COLLABORATION */
    /* ************************************************************ */
    public void setBooleanField(PersistenceCapable pc, int i, boolean oldValue,
            boolean newValue)
    {
        // oldValue is not passed on; the updater receives only the new value, the instance and the
        // field number.
        getUpdater().replace(newValue, pc, i);
    }

    public void setCharField(PersistenceCapable pc, int i, char oldValue,
            char newValue)
    {
        getUpdater().replace(newValue, pc, i);
    }

    public void setByteField(PersistenceCapable pc, int i, byte oldValue,
            byte newValue)
    {
        getUpdater().replace(newValue, pc, i);
    }

    public void setShortField(PersistenceCapable pc, int i, short oldValue,
            short newValue)
    {
        getUpdater().replace(newValue, pc, i);
    }

    public void setIntField(PersistenceCapable pc, int i, int oldValue,
            int newValue)
    {
        getUpdater().replace(newValue, pc, i);
    }

    public void setLongField(PersistenceCapable pc, int i, long oldValue,
            long newValue)
    {
        getUpdater().replace(newValue, pc, i);
    }

    public void setFloatField(PersistenceCapable pc, int i, float oldValue,
            float newValue)
    {
        getUpdater().replace(newValue, pc, i);
    }

    public void setDoubleField(PersistenceCapable pc, int i, double oldValue,
            double newValue)
    {
        getUpdater().replace(newValue, pc, i);
    }

    public void setStringField(PersistenceCapable pc, int i, String oldValue,
            String newValue)
    {
        getUpdater().replace(newValue, pc, i);
    }

    public void setObjectField(PersistenceCapable pc, int i, Object oldValue,
            Object newValue)
    {
        getUpdater().replace(newValue, pc, i);
    }

    public void providedBooleanField(PersistenceCapable pc, int i, boolean value)
    {
        unimp();
    }

    public void providedCharField(PersistenceCapable pc, int i, char value)
    {
        unimp();
    }

    public void providedByteField(PersistenceCapable pc, int i, byte value)
    {
        unimp();
    }

    public void providedShortField(PersistenceCapable pc, int i, short value)
    {
        unimp();
    }

    public void providedIntField(PersistenceCapable pc, int i, int value)
    {
        unimp();
    }

    public void providedLongField(PersistenceCapable pc, int i, long value)
    {
        unimp();
    }

    public void providedFloatField(PersistenceCapable pc, int i, float value)
    {
        unimp();
    }

    public void providedDoubleField(PersistenceCapable pc, int i, double value)
    {
        unimp();
    }

    public void providedStringField(PersistenceCapable pc, int i, String value)
    {
        unimp();
    }

    public void providedObjectField(PersistenceCapable pc, int i, Object value)
    {
        unimp();
    }

    public boolean replacingBooleanField(PersistenceCapable pc, int fieldNum)
    {
        unimp();
        return false;
    }

    public char replacingCharField(PersistenceCapable pc, int fieldNum)
    {
        unimp();
        return 'a';
    }

    public byte replacingByteField(PersistenceCapable pc, int fieldNum)
    {
        unimp();
        return 0;
    }

    public short replacingShortField(PersistenceCapable pc, int fieldNum)
    {
        unimp();
        return 0;
    }

    public int replacingIntField(PersistenceCapable pc, int fieldNum)
    {
        unimp();
        return 0;
    }

    public long replacingLongField(PersistenceCapable pc, int fieldNum)
    {
        unimp();
        return 0;
    }

    public float replacingFloatField(PersistenceCapable pc, int fieldNum)
    {
        unimp();
        return 0;
    }

    public double replacingDoubleField(PersistenceCapable pc, int fieldNum)
    {
        unimp();
        return 0;
    }

    public String replacingStringField(PersistenceCapable pc, int fieldNum)
    {
        unimp();
        return null;
    }

    public Object replacingObjectField(PersistenceCapable pc, int fieldNum)
    {
        unimp();
        return null;
    }

    public final short getState()
    {
        return state;
    }

    // PERSISTENT_CLEAN is tracked by the persistence manager
    final void setState(short value)
    {
        // Leaving PERSISTENT_CLEAN removes the object from the manager's PERSISTENT_CLEAN
        // tracking, and entering it adds it. Setting PERSISTENT_CLEAN while already in it skips
        // the removal and enlists again.
        if (state == PERSISTENT_CLEAN && value != PERSISTENT_CLEAN)
        {
            pm.delistPersistentClean(this);
        }
        if (value == PERSISTENT_CLEAN)
            pm.enlistPersistentClean(this);
        debugStates(state, value);
        state = value;
        // Runs after state is assigned, so when the instance asks replacingFlags again it gets the
        // flag for the new state; myPc must be non-null here.
        myPc.jdoReplaceFlags();
    }

    public final int getClassId()
    {
        return _pt_getClassId();
    }

    public final PersistenceCapable getPersistenceCapable()
    {
        return myPc;
    }

    public final LocalPersistenceManager getLocalPersistenceManager()
    {
        return pm;
    }

    public final ExtendedPersistenceManager getPersistenceManager()
    {
        return pm;
    }

    /**
     * This manager is the base level (getTxnNestingLevel returns 1), so there is no earlier level
     * to return.
     */
    public final LocalStateManager getPrevious()
    {
        throw new RuntimeException("already on lowest nesting level");
    }

    public final LocalStateManager getLocalStateManager()
    {
        return this;
    }

    public final BindingSupport bindingSupport()
    {
        return getLocalPersistenceManager().bindingSupport();
    }

    public int getTxnNestingLevel()
    {
        return 1;
    }

    public final boolean isHollow()
    {
        return getState() == HOLLOW;
    }

    public final boolean isPersistentNonTransactional()
    {
        return getState() == PERSISTENT_NON_TRANSACTIONAL;
    }

    void refresh(PersistenceCapable pc)
    {
    }

    /**
     * True when any bit of mask is held: with lockState 80 (read and write),
     * isLocked(_PT_UPGRADE_LOCK) is false while a mask of read plus upgrade (48) is true.
     */
    public final boolean isLocked(short mask)
    {
        return (lockState & mask) != 0;
    }

    final void setLock(short mask)
    {
        lockState |= mask;
    }

    final void unsetLock(short mask)
    {
        // Clears only the bits in mask; other held locks stay set.
        lockState &= ~mask;
    }

    final void clearLocks()
    {
        lockState = 0;
    }

    public final short getLocks()
    {
        return lockState;
    }

    public final LocalTransaction getTransaction()
    {
        // Null when the manager was constructed without a persistence manager.
        LocalPersistenceManager pm = getLocalPersistenceManager();
        return pm == null ? null : pm.getTransaction();
    }

    public PersistenceManager getPersistenceManager(PersistenceCapable pc)
    {
        LocalPersistenceManager pm = getLocalPersistenceManager();
        // Tells pm which state manager handles pc before pm is handed out; with a null pm, returns
        // null.
        if (pm != null)
            pm.hereIsStateManager(this, pc);
        return pm;
    }

    public boolean isTerminated()
    {
        return false;
    }

    void takeSnapshot()
    {
        // The new head keeps the section recorded before this call and the old head; myTxnSection
        // then moves to the bookkeeper's current section for the next snapshot.
        myRestorable = new Snapshot(this, getTxnSection(), myRestorable);
        updateTxnSection();
    }

    void takeSnapshot(PersistenceCapable pc)
    {
        // Same as takeSnapshot(), but the Snapshot also receives the owned instance and the given
        // pc.
        myRestorable = new Snapshot(this, getPersistenceCapable(), pc,
                getTxnSection(), myRestorable);
        updateTxnSection();
    }

    void forgetSnapshot()
    {
        // Drops the whole chain at once, not just the head.
        myRestorable = null;
    }

    public boolean restoreSnapshot()
    {
        // With no snapshot nothing changes and false is returned; otherwise the head becomes
        // whatever restore() hands back.
        if (myRestorable != null)
        {
            myRestorable = myRestorable.restore();
            updateTxnSection();
            return true;
        } else
        {
            return false;
        }
    }

    public void adoptSnapshot()
    {
        // The section is read first because the decision below uses its predecessor; this runs
        // even with no snapshot, so an active transaction is needed either way.
        updateTxnSection();
        if (myRestorable != null)
        {
            // If the chain has no snapshot for the enclosing section, the head is moved there by
            // adopt; if it already has one, the head is dropped through forget and the remainder
            // kept.
            if (!myRestorable.hasPredecessorFor(myTxnSection.getPrevious()))
            {
                myRestorable.adopt(myTxnSection.getPrevious());
            } else
            {
                myRestorable = myRestorable.forget();
            }
        }
    }

    final void setTxnSection(TransactionSection ref)
    {
        // Sets the section directly; the next takeSnapshot tags its snapshot with this value.
        myTxnSection = ref;
    }

    private final TransactionSection getTxnSection()
    {
        return myTxnSection;
    }

    protected final void printStateTransition(int from, int to)
    {
        // Writes the transition to standard output, for example " <ref> HOLLOW ->
        // PERSISTENT_CLEAN".
        System.out.println(" " + getRef() + " " + stateName(from) + " -> "
                + stateName(to));
    }

    private final void debugStates(int from, int to)
    {
    }

    public String getDump()
    {
        // Identity followed by the string form of the snapshot chain head.
        return getRef() + ": " + myRestorable;
    }

    static String stateName(int state)
    {
        // A value matching no case comes back as <UNKNOWN>(value), so this never fails on an
        // unexpected state.
        String name = "<UNKNOWN>(" + state + ")";
        switch (state)
        {
        case PERSISTENT_HOLLOW_DELETED_FRESH:
            name = "PERSISTENT_HOLLOW_DELETED_FRESH";
            break;
        case TRANSIENT:
            name = "TRANSIENT";
            break;
        case PERSISTENT_READ_DELETED_FRESH:
            name = "PERSISTENT_READ_DELETED_FRESH";
            break;
        case PERSISTENT_NEW_FRESH:
            name = "PERSISTENT_NEW_FRESH";
            break;
        case PERSISTENT_DELETED_PENDING:
            name = "PERSISTENT_DELETED_PENDING";
            break;
        case PERSISTENT_NEW_PENDING:
            name = "PERSISTENT_NEW_PENDING";
            break;
        case PERSISTENT_DELETED_FLUSHED:
            name = "PERSISTENT_DELETED_FLUSHED";
            break;
        case PERSISTENT_NEW_FLUSHED:
            name = "PERSISTENT_NEW_FLUSHED";
            break;
        case PERSISTENT_NEW_DELETED_FRESH:
            name = "PERSISTENT_NEW_DELETED_FRESH";
            break;
        case PERSISTENT_NEW_NOTIFY:
            name = "PERSISTENT_NEW_NOTIFY";
            break;
        case PERSISTENT_NEW_DELETED_PENDING:
            name = "PERSISTENT_NEW_DELETED_PENDING";
            break;
        case PERSISTENT_NEW_PROVISIONAL_FRESH:
            name = "PERSISTENT_NEW_PROVISIONAL_FRESH";
            break;
        case PERSISTENT_NEW_DELETED_FLUSHED:
            name = "PERSISTENT_NEW_DELETED_FLUSHED";
            break;
        case PERSISTENT_NEW_PROVISIONAL_PENDING:
            name = "PERSISTENT_NEW_PROVISIONAL_PENDING";
            break;
        case HOLLOW:
            name = "HOLLOW";
            break;
        case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
            name = "PERSISTENT_NEW_PROVISIONAL_FLUSHED";
            break;
        case PERSISTENT_NON_TRANSACTIONAL:
            name = "PERSISTENT_NON_TRANSACTIONAL";
            break;
        case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
            name = "PERSISTENT_NEW_PROVISIONAL_NOTIFY";
            break;
        case TRANSIENT_DIRTY_NOTIFY:
            name = "TRANSIENT_DIRTY_NOTIFY";
            break;
        case PERSISTENT_DIRTY_FRESH:
            name = "PERSISTENT_DIRTY_FRESH";
            break;
        case PERSISTENT_NEW_FLUSHED_DELETED_FRESH:
            name = "PERSISTENT_NEW_FLUSHED_DELETED_FRESH";
            break;
        case PERSISTENT_DIRTY_PENDING:
            name = "PERSISTENT_DIRTY_PENDING";
            break;
        case PERSISTENT_NEW_FLUSHED_DELETED_PENDING:
            name = "PERSISTENT_NEW_FLUSHED_DELETED_PENDING";
            break;
        case PERSISTENT_DIRTY_FLUSHED:
            name = "PERSISTENT_DIRTY_FLUSHED";
            break;
        case PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED:
            name = "PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED";
            break;
        case PERSISTENT_DIRTY_NOTIFY:
            name = "PERSISTENT_DIRTY_NOTIFY";
            break;
        case UNUSABLE:
            name = "UNUSABLE";
            break;
        case PERSISTENT_CLEAN:
            name = "PERSISTENT_CLEAN";
            break;
        case TRANSIENT_CLEAN:
            name = "TRANSIENT_CLEAN";
            break;
        case TRANSIENT_DIRTY:
            name = "TRANSIENT_DIRTY";
            break;
        case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
            name = "PERSISTENT_NEW_FLUSHED_DIRTY_FRESH";
            break;
        case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
            name = "PERSISTENT_NEW_FLUSHED_DIRTY_PENDING";
            break;
        case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
            name = "PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED";
            break;
        case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
            name = "PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY";
            break;
        default:
            break;
        }

        return name;
    }

    void errorUnusable(String message)
    {
        // Builds "Object not useable any more: " plus the identity, adding " (message)" when a
        // message is given.
        if (message != null)
            message = UNUSEABLE_ERROR_MSG + getRef() + " (" + message + ")";
        else
            message = UNUSEABLE_ERROR_MSG + getRef();
        // Always throws, using the retryable runtime error kind from bindingSupport.
        throw bindingSupport().canRetryRuntime(message).Throw();
    }

    void errorUnusable()
    {
        errorUnusable(null);
    }

    public final int _pt_getClassId()
    {
        return this.classId;
    }

    public int _pt_getBlkId()
    {
        // Always 0, so block id plays no part in this manager's identity.
        return 0;
    };

    public final int _pt_getLVal()
    {
        return this.lval;
    };

    public final void _pt_setClassId(int value)
    {
        this.classId = value;
    }

    public final short _pt_getHVal()
    {
        return this.hval;
    };

    public final boolean equals(final Object o)
    {
        // Any Identifiable with the same lval and hval is equal, including a plain LookupObjectId;
        // block id and class id are not compared.
        if (!(o instanceof Identifiable))
            return false;

        if (o == this)
            return true;

        final Identifiable id = (Identifiable) o;
        return id._pt_getLVal() == this.lval && id._pt_getHVal() == this.hval;
    }

    public final int hashCode()
    {
        // Uses lval only, which stays consistent with equals since equal objects share lval.
        return this.lval;
    }

    public long getSeal()
    {
        return 0;
    }

    public final Object getObjectId()
    {
        // Unlike getObjectId(pc), returns the manager itself with no state check and no wrapping.
        return getRef();
    }

}
