/*
 * Wraps a native cursor from ExtentMethods over the stored instances of one class, with or without
 * subclasses, and offers positioning, key search, range selection, filtering and queries on it.
 * Each native call holds the current POETTransaction's sync object, checks the handle first, and
 * turns LibraryRuntimeException into the binding's exception. The cursor state is split between
 * the native handle and posFlags (RESET, UNDERFLOW, OVERFLOW, or 0 for positioned), which seek,
 * advance, previous, reset and finish keep in step. Key searches build native search specs from
 * the type codes that setIndex returns. The SelectRangeResult iterator walks a second extent, so
 * this one keeps its position.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.Date;
import com.midaza.jdo.Time;
import com.midaza.rt.backend.poet.ExtentMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalExtent;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.Referencable;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * Description: Implemenatation of LocalExtent for the PoetJava backend.
 */
public class POETExtent extends LocalExtent
{
    /**
     * Origins for the native seek: from the first element, from the current position, or from the
     * last element.
     */
    public final static int PtSTART = 0;
    public final static int PtCURRENT = 1;
    public final static int PtEND = 2;

    /**
     * Values of posFlags. A value of 0, which has no constant, means the cursor stands on an
     * element; UNDERFLOW is before the first, OVERFLOW past the last, and RESET not yet
     * positioned.
     */
    final static short UNDERFLOW = 1;
    final static short OVERFLOW = 2;
    final static short RESET = 3;
    /**
     * Native extent handle. The values 0 and 1 are error results that check() turns into
     * exceptions, and dispose() sets the handle back to 0.
     */
    private long extentHdl;
    /**
     * Comparison mode passed to the native search in findKey. It stays 0 unless the transaction
     * asks for the compound key behavior set up in the constructor.
     */
    private int cmpOp;
    /**
     * One native type code per index key component, filled by setIndex. Before any index is set,
     * the single code 15 makes addSearch treat a key as a persistent object or object id.
     */
    private int[] indexTypeId = new int[] { 15 };
    private LocalPersistenceManager pcManager;
    private int classId;
    /**
     * -1 means no read ahead is set. current() forces a read only when this is 0 or more, and
     * transactionPrePrepare re-applies it only when it is above 0.
     */
    int readAhead = -1;
    private short posFlags = RESET;
    /**
     * Lock retry settings read from the database in the constructor. seekInternal makes at most
     * retryCount attempts and sleeps retryDelay milliseconds between them.
     */
    private int retryCount;
    private int retryDelay;

    /**
     * Reads the retry settings, picks the compare mode, resolves the class id, then opens the
     * native handle and binds to the transaction, in that order.
     */
    protected POETExtent(LocalPersistenceManager pm,
                         String name, boolean useSubclasses)
    {
	super(pm, name, useSubclasses);

	pcManager = pm;

	retryCount = pm.getDatabase().getLockRetryCount();
	retryDelay = pm.getDatabase().getLockRetryDelay();

	POETTransaction t = (POETTransaction)pm.getTransaction();

	if (t.findKeyMissingCompoundComponentsFails()) {
	    // Compound keys: if a component is missing, the key is true
	    // as long as all components that are present are true. Ex.:
	    // we can select the only key where city.name is "Livingston"
	    // and city.lastChanged is unset.

	    // To get this functionality, missing components are left set
	    // to null. In order for the DB to find such records, we must
	    // then remove the EXACT constraint.
	    cmpOp = 1;
	};

	// The class id must be set before initHandle, which passes it to the numeric init.
	this.classId = pm.getClassManager().getClassId(name);
	// Starts unpositioned, so the first relative seek begins at the start.
	reset();
	initHandle();
	bindTo(t);
    }

    /**
     * Tries a numeric extent keyed by classId first. If the native library raises an error, it
     * falls back to an extent opened by class name, and a failure of that fallback is converted
     * and thrown. A handle of 0 or 1 from either call is rejected by check().
     */
    protected void initHandle()
    {
	POETTransaction t = (POETTransaction)pcManager.getTransaction();

	synchronized(t.getSyncObject()) {

	    try {
		// Check whether we can create a numeric extent.
		extentHdl = ExtentMethods._initNumeric(t.hdl, classId,
						       t.db.hdl,
						       subclasses);
		if (extentHdl == 0L || extentHdl == 1L) {
		    check();
		};
	    } catch (LibraryRuntimeException e) {
		// For whatever reason, we got an error - try a plain extent

		try {
		    extentHdl = ExtentMethods._init(t.hdl, getClassName(),
						    "PtJava", t.db.hdl,
						    subclasses);
		    if (extentHdl == 0L || extentHdl == 1L) {
			check();
		    };

		} catch (LibraryRuntimeException f) {
		    throw ExceptionConverter.convert(f, pcManager.bindingSupport()).Throw();
		};
	    };

	} // synchronized (t.getSyncObject())
    }

    public LocalPersistenceManager getPersistenceManager()
    {
	return pcManager;
    }

