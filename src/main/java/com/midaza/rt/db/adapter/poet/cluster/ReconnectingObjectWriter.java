/*
 * Each method overridden here runs its superclass call from POETObjectWriter between
 * sharedLockBegin and sharedLockEnd on the reconnect context that the database supplies. This
 * covers opening an object, writing fields, arrays, references, maps, blobs and dates, and closing
 * or disposing the writer. None of these wrappers retries a call or inspects exceptions: if the
 * superclass throws, the lock is released in finally and the exception reaches the caller
 * unchanged. Apart from the context, the writer keeps no state of its own, so callers use the same
 * call order that the superclass expects.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.jdo.Date;
import com.midaza.jdo.Time;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.adapter.poet.POETCollection;
import com.midaza.rt.db.adapter.poet.POETCollectionOfEmbedded;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETObjectWriter;
import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;

public final class ReconnectingObjectWriter
    extends POETObjectWriter
{
    /**
     * Taken from the database's reconnect adapter and used by every wrapper below; the cast throws
     * ClassCastException if the adapter is not a POETReconnect.
     */
    private POETReconnect reconnectContext;

    /**
     * Only the reconnect adapter is taken from db; db itself is neither stored nor passed to the
     * superclass.
     */
    protected ReconnectingObjectWriter(POETDatabase db, ClassMetaData classMetaData)
    {
	super(classMetaData);
	reconnectContext = (POETReconnect) db.getReconnectAdapter();
    }

    /**
     * The lock is held only while the superclass call runs, so it is not kept across the separate
     * field and array calls that make up one object write.
     */
    public void openForUpdate(LocalStateManager stateManager)
    {
	reconnectContext.sharedLockBegin();
	// The try opens after sharedLockBegin, so if sharedLockBegin throws, sharedLockEnd is not
	// called for a lock that was never taken.
	try {
	    super.openForUpdate(stateManager);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void openForInsert(LocalStateManager stateManager)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.openForInsert(stateManager);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    /**
     * Close and dispose follow the same pattern, so an exception from the superclass during
     * teardown still leaves the lock count balanced.
     */
    public void close()
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.close();
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void dispose()
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.dispose();
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    protected void beginPrepare(ClassMetaData newClass)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.beginPrepare(newClass);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    /**
     * The return value is computed inside the try, and finally releases the lock before the caller
     * gets the collection, so later use of that collection runs outside the lock.
     */
    protected POETCollection getCollection()
    {
	reconnectContext.sharedLockBegin();
	try {
	    return super.getCollection();
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    protected POETCollectionOfEmbedded getCollectionOfEmbedded(String fieldName)
    {
	reconnectContext.sharedLockBegin();
	try {
	    return super.getCollectionOfEmbedded(fieldName);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    /**
     * The reference is passed through unchanged; null handling and resolution happen in the
     * superclass.
     */
    protected void writeReference(Referencable obj)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeReference(obj);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    /**
     * listLinkId is forwarded as given; this wrapper only adds the lock bracket.
     */
    protected void writeMap(Object map, int listLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeMap(map, listLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    /**
     * Each provided*Field call takes and releases the lock on its own, so writing several fields
     * of one object makes one bracketed call per field rather than one for the whole object.
     */
    public void providedByteField(PersistenceCapable obj, int fieldId, byte value)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.providedByteField(obj, fieldId, value);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void providedCharField(PersistenceCapable obj, int fieldId, char value)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.providedCharField(obj, fieldId, value);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void providedIntField(PersistenceCapable obj, int fieldId, int value)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.providedIntField(obj, fieldId, value);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void providedShortField(PersistenceCapable obj, int fieldId, short value)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.providedShortField(obj, fieldId, value);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void providedLongField(PersistenceCapable obj, int fieldId, long value)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.providedLongField(obj, fieldId, value);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void providedBooleanField(PersistenceCapable obj, int fieldId, boolean value)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.providedBooleanField(obj, fieldId, value);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    /**
     * A null value is passed to the superclass without checks, as are the values of every other
     * field type.
     */
    public void providedStringField(PersistenceCapable obj, int fieldId, String value)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.providedStringField(obj, fieldId, value);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void providedFloatField(PersistenceCapable obj, int fieldId, float value)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.providedFloatField(obj, fieldId, value);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void providedDoubleField(PersistenceCapable obj, int fieldId, double value)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.providedDoubleField(obj, fieldId, value);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    /**
     * From here on, each write method forwards arrayLinkId and its value to the superclass
     * unchanged; a null or empty array or object is handled there, not here.
     */
    public void writeDate(Object date, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeDate(date, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void writeBytes(byte[] arr, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeBytes(arr, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void writeChars(char[] arr, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeChars(arr, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void writeInts(int[] arr, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeInts(arr, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void writeShorts(short[] arr, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeShorts(arr, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void writeLongs(long[] arr, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeLongs(arr, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void writeBooleans(boolean[] arr, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeBooleans(arr, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void writeStrings(String[] arr, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeStrings(arr, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void writeFloats(float[] arr, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeFloats(arr, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void writeDoubles(double[] arr, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeDoubles(arr, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void writeDates(Object digObj, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeDates(digObj, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    /**
     * Blob and serialized writes use the same single-attempt bracket, so a disconnect during a
     * large write surfaces as the thrown exception.
     */
    public void writeBlob(Object blob, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeBlob(blob, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void writeBlobs(Object[] blobs, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeBlobs(blobs, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    /**
     * The oid is forwarded unchanged once the superclass has finished writing the embedded object.
     */
    public void afterWriteEmbeddedObject(long oid)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.afterWriteEmbeddedObject(oid);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    public void writeSerialized(Object object, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeSerialized(object, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    /**
     * The Date and Time variants take the com.midaza.jdo types, while writeDate and writeDates
     * accept any Object.
     */
    protected void writeDateOnly(Date dt, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeDateOnly(dt, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    protected void writeDatesOnly(Date[] dts, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeDatesOnly(dts, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    protected void writeTime(Time tm, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeTime(tm, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    /**
     * As in every other wrapper in this class, a failure here is not retried, unlike the loops in
     * the query, progress and transaction wrappers.
     */
    protected void writeTimes(Time[] tms, int arrayLinkId)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.writeTimes(tms, arrayLinkId);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }
    
}
