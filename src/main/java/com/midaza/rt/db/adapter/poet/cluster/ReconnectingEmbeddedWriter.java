/*
 * Runs each overridden write and lifecycle call of the POET embedded object writer between
 * sharedLockBegin and sharedLockEnd on the POETReconnect held by the database it was built with.
 * Each override passes its arguments unchanged to the superclass and adds no logic of its own. The
 * byte layout, and the order in which callers must open, write and close, therefore come entirely
 * from POETEmbeddedObjectWriter. Unlike ReconnectingExtent, nothing here is retried: any exception
 * leaves the override unchanged once the shared section has been ended.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.jdo.Date;
import com.midaza.jdo.Time;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETEmbeddedObjectWriter;
import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;

/**
 * POET-specific reconnecting embedded class writer.
 */
public final class ReconnectingEmbeddedWriter extends POETEmbeddedObjectWriter {
  /**
   * Reconnect coordinator taken from the database and assigned only in the constructor; every
   * override below brackets its superclass call with it.
   */
  private POETReconnect reconnectContext;

  protected ReconnectingEmbeddedWriter(POETDatabase database, ClassMetaData metaData) {
    super(metaData);
    // The cast requires the database's reconnect adapter to be a POETReconnect; any other type
    // fails here with a ClassCastException, while a null adapter fails later with a
    // NullPointerException at the first sharedLockBegin.
    reconnectContext = (POETReconnect)database.getReconnectAdapter();
  }

  /**
   * The shared section begins before delegating, and the finally block ends it whether the
   * superclass returns or throws, so begin and end calls stay paired one to one; every method
   * below follows the same pattern.
   */
  public void openForUpdate(LocalStateManager stateManager) {
    // sharedLockBegin sits outside the try, so if it throws, no unmatched sharedLockEnd is issued.
    reconnectContext.sharedLockBegin();
    try {
      super.openForUpdate(stateManager);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void openForInsert(LocalStateManager stateManager) {
    reconnectContext.sharedLockBegin();
    try {
      super.openForInsert(stateManager);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  /**
   * Lifecycle calls such as close and dispose are bracketed too, so what the superclass does here
   * also runs inside the shared section.
   */
  public void close() {
    reconnectContext.sharedLockBegin();
    try {
      super.close();
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void dispose() {
    reconnectContext.sharedLockBegin();
    try {
      super.dispose();
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  /**
   * Protected hooks are bracketed as well; if the superclass reaches one from inside another
   * bracketed call, the shared section is entered a second time before the first one ends.
   */
  protected void beginPrepare(ClassMetaData m) {
    reconnectContext.sharedLockBegin();
    try {
      super.beginPrepare(m);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  /**
   * Container writers receive the owning object and the field offset; the whole superclass write
   * for that field runs inside one shared section.
   */
  public void writeArray(Object container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeArray(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  protected void writeReference(Referencable object) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeReference(object);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  protected void writeMap(Object container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeMap(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  /**
   * Each provided*Field callback delivers a single value for the field at offset of obj, and each
   * value is forwarded inside its own shared section rather than one section spanning the whole
   * object.
   */
  public void providedByteField(PersistenceCapable obj, int offset, byte value) {
    reconnectContext.sharedLockBegin();
    try {
      super.providedByteField(obj, offset, value);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void providedCharField(PersistenceCapable obj, int offset, char value) {
    reconnectContext.sharedLockBegin();
    try {
      super.providedCharField(obj, offset, value);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void providedIntField(PersistenceCapable obj, int offset, int value) {
    reconnectContext.sharedLockBegin();
    try {
      super.providedIntField(obj, offset, value);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void providedShortField(PersistenceCapable obj, int offset, short value) {
    reconnectContext.sharedLockBegin();
    try {
      super.providedShortField(obj, offset, value);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void providedLongField(PersistenceCapable obj, int offset, long value) {
    reconnectContext.sharedLockBegin();
    try {
      super.providedLongField(obj, offset, value);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void providedBooleanField(PersistenceCapable obj, int offset, boolean value) {
    reconnectContext.sharedLockBegin();
    try {
      super.providedBooleanField(obj, offset, value);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void providedStringField(PersistenceCapable obj, int offset, String value) {
    reconnectContext.sharedLockBegin();
    try {
      super.providedStringField(obj, offset, value);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void providedFloatField(PersistenceCapable obj, int offset, float value) {
    reconnectContext.sharedLockBegin();
    try {
      super.providedFloatField(obj, offset, value);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void providedDoubleField(PersistenceCapable obj, int offset, double value) {
    reconnectContext.sharedLockBegin();
    try {
      super.providedDoubleField(obj, offset, value);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void writeDate(Object container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeDate(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  /**
   * Array writers pass the whole primitive array for the field at offset in one call, so the
   * section is entered once per array, not once per element.
   */
  public void writeBytes(byte[] container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeBytes(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void writeChars(char[] container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeChars(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void writeInts(int[] container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeInts(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void writeShorts(short[] container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeShorts(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void writeLongs(long[] container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeLongs(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void writeBooleans(boolean[] container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeBooleans(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void writeStrings(String[] container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeStrings(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void writeFloats(float[] container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeFloats(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void writeDoubles(double[] container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeDoubles(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void writeDates(Object container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeDates(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void writeCollection(Object container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeCollection(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  public void writeBlob(Object container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeBlob(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  /**
   * The blob array writer follows the same rule; its Object[] container is forwarded as is.
   */
  public void writeBlobs(Object[] container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeBlobs(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  /**
   * Forwards the long address unchanged, so the step after an embedded object is written also runs
   * inside the shared section.
   */
  @Override
  public void afterWriteEmbeddedObject(long address) {
    reconnectContext.sharedLockBegin();
    try {
      super.afterWriteEmbeddedObject(address);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  /**
   * Serialized values are bracketed like the other writes; value is passed through without
   * inspection.
   */
  @Override
  public void writeSerialized(Object value, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeSerialized(value, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  /**
   * Date and Time here are the com.midaza.jdo types, not the java.util or java.sql classes.
   */
  @Override
  protected void writeDateOnly(Date date, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeDateOnly(date, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  @Override
  protected void writeDatesOnly(Date[] container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeDatesOnly(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  @Override
  protected void writeTime(Time time, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeTime(time, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

  /**
   * The last override follows the same begin, delegate, end order; a new write method added to the
   * superclass has no bracket until it is overridden here the same way.
   */
  @Override
  protected void writeTimes(Time[] container, int offset) {
    reconnectContext.sharedLockBegin();
    try {
      super.writeTimes(container, offset);
    } finally {
      reconnectContext.sharedLockEnd();
    }
  }

}