    /**
     * Guards every native call. A zero handle (never opened, or disposed) means no active
     * transaction, and 1 means the native side refused a non-polymorphic extent.
     */
    public void check()
    {
	if (extentHdl == 0L) {
	    throw pcManager.bindingSupport().noActiveTransaction().Throw();
	};

	if (extentHdl == 1L) {
	    // A non-polymorphic query was requested on a non-final class.
	    throw pcManager.bindingSupport().unsupported("Non-polymorphic extents on non-final classes are not supported.").Throw();
	};
    }

    /**
     * The count comes from the native cardinality call made under the sync lock.
     */
    public int size()
    {
	POETTransaction t = (POETTransaction)pcManager.getTransaction();
	synchronized(t.getSyncObject()) {

	    check();

	    try {
		return ExtentMethods._cardinality(t.getHdl(), extentHdl);
	    } catch (LibraryRuntimeException e) {
		throw ExceptionConverter.convert(e, pcManager.bindingSupport()).Throw();
	    }
	}
    }

    /**
     * Goes through the lock retry loop. advance and previous read the result as whether the cursor
     * still stands on an element.
     */
    public boolean seek(int origin, int offset)
    {
	return seekInternal(origin, offset);
    }

    /**
     * Releases the native current element without taking the sync lock. It runs after a forced
     * read in current() and before the transaction prepares.
     */
    private void forgetCurrent()
    {
	try {
	    ExtentMethods._forgetCurrent((((POETTransaction)
					   pcManager.getTransaction()).getHdl()),
					 extentHdl);
	} catch (LibraryRuntimeException e) {
	    throw ExceptionConverter.convert(e, pcManager.bindingSupport()).Throw();
	}
    }

    /**
     * Retries only when the binding reports that a lock was not granted; any other exception, or a
     * failure on the last allowed attempt, is rethrown. Example: with retryCount 3, attempts run
     * with retr 0, 1 and 2, and the third failure brings ++retr to 3 and throws. A retryCount of 0
     * or 1 allows a single attempt.
     */
    private boolean seekInternal(int origin, int offset)
    {
	int retr = 0;
	for (;;)
	    try {
		return _seekInternal(origin, offset);

	    } catch (RuntimeException e) {
		if (++retr >= retryCount ||
		    !pcManager.bindingSupport().isLockNotGranted(e))
		    throw e;

		// The failed attempt may already have moved the cursor, so a retry only re-reads the
		// current position instead of applying the offset again.
		origin = PtCURRENT;
		offset = 0;

		try {
		    // An interrupt during the wait ends the retries; the flag is set again for the caller.
		    Thread.sleep(retryDelay);
		} catch (InterruptedException ix) {
		    Thread.currentThread().interrupt();
		    throw e;
		};
	    }
    }

    /**
     * Performs one native seek under the sync lock.
     */
    private boolean _seekInternal(int origin, int offset)
    {
	try {
	    POETTransaction t = (POETTransaction)pcManager.getTransaction();
	    synchronized(t.getSyncObject()) {
		check();

		// After a reset, a relative seek starts from the beginning.
		if (posFlags == RESET) {
		    // Example: after reset(), hasNext() calls seek(PtCURRENT, 0), which becomes a seek to
		    // offset 0 from the start, the first element.
		    if (origin == PtCURRENT) {
			origin = 0;
		    };
		    boolean hasx =
			ExtentMethods._seek(t.getHdl(), origin, offset, extentHdl);
		    // The cursor counts as positioned after this first seek, whether or not it found an
		    // element.
		    posFlags = 0;
		    return hasx;
		} else {
		    return ExtentMethods._seek(t.getHdl(), origin, offset, extentHdl);
		}
	    }
	} catch (LibraryRuntimeException e) {
	    throw ExceptionConverter.convert(e, pcManager.bindingSupport()).Throw();
	}
    }

    /**
     * Only a positioned or reset cursor can have a next element. Once advance or previous has run
     * off either end, the answer is false without a database call.
     */
    public boolean hasNext()
    {
	return (posFlags == RESET || posFlags == 0) ? seek(PtCURRENT, 0) : false;
    }

    /**
     * Internal twin of hasNext, used by currentRef.
     */
    private boolean hasNextInternal()
    {
	return (posFlags == RESET || posFlags == 0) ? seekInternal(PtCURRENT, 0) : false;
    }

    /**
     * Makes the same check as hasNext, a zero-offset seek. The direction of a walk is therefore
     * kept by posFlags, not by this call.
     */
    public boolean hasPrevious()
    {
	return (posFlags == RESET || posFlags == 0) ? seek(PtCURRENT, 0) : false;
    }

