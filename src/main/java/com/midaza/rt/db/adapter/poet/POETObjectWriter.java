/*
 * Writes one persistent object's fields through a native backend writer whose handle lives in
 * AbstractObjectWriter. beginPrepare creates that handle for a class, openForUpdate or
 * openForInsert binds it to one object within the current transaction, close ends that write, and
 * dispose, also reached through free and freeNative, releases the handle and sets it to 0.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.ObjectWriterMethods;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.metadata.ClassMetaData;

public class POETObjectWriter extends AbstractObjectWriter {
    protected POETObjectWriter(ClassMetaData fmd) {
        super(fmd);
    }

    /* Native API */
    public void openForUpdate(LocalStateManager lsm) {
        // Superclass bookkeeping runs first; the native open then gets the object id as block id,
        // low and high values and class id, with the database and transaction handles.
        super.openForUpdate(lsm);
        try {
            Referencable ref = lsm.getRef();
            POETTransaction txn = getTxn();
            ObjectWriterMethods._openForUpdate(ref._pt_getBlkId(), ref._pt_getLVal(), ref._pt_getHVal(), ref._pt_getClassId(), txn.db.hdl, txn.hdl, getHdl());
        } catch(LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e,getLocalPersistenceManager()).Throw();
        }
    }

    public void openForInsert(LocalStateManager lsm) {
        super.openForInsert(lsm);
        try {
            Referencable ref = lsm.getRef();
            POETTransaction txn = getTxn();
            ObjectWriterMethods._openForInsert(ref._pt_getBlkId(), ref._pt_getLVal(), ref._pt_getHVal(), ref._pt_getClassId(), txn.db.hdl, txn.hdl, getHdl());
        } catch(LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e,getLocalPersistenceManager()).Throw();
        }
    }

    /* Native API */
    public void close() {
        // The superclass is closed before the native writer, the same order as in the open calls.
        super.close();
        try {
            ObjectWriterMethods._close(getHdl());
        } catch(LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e,getLocalPersistenceManager()).Throw();
        }
    }

    /* Native API */
    public void dispose() {
        try {
            ObjectWriterMethods._cleanup(getHdl());
        } catch(LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e,getLocalPersistenceManager()).Throw();
        }
        // Zeroed only after a successful cleanup, so a failed cleanup keeps the handle.
        setHdl(0);
    }

    protected void beginPrepare(ClassMetaData fmd) {
        try {
            // Failure messages are prefixed with the class name, so the error names the class
            // being prepared.
            setHdl(ObjectWriterMethods._beginPrepare(fmd.getName(), "ODMG30", fmd.getNumberOfFields(), getTxn().db.hdl));
        } catch(LibraryRuntimeException e) {
            throw ExceptionConverter.convert("In '"+fmd.getName()+"': ",e,getLocalPersistenceManager()).Throw();
        }
    }
    
    public void free() {
        freeNative();
    }
 
    public void freeNative() {
        dispose();
    }
}
