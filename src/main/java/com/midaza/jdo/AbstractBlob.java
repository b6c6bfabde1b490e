/*
 * Wraps a BlobAdapter so that a blob's bytes can be read, written, resized, flushed and deleted,
 * either through offset-based calls or through the two nested stream classes. Each checked data
 * method runs check() before it delegates to the adapter. check() rejects a blob that has no
 * adapter and then lets the adapter validate itself. The streams keep their own position and turn
 * each call into an offset read or write on the owning blob, converting runtime failures into
 * IOException. Subclasses supply duplicate(), so makeCopy() can wrap another adapter in the same
 * concrete type.
 */
package com.midaza.jdo;

import com.bralevo.spi.BlobAdapter;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.PersistenceManagerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jdo.PersistenceManager;

public abstract class AbstractBlob {

   /**
    * Null for a transient blob and after delete(); every operation that goes through check()
    * refuses to run while it is null.
    */
   private BlobAdapter imp;

   /**
    * Flag values kept in _flags; toString shows STANDARD as S and any other value as I.
    */
   public static final short STANDARD = 0;
   public static final short INCREMENTAL = 1;

   /**
    * Because the field is transient, a deserialized instance gets 0, which equals STANDARD.
    */
   protected transient short _flags = STANDARD;

   /**
    * Wraps an existing adapter without asking a persistence manager for one; the cast argument is
    * not used here.
    */
   protected AbstractBlob(BlobAdapter imp, short flags, boolean cast) {
      this(flags);
      this.imp = imp;
   }

   /**
    * Resolves the manager to the runtime adapter and asks that adapter's factory for a new blob
    * implementation with the given flags.
    */
   public AbstractBlob(PersistenceManager pm, short flags) {
      this(flags);
      PersistenceManagerAdapter adapter = PersistenceManagers.cast(pm);
      imp = adapter.getAdapterFactory().makeBlob(adapter, flags);
   }

   /**
    * Leaves imp null, so the blob stays transient until a subclass constructor assigns an adapter.
    */
   protected AbstractBlob(short flags) {
      _flags = flags;
   }

   public BlobAdapter _pt_getImplementation() {
      return imp;
   }

   private void check() {
      if (imp == null) {
         throw LocalPersManagerFactory.userException("Can not use transient Blobs.").Throw();
      }
      imp.check();
   }

   /**
    * Calls the adapter without check(), and afterwards the blob is transient, so later checked
    * calls throw.
    */
   public void delete() {
      imp.delete();
      imp = null;
   }

   protected abstract AbstractBlob duplicate(BlobAdapter imp, boolean persistent);

   /**
    * Equality is by content: the sizes must match, then both blobs are read in 128-byte chunks at
    * the same offset and compared byte by byte. Two 300-byte blobs, for example, are compared in
    * chunks of 128, 128 and 44 bytes, and the loop stops once a read returns zero or less.
    */
   public boolean equals(Object other) {
      if (!(other instanceof AbstractBlob)) {
         return false;
      }
      AbstractBlob o = (AbstractBlob)other;
      int n = getSize();
      if (n != o.getSize()) {
         return false;
      }
      if (n > 0) {
         final int buflen = 128;
         byte buf[] = new byte[buflen];
         byte tmp[] = new byte[buf.length];
         int offset = 0;
         int rc = 0;
         // compare both blobs chunk by chunk
         do {
            rc = read(offset, buf);
            // A different byte count at the same offset counts as inequality.
            if (o.read(offset, tmp) != rc) {
               return false;
            }
            offset += rc;
            for (int i = 0; i < rc; i++) {
               if (buf[i] != tmp[i]) {
                  return false;
               }
            }
         } while (rc > 0);
      }
      return true;
   }

   public void flush() {
      check();
      imp.flush();
   }

   public InputStream getInputStream() {
      return new BlobInputStream(this);
   }

   public OutputStream getOutputStream() {
      return new BlobOutputStream(this);
   }

   public int getSize() {
      check();
      return imp.getSize();
   }

   /**
    * Consistent with equals, since equal blobs have equal sizes; it also goes through check(), so
    * a transient blob throws.
    */
   public int hashCode() {
      return getSize();
   }

   public final AbstractBlob makeCopy(BlobAdapter imp, boolean persistent) {
      return duplicate(imp, persistent);
   }

   public int read(int offset, byte[] buf) {
      check();
      return imp.read(offset, buf);
   }

   public void setSize(int size) {
      check();
      imp.setSize(size);
   }