    /**
     * Moves forward delta elements; a negative delta is handed to previous, and 0 does nothing.
     * Running off the end sets OVERFLOW and returns normally; only a further forward move then
     * throws NoSuchElementException.
     */
    public void advance(int delta)
    {
	if (delta > 0) {
	    if (posFlags == OVERFLOW) {
		throw new NoSuchElementException();
	    };
	    if (posFlags == UNDERFLOW) {
		// From before the first element, the first step lands on offset 0. So delta 1 seeks
		// start+0 and delta 3 seeks start+2.
		if (!seek(PtSTART, delta-1)) {
		    posFlags = OVERFLOW;
		    return;
		};
	    } else {
		// In the RESET state, _seekInternal turns this relative seek into one from the start.
		if (!seek(PtCURRENT, delta)) {
		    posFlags = OVERFLOW;
		    return;
		};
	    };
	    posFlags = 0;
	} else {
	    if (delta < 0) {
		previous(-delta);
	    };
	};
    }

    /**
     * Mirror of advance. It moves back delta elements and sets UNDERFLOW when the cursor leaves
     * the front, after which a further backward move throws.
     */
    public void previous(int delta)
    {
	if (delta > 0) {
	    if (posFlags == UNDERFLOW) {
		throw new NoSuchElementException();
	    };
	    if (posFlags == OVERFLOW) {
		// From past the last element, the first step lands on the last one: delta 1 seeks end+0,
		// and delta 2 seeks end-1.
		if (!seek(PtEND, 1-delta)) {
		    posFlags = UNDERFLOW;
		    return;
		};
	    } else {
		if (!seek(PtCURRENT, -delta)) {
		    posFlags = UNDERFLOW;
		    return;
		};
	    };
	    posFlags = 0;
	} else {
	    if (delta < 0) {
		advance(-delta);
	    };
	};
    }

    public void reset()
    {
	posFlags = RESET;
    }

    public void finish()
    {
	posFlags = OVERFLOW;
    }

    /**
     * Returns the object at the cursor without moving it, or null when the native reference has
     * class id 0. Throws NoSuchElementException if the cursor stands on nothing.
     */
    public Object current()
    {
	NativeReference naRef = currentRef();
	LocalPersistenceManager pm = getPersistenceManager();
        Object obj;

	if (naRef == null) {
	    obj = null;
	} else {
	    obj = pm.getObject(naRef);

	    // Force reading if Exclusive Read Ahead is set:
	    //   * if the object is persistent,
	    //   * and ERA is requested observe the current object,
	    //     reading the object (also prefetching it) and
	    //     freeing the lock.

	    if (obj != null && getReadAhead() >= 0) {
		// A deleted object is not retrieved, but the current element is released either way.
		if (!JDOHelper.isDeleted(obj)) {
		    pm.retrieve(obj);
		};
		forgetCurrent();
	    };
	};

	return obj;
    }

    /**
     * Positions the cursor first, which also settles a RESET state, then copies the native current
     * element into a new reference.
     */
    protected NativeReference currentRef()
    {
	if (!hasNextInternal()) {
	    throw new NoSuchElementException();
	};

	NativeReference naRef = new NativeReference();
	POETTransaction t = (POETTransaction)pcManager.getTransaction();
	synchronized(t.getSyncObject()) {
	    check();

	    try {
		ExtentMethods._get(t.getHdl(), naRef.getReference(), extentHdl);
	    } catch (LibraryRuntimeException e) {
		throw ExceptionConverter.convert(e, pcManager.bindingSupport()).Throw();
	    }
	};

	// A class id of 0 means the native get filled in no object.
	return naRef._pt_getClassId() == 0 ? null : naRef;
    }

    /**
     * The native call returns the index's type codes as bytes, and they replace indexTypeId so
     * later key searches match each component to its type. The cursor is reset, so the next walk
     * begins at the start under the new index.
     */
    @Override
    public void setIndex(String indexName, boolean isExclusive)
    {
	POETTransaction t = (POETTransaction)pcManager.getTransaction();
	synchronized(t.getSyncObject()) {

	    check();

	    try {
		byte[] idx = ExtentMethods._setIndex(t.getHdl(), indexName,
						     extentHdl, isExclusive);

		// Get the index types from the binary
		indexTypeId = AbstractObjectReader.unmarshalI(idx);
	    }
	    catch (LibraryRuntimeException e) {
		throw ExceptionConverter.convert("In Index \"" + indexName + "\": ", e, pcManager.bindingSupport()).Throw();
	    }
	};

	reset();

	super.setIndex(indexName, isExclusive);
    }

