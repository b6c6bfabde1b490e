package com.midaza.jdo;

import com.bralevo.spi.BlobAdapter;

import javax.jdo.PersistenceManager;

/**
 * A standard persistent blob whose contents are accessed through
 * offset based reads and writes or through streams.
 */

public final class Blob extends AbstractBlob {

   /**
    * Wraps an existing adapter with STANDARD flags (0).
    */
   Blob(BlobAdapter imp, boolean cast) {
      super(imp, (short) 0, cast);
   }

   public Blob(PersistenceManager pm) {
      super(pm, (short) 0);
   }

   /**
    * Factory for a blob around an adapter that already exists.
    */
   public static AbstractBlob _pt_make(BlobAdapter imp) {
      return new Blob(imp, true);
   }

   protected AbstractBlob duplicate(BlobAdapter imp, boolean persistent) {
      return new Blob(imp, persistent);
   }

}
