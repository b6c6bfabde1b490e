/*
 * AbstractBlob subclass whose constructors all pass the short value 1 to the superclass, built
 * either from a persistence manager or from a BlobAdapter.
 */
package com.midaza.jdo;

import com.bralevo.spi.BlobAdapter;

import javax.jdo.PersistenceManager;

/**
 * Utility class for the cursor insert blob operation.
 */
public final class Storage extends AbstractBlob {

    public Storage(PersistenceManager pm) {
        super(pm, (short) 1);
    }

    Storage(BlobAdapter adapter, boolean create) {
        super(adapter, (short) 1, create);
    }

    public static AbstractBlob _pt_make (BlobAdapter adapter) {
        return new Storage(adapter, true);
    }

    /**
     * The owner flag is handed on as the create argument, whereas _pt_make always passes true.
     */
    protected AbstractBlob duplicate(BlobAdapter adapter, boolean owner){
        return new Storage(adapter, owner);
    }

}