    /**
     * Appends one key component to the native search spec after checking the Java type that the
     * index type code idx expects. The plain codes reject null, since instanceof is false for it.
     * The nullable codes (27 to 38, 44, 45) send null as a zero value with the last flag true. The
     * object codes send null as an all-zero id, and the date, time and string codes pass null on
     * to the converters. A code not listed falls out of the switch to the unsupported exception.
     */
    private void addSearch(long spec,
			   Object value,
			   int idx)
    {
	try {
	    switch (idx) {
	    case 0:
	    case 10: {
		if (!(value instanceof Byte)) {
		    throw pcManager.bindingSupport().runtime("expected byte value for search on this index").Throw();
		};
		ExtentMethods._addSearchByte(spec, (Byte)value, idx, false);
		return;
	    }
	    case 1: {
		if (!(value instanceof Short)) {
		    throw pcManager.bindingSupport().runtime("expected short value for search on this index").Throw();
		};
		ExtentMethods._addSearchShort(spec, (Short)value, idx, false);
		return;
	    }
	    case 2:
	    case 6:
	    case 7:
	    case 8:
	    case 9: {
		if (!(value instanceof Integer)) {
		    throw pcManager.bindingSupport().runtime("expected integer value for search on this index").Throw();
		};
		ExtentMethods._addSearchInt(spec, (Integer)value, idx, false);
		return;
	    }
	    case 3: {
		if (!(value instanceof Double)) {
		    throw pcManager.bindingSupport().runtime("expected double value for search on this index").Throw();
		};
		ExtentMethods._addSearchDouble(spec, (Double)value, idx, false);
		return;
	    }
	    case 4: {
		if (!(value instanceof Float)) {
		    throw pcManager.bindingSupport().runtime("expected float value for search on this index").Throw();
		};
		ExtentMethods._addSearchFloat(spec, (Float)value, idx, false);
		return;
	    }
	    case 5: {
		if (!(value instanceof Character)) {
		    throw pcManager.bindingSupport().runtime("expected character value for search on this index").Throw();
		};
		ExtentMethods._addSearchChar(spec, (Character)value, idx, false);
		return;
	    }
	    case 11: {
		if (value == null || value instanceof String) {
		    ExtentMethods._addSearchString(spec, value == null ? null : (String)value);
		    return;
		};
		throw pcManager.bindingSupport().runtime("expected string value for search on this index").Throw();
	    }

	    case 12: {
		if (value == null || value instanceof Date) {
		    int[] pdate = TypeConverter.dateOnlyToPtDate(value == null ? null : (Date)value);
		    ExtentMethods._addSearchDateOnly(spec,
						     pdate[0],
						     pdate[1],
						     pdate[2]);
		    return;
		};
		throw pcManager.bindingSupport().runtime("expected date value for search on this index").Throw();
	    }

	    case 13: {
		if (value == null || value instanceof Time) {
		    int[] ptval = TypeConverter.timeToPtTime(value == null ? null : (Time)value);
		    ExtentMethods._addSearchTime(spec,
						 ptval[0],
						 ptval[1],
						 ptval[2]);
		    return;
		};
		throw pcManager.bindingSupport().runtime("expected date value for search on this index").Throw();
	    }

	    // Default index code. A persistent object is resolved to its internal id and an
	    // Identifiable is used directly; null searches for the all-zero id.
	    case 15: {
		if (value != null) {
		    Identifiable jid = null;
		    if (value instanceof PersistenceCapable) {
			jid = LocalPersistenceManager.getInternalObjectId((PersistenceCapable)value);
		    } else {
			if (value instanceof Identifiable) {
			    jid = (Identifiable)value;
			} else {
			    throw pcManager.bindingSupport().objectNotPersistent(value).Throw();
			};
		    };

		    ExtentMethods._addSearchObject(spec,
						   jid._pt_getBlkId(),
						   jid._pt_getLVal(),
						   jid._pt_getHVal());
		} else {
		    ExtentMethods._addSearchObject(spec, 0, 0, (short)0);
		};
		return;
	    }

	    // Like code 15, but the native reference also carries the class id from the Referencable.
	    case 17: {
		if (value == null) {
		    ExtentMethods._addSearchReference(spec, 0, 0, (short)0, 0);
		} else {
		    Referencable rid;
		    if (value instanceof PersistenceCapable) {
			rid = LocalPersistenceManager.getInternalObjectId((PersistenceCapable)value);
		    } else {
			if (value instanceof Referencable) {
			    rid = (Referencable)value;
			} else {
			    throw pcManager.bindingSupport().objectNotPersistent(value).Throw();
			};
		    };

		    ExtentMethods._addSearchReference(spec,
						      rid._pt_getBlkId(),
						      rid._pt_getLVal(),
						      rid._pt_getHVal(),
						      rid._pt_getClassId());
		};
		return;
	    }

	    case 19: {
		if (value == null || value instanceof java.util.Date) {
		    int[] pdate = TypeConverter.dateToPoetDate(value == null ? null : (java.util.Date)value);
		    ExtentMethods._addSearchDate(spec,
						 pdate[0],
						 pdate[1],
						 pdate[2],
						 pdate[3],
						 pdate[4],
						 pdate[5]);
		    return;
		};
		throw pcManager.bindingSupport().runtime("expected date value for search on this index").Throw();
	    }

	    case 26:
	    case 42:
	    case 43: {
		if (!(value instanceof Long)) {
		    throw pcManager.bindingSupport().runtime("expected long value for search on this index").Throw();
		};
		ExtentMethods._addSearchLong(spec, (Long)value, idx, false);
		return;
	    }

	    // Nullable (aka reference) types

	    case 27:
		if (value != null && !(value instanceof Boolean)) {
		    throw pcManager.bindingSupport().runtime("expected boolean value or null for search on this index").Throw();
		};
		if (value == null) {
		    ExtentMethods._addSearchBoolean(spec, false, idx, true);
		} else {
		    ExtentMethods._addSearchBoolean(spec, (Boolean)value, idx, false);
		};
		return;

	    case 28:
	    case 29:
		if (value != null && !(value instanceof Byte)) {
		    throw pcManager.bindingSupport().runtime("expected byte value or null for search on this index").Throw();
		};
		if (value == null) {
		    ExtentMethods._addSearchByte(spec, (byte)0, idx, true);
		} else {
		    ExtentMethods._addSearchByte(spec, (Byte)value, idx, false);
		};
		return;

	    case 30:
		if (value != null && !(value instanceof Short)) {
		    throw pcManager.bindingSupport().runtime("expected short value or null for search on this index").Throw();
		};
		if (value == null) {
		    ExtentMethods._addSearchShort(spec, (short)0, idx, true);
		} else {
		    ExtentMethods._addSearchShort(spec, (Short)value, idx, false);
		};
		return;

	    case 31:
		if (value != null && !(value instanceof Character)) {
		    throw pcManager.bindingSupport().runtime("expected character value or null for search on this index").Throw();
		};
		if (value == null) {
		    ExtentMethods._addSearchChar(spec, (char)0, idx, true);
		} else {
		    ExtentMethods._addSearchChar(spec, (Character)value, idx, false);
		};
		return;

	    case 32:
	    case 33:
	    case 34:
	    case 35:
		if (value != null && !(value instanceof Integer)) {
		    throw pcManager.bindingSupport().runtime("expected integer value or null for search on this index").Throw();
		};
		if (value == null) {
		    ExtentMethods._addSearchInt(spec, 0, idx, true);
		} else {
		    ExtentMethods._addSearchInt(spec, (Integer)value, idx, false);
		};
		return;

	    case 36:
		if (value != null && !(value instanceof Float)) {
		    throw pcManager.bindingSupport().runtime("expected float value or null for search on this index").Throw();
		};
		if (value == null) {
		    ExtentMethods._addSearchFloat(spec, (float)0.0, idx, true);
		} else {
		    ExtentMethods._addSearchFloat(spec, (Float)value, idx, false);
		};
		return;

	    case 37:
		if (value != null && !(value instanceof Double)) {
		    throw pcManager.bindingSupport().runtime("expected double value for search on this index").Throw();
		};
		if (value == null) {
		    ExtentMethods._addSearchDouble(spec, 0.0, idx, true);
		} else {
		    ExtentMethods._addSearchDouble(spec, (Double)value, idx, false);
		};
		return;

	    case 38:
	    case 44:
	    case 45:
		if (value != null && !(value instanceof Long)) {
		    throw pcManager.bindingSupport().runtime("expected long value or null for search on this index").Throw();
		};
		if (value == null) {
		    ExtentMethods._addSearchLong(spec, (long)0, idx, true);
		} else {
		    ExtentMethods._addSearchLong(spec, (Long)value, idx, false);
		};
		return;

	    case 40: {
		int[] pval = null;
		if (value == null || value instanceof java.util.Date) {
		    pval = TypeConverter.dateToPoetDateTimeN(value == null ? null : (java.util.Date)value);
		    ExtentMethods._addSearchDateTimeN(spec,
						      pval[0],
						      pval[1],
						      pval[2],
						      pval[3],
						      pval[4],
						      pval[5],
						      pval[6]);
		    return;
		};
		throw pcManager.bindingSupport().runtime("expected date value for search on this index").Throw();
	    }

	    case 41: {
		int[] pval = null;
		if (value == null || value instanceof java.util.Date) {
		    ExtentMethods._addSearchTimeSpan(spec,
						     pval[0],
						     pval[1],
						     pval[2],
						     pval[3],
						     pval[4],
						     pval[5],
						     pval[6]);
		    return;
		};
		throw pcManager.bindingSupport().runtime("expected date value for search on this index").Throw();
	    }
	    };
	} catch (LibraryRuntimeException e) {
	    throw ExceptionConverter.convert(e, pcManager.bindingSupport()).Throw();
	}
	throw pcManager.bindingSupport().unsupported("index type not supported").Throw();
    }