   /**
    * Skips check(), so it also works on transient blobs. Example result: Blob(AS12345) for an
    * attached STANDARD blob whose identity hash is 12345.
    */
   public String toString() {
      String state = imp == null ? "U" : "A";
      String flags = _flags == STANDARD ? "S" : "I";

      return "Blob(" + state + flags + System.identityHashCode(this) + ")";
   }

   public int write(int offset, byte[] buf) {
      check();
      return imp.write(offset, buf);
   }

   /**
    * pos is the next blob offset to read, and marked is the offset saved by mark().
    */
   final static class BlobInputStream extends InputStream {

      private final AbstractBlob blob;
      private int pos, marked;
      private byte[] oneByte;

      BlobInputStream(AbstractBlob blob) {
         this.blob = blob;
         this.oneByte = new byte[1];
         this.pos = 0;
         this.marked = 0;
      }

      /**
       * Remaining bytes are the blob size minus the current position.
       */
      public int available() throws IOException {
         try {
            return blob.getSize() - pos;
         } catch (RuntimeException e) {
            throw new IOException(e.getMessage());
         }
      }

      public void close() throws IOException {}

      /**
       * readlimit is ignored, because reset() just rereads from the blob at the saved offset.
       */
      public synchronized void mark(int readlimit) {
         this.marked = this.pos;
      }

      public boolean markSupported() {
         return true;
      }

      /**
       * Reads through the one-byte buffer and maps the signed byte to 0..255, as InputStream
       * requires, so byte -1 becomes 255.
       */
      public int read() throws IOException {
         int rc = read(this.oneByte);
         if (rc == -1) {
            return rc;
         } else {
            int bits = this.oneByte[0];
            return bits < 0 ? (bits + 256) : bits;
         }
      }

      public int read(byte[] buf) throws IOException {
         try {
            // The position advances only when the blob does not report -1.
            int rc = blob.read(this.pos, buf);
            if (rc != -1) {
               this.pos += rc;
            }
            return rc;
         } catch (RuntimeException e) {
            throw new IOException(e.getMessage());
         }
      }

      /**
       * Reads into a fresh array of length bytes so the blob read starts at index 0, then copies
       * the returned count into buf at offset.
       */
      public int read(byte[] buf, int offset, int length) throws IOException {
         try {
            byte[] tmp = new byte[length];
            int rc = blob.read(this.pos, tmp);
            if (rc != -1) {
               System.arraycopy(tmp, 0, buf, offset, rc);
               this.pos += rc;
            }
            return rc;
         } catch (RuntimeException e) {
            throw new IOException(e.getMessage());
         }
      }

      public synchronized void reset() throws IOException {
         this.pos = this.marked;
      }

      /**
       * Skips at most the remaining bytes: with 10 available and n = 25, it moves pos by 10 and
       * returns 10.
       */
      public long skip(long n) throws IOException {
         int available = available();
         long skipped = (available < n) ? available : n;
         this.pos += skipped;
         return skipped;
      }
   }

   /**
    * Writes sequentially from offset 0, advancing pos by the count that the blob reports for each
    * write.
    */
   final static class BlobOutputStream extends OutputStream {

      private final AbstractBlob blob;
      private byte[] oneByte;
      private int pos;

      BlobOutputStream(AbstractBlob blob) {
         this.blob = blob;
         this.oneByte = new byte[1];
         this.pos = 0;
      }

      /**
       * Closing only flushes the blob; the stream holds nothing else to release.
       */
      public void close() throws IOException {
         flush();
      }

      public void flush() throws IOException {
         try {
            blob.flush();
         } catch (RuntimeException e) {
            throw new IOException(e.getMessage());
         }
      }

      /**
       * The cast keeps the low 8 bits of b, as OutputStream.write(int) specifies.
       */
      public void write(int b) throws IOException {
         this.oneByte[0] = (byte)b;
         write(this.oneByte);
      }

      public void write(byte[] buf) throws IOException {
         try {
            this.pos += blob.write(this.pos, buf);
         } catch (RuntimeException e) {
            throw new IOException(e.getMessage());
         }
      }

      /**
       * Copies the requested slice into its own array, because the blob write takes a whole array
       * starting at index 0.
       */
      public void write(byte[] buf, int offset, int length) throws IOException {
         byte[] tmp = new byte[length];
         System.arraycopy(buf, offset, tmp, 0, length);
         write(tmp);
      }
   }
}
