package com.midaza.odmg;

import com.bralevo.spi.BlobAdapter;
import com.midaza.jdo.AbstractBlob;

/**
 * A persistent blob of the ODMG binding; with INCREMENTAL flags it serves as a storage.
 */
public final class Blob extends AbstractBlob {

    Blob(BlobAdapter imp, short flags) {
        super(imp, flags, true);
    }

    /**
     * Creates the blob in the transaction of the calling thread.
     */
    public Blob(short flags) {
        super(Database.currentNotNull().getTransactionNotNull().getPersistenceManager(), flags);
    }

    public static Blob _pt_makeblob(BlobAdapter imp) {
        return new Blob(imp, STANDARD);
    }

    public static Blob _pt_makestorage(BlobAdapter imp) {
        return new Blob(imp, INCREMENTAL);
    }

    protected AbstractBlob duplicate(BlobAdapter imp, boolean persistent) {
        return new Blob(imp, _flags);
    }
}