    /**
     * Builds a native search spec and hands it to the caller, who must deinit it; if a component
     * fails, the spec is freed here before the exception propagates. An Object[] is a compound key
     * that may have fewer components than the index, but not more. Example: with two type codes, a
     * one-element array searches on the first component only, and a three-element array throws.
     */
    private long makeSSpec(Object indexVal)
    {
	long spec;

	if (indexVal instanceof Object[]) {
	    Object[] indexVals = (Object[])indexVal;
	    int len = indexVals.length;

	    if (len > indexTypeId.length) {
		throw pcManager.bindingSupport().runtime("too many entries for current index").Throw();
	    };

	    spec = ExtentMethods._initSearchSpec(len);
	    try {
		for (int i = 0; i < len; ++i) {
		    addSearch(spec, indexVals[i], indexTypeId[i]);
		}
	    } catch (RuntimeException e) {
		ExtentMethods._deinitSearchSpec(spec);
		throw e;
	    }
	} else {
	    spec = ExtentMethods._initSearchSpec(1);
	    try {
		addSearch(spec, indexVal, indexTypeId[0]);
	    } catch (RuntimeException e) {
		ExtentMethods._deinitSearchSpec(spec);
		throw e;
	    }
	};
	return spec;
    }

    /** Select the first object with index value key on an exclusive index,
     * position on the first object with index value key for an inclusive
     * index. Return true, iff a key was found.
     */
    public boolean findKey(Object key)
    {
	boolean found = false;

	POETTransaction t = (POETTransaction)pcManager.getTransaction();
	synchronized(t.getSyncObject()) {

	    try {
		check();
		long spec = 0;

		try {
		    // Hit or miss, the cursor ends positioned: posFlags becomes 0 and a zero seek reads
		    // wherever the native search left it.
		    spec = makeSSpec(key);

		    if (spec != 0) {
			found = ExtentMethods._search(t.getHdl(), spec,
						      cmpOp, extentHdl);
			// Position on the first found object.
			posFlags = 0;

			seekInternal(PtCURRENT, 0);
		    };
		} finally {
		    // The spec is freed here because makeSSpec handed it over.
		    ExtentMethods._deinitSearchSpec(spec);
		};
	    } catch (LibraryRuntimeException e) {
		throw ExceptionConverter.convert(e, pcManager.bindingSupport()).Throw();
	    }
	};

	return found;
    }

    /**
     * Positions the extent on the given persistent object or object id.
     *
     * @param object the persistent Object or object id to look for.
     *
     * @return true if the object is found; false otherwise.
     */
    public boolean findObject(Object object)
    {
	POETTransaction t = (POETTransaction)pcManager.getTransaction();

	// A null is answered as not found without a database call.
	if (object == null) {
	    return false;
	}

	if (object instanceof PersistenceCapable) {
	    object = LocalPersistenceManager.getInternalObjectId((PersistenceCapable)object);
	};
	if (!(object instanceof Identifiable)) {
	    throw new IllegalArgumentException("Expected an ObjectId or a persistent Object.");
	};
	Identifiable jid = (Identifiable)object;

	boolean tst = false;
	synchronized(t.getSyncObject()) {
	    check();

	    try {
		// Make sure the cursor is positioned before searching.
		seekInternal(PtCURRENT, 0);

		tst = ExtentMethods._findObjectId(t.hdl,
						  jid._pt_getBlkId(),
						  jid._pt_getLVal(),
						  jid._pt_getHVal(),
						  extentHdl);
	    } catch (LibraryRuntimeException e) {
		throw ExceptionConverter.convert(e, pcManager.bindingSupport()).Throw();
	    }
	};
	// Only a hit marks the cursor positioned; on a miss, posFlags keeps its previous value.
	if (tst) {
	    posFlags = 0;
	};

	return tst;
    }

    /**
     * A predicate which selects the objects from the Extent that satisfies the boolean criterion. */
    @Override
    public void setFilter(String filterExpr, boolean retainIndex)
    {
	POETTransaction t = (POETTransaction)pcManager.getTransaction();

	synchronized(t.getSyncObject()) {
	    check();
	    try {
		// The property useCurrentIndexForFilter set to true, in any case, forces the index to be
		// kept, and the combined value also goes to the superclass. The non-short-circuit | reads
		// the property even when retainIndex is already true.
		retainIndex = retainIndex |
		    t.getProperties().getProperty("useCurrentIndexForFilter", "false").equalsIgnoreCase("true");
		ExtentMethods._setFilter(t.getHdl(), filterExpr, extentHdl,
					 retainIndex ? 1 : 0);

	    } catch (LibraryRuntimeException e) {
		throw ExceptionConverter.convert(e, pcManager.bindingSupport()).Throw();
	    };

	    // The filter changes the set being walked, so the cursor starts over.
	    reset();
	};

	super.setFilter(filterExpr, retainIndex);
    }

    /**
     * Implementation of select by range.
     */
    public boolean internalSelectRange(Object lowKey, Object hiKey,
				       boolean losel, boolean hisel)
    {
	boolean tst = false;

	POETTransaction t = (POETTransaction)pcManager.getTransaction();
	synchronized(t.getSyncObject()) {
	    try {
		check();
		long loSpec = 0;
		long hiSpec = 0;

		try {
		    // A null key leaves that end of the range without a spec. If both keys are null, no
		    // selection is made, the cursor is left alone and false is returned.
		    if (lowKey != null) {
			loSpec = makeSSpec(lowKey);
		    };
		    if (hiKey != null) {
			hiSpec = makeSSpec(hiKey);
		    };

		    if (loSpec != 0 || hiSpec != 0) {
			tst = ExtentMethods._selectRange(t.getHdl(),
							 loSpec,
							 hiSpec,
							 losel,
							 hisel,
							 extentHdl);
			// Position on the first selected object.
			posFlags = 0;
			seekInternal(PtCURRENT, 0);
		    };
		} finally {
		    // Both specs are freed, whether or not the selection succeeded.
		    ExtentMethods._deinitSearchSpec(loSpec);
		    ExtentMethods._deinitSearchSpec(hiSpec);
		};
	    } catch (LibraryRuntimeException e) {
		throw ExceptionConverter.convert(e, pcManager.bindingSupport()).Throw();
	    }
	};

	return tst;
    }

    /** Looks up the objects matching the given criteria on the current index. */
    public List lookup(Object[] query, int[] op)
    {
	POETTransaction t = (POETTransaction)pcManager.getTransaction();

	long res = 0;
	List list = null;
	long criteria = 0;
	long[] indexValS = new long[query.length];
	synchronized(t.getSyncObject()) {
	    try {
		check();

		// One criterion per query entry, each pairing a key spec with the operator at the same
		// position, so op needs at least query.length entries. The component count passed is that
		// of the whole index.
		criteria = ExtentMethods._initSearchCriteria(query.length);

		for (int i = 0; i < indexValS.length; ++i) {
		    indexValS[i] = makeSSpec(query[i]);
		    ExtentMethods._addSearchCriteria(criteria,
						     indexValS[i],
						     indexTypeId.length,
						     op[i]);
		};

		res = ExtentMethods._lookup(t.getHdl(),
					    criteria,
					    extentHdl);
		POETCollection coll;
		// The native result handle is turned into a list of objects, then freed in finally
		// together with the criteria. Handles of 0 or less were never allocated and are skipped.
		coll = ((POETClassManager)getPersistenceManager().getClassManager()).makeCollection(pcManager,
													  res,
													  0);
		list = (List)coll.createArrayOfObject();
	    }
	    catch (LibraryRuntimeException e) {
		throw ExceptionConverter.convert(e, pcManager.bindingSupport()).Throw();
	    } finally {

		if (criteria > 0) {
		    ExtentMethods._deinitSearchCriteria(criteria);
		};
		if (res > 0) {
		    ExtentMethods._cleanUp(t.getHdl(), res);
		};
	    };

	};

	return list;
    }

    // Select using an heterogenous range

    /** The iterator works on a separate extent that takes over the index
     * and read ahead setting of this extent. It walks forward or backward
     * as given by forward.
     */
    public Iterator selectRange(Object loKey, Object hiKey, boolean losel, boolean hisel, boolean forward)
    {
        return new SelectRangeResult(loKey, hiKey, losel, hisel, forward);
    }

    /** See description of selectRange. */
    public Iterator selectKey(Object key, boolean forward)
    {
        return new SelectRangeResult(key, key, true, true, forward);
    }

    /**
     * The iterator's walk state lives in localExtent, so iterating never moves the outer extent's
     * cursor.
     */
    private final class SelectRangeResult implements Iterator
    {
	POETExtent localExtent;
        boolean forward;
        /** The element that next() returned last; remove() deletes it. */
        Object lastReturned;

	SelectRangeResult(Object loKey, Object hiKey,
                                           boolean losel, boolean hisel,
                                           boolean forward)
        {
	    // A fresh extent over the same class and subclass setting. It takes the index set on this
	    // extent, which it sets as exclusive, and the read ahead value.
	    localExtent = (POETExtent)pcManager.getAdapterFactory().makeExtent(pcManager, getClassName(), subClasses());

            this.forward = forward;

	    String existingIndex = getIndex();
	    if (existingIndex == null) {
		throw pcManager.bindingSupport().runtime("selectRange: no index is set").Throw();
	    };
	    localExtent.setIndex(existingIndex, true);
            localExtent.setReadAhead(getReadAhead());

	    localExtent.internalSelectRange(loKey, hiKey, losel, hisel);

	    // internalSelectRange left the cursor positioned; reset puts it back, so a forward walk
	    // begins with a seek to offset 0 from the start.
	    localExtent.reset();

	    // For a backward walk, finish marks the cursor past the end, so previous(1) seeks end+0,
	    // the last element.
	    if (forward == false) {
	      localExtent.finish();
	      localExtent.previous(1);
	    }
        }

        public boolean hasNext()
        {
	    return forward ? localExtent.hasNext()
		          : localExtent.hasPrevious();
        }

        /**
         * Reads the element before moving, so the step off either end only sets OVERFLOW or
         * UNDERFLOW and the following hasNext returns false. Calling next with no element left
         * throws NoSuchElementException from current().
         */
        public Object next()
        {
            Object retval = localExtent.current();
            if (forward) {
                localExtent.advance(1);
            } else {
                localExtent.previous(1);
            }
            lastReturned = retval;
            return retval;
        }

        /**
         * Deletes the element that next() returned last, once.
         */
        public void remove()
        {
            // Clearing lastReturned makes a second remove, or one before any next, throw
            // IllegalStateException. A null element returned by next cannot be removed either.
            final Object obj = lastReturned;
            if (obj == null) {
                throw new IllegalStateException();
            }
            lastReturned = null;
	    pcManager.deletePersistent(obj);
        }
    }

    /**
     * Returns the raw native result handle for the query string. The caller must release it with
     * _cleanUp, as query() does.
     */
    public long executeQuery(String query)
    {
	long retval = 0;
	POETTransaction t = (POETTransaction)pcManager.getTransaction();
	synchronized(t.getSyncObject()) {
	    check();
	    try {
		retval = ExtentMethods._query(t.getHdl(), query, extentHdl);
	    } catch (LibraryRuntimeException e) {
		throw ExceptionConverter.convert(e, pcManager.bindingSupport()).Throw();
	    };
	};
	return retval;
    }

    public java.util.Collection query(String query)
    {
	long res = executeQuery(query);

	POETTransaction t = (POETTransaction)pcManager.getTransaction();

	java.util.Collection retval;

	String q = query.toLowerCase();
	// A query whose lowercase text contains " order " or " sort ", with spaces on both sides, is
	// built with createArrayOfObject, and any other with createBag. Example: "select x from C
	// order by y" matches, but text starting with "order" has no leading space and does not.
	boolean isSorted = q.indexOf(" order ") >= 0 || q.indexOf(" sort ") >= 0;

	try {
	    POETCollection res_coll;
	    res_coll = ((POETClassManager)getPersistenceManager().getClassManager()).makeCollection(pcManager,
														  res,
														  0);
	    if(isSorted) {
		retval = res_coll.createArrayOfObject();
	    } else {
		retval = res_coll.createBag();
	    };
        }
	catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, pcManager.bindingSupport()).Throw();
        } finally {
	    // The native result is released once the collection has been built from it, or when building fails.
	    ExtentMethods._cleanUp(t.getHdl(), res);
	}

	return retval;
    }

    @Override
    public  void dispose()
    {
	// The handle is checked again once the lock is held, since another thread may have disposed it
	// in between. A native error is ignored and the handle is zeroed regardless, after which
	// check() reports no active transaction.
	if (extentHdl != 0L) {
	    POETTransaction t = (POETTransaction)pcManager.getTransaction();

	    synchronized(t.getSyncObject()) {

		if (extentHdl != 0L) {
		    try {
			ExtentMethods._dispose(t.getHdl(), extentHdl);
		    } catch (LibraryRuntimeException e) {
		    } finally {
			extentHdl = 0L;
		    }
		};
	    };
	};

	super.dispose();
    }

    /**
     * Releases the current element before the transaction prepares. For a positive read ahead, it
     * then sets the value to 0 and back so the native side applies it afresh; a read ahead of 0 is
     * not re-applied.
     */
    @Override
    public void transactionPrePrepare()
    {
	forgetCurrent();

	if (readAhead > 0) {
	    // Re-apply the read ahead setting.

	    POETTransaction t = (POETTransaction)pcManager.getTransaction();
	    try {
		synchronized(t.getSyncObject()) {
		    ExtentMethods._setReadAhead(t.hdl, 0, extentHdl);
		    ExtentMethods._setReadAhead(t.hdl, readAhead, extentHdl);
		};
	    } catch (LibraryRuntimeException e) {
		throw ExceptionConverter.convert(e, pcManager.bindingSupport()).Throw();
	    }
	};
    }

    public  Object setUniqueIndex(String index)
    {
        throw pcManager.bindingSupport().unsupported("setUniqueIndex").Throw();
    }

    /**
     * Setting the same value again does nothing, and any value but -1 is silently ignored while
     * the transaction is processing. The field changes only after the native call succeeds, so a
     * failed call keeps the old setting.
     */
    public void setReadAhead(int readAhead)
    {
	if (readAhead == this.readAhead) {
	    return;
	};
	if (readAhead != -1 && pcManager.getTransaction().isProcessing()) {
	    return;
	};

	POETTransaction t = (POETTransaction)pcManager.getTransaction();
	try {
	    synchronized(t.getSyncObject()) {
		check();
		ExtentMethods._setReadAhead(t.hdl, readAhead, extentHdl);
	    }
	} catch (LibraryRuntimeException e) {
	    throw ExceptionConverter.convert(e, pcManager.bindingSupport()).Throw();
	};

	this.readAhead = readAhead;
    }

    private int getReadAhead()
    {
	return readAhead;
    }

    /**
     * Gives the inner iterator the inherited subclasses flag for the extent it creates.
     */
    final boolean subClasses()
    {
	return subclasses;
    }
}
