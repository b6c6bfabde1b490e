/*
 * Declares the factory contract through which the POET adapter obtains its backend-specific
 * objects: extents, readers and writers, queries, transactions, collections, blobs, watches,
 * progress callbacks and object sets. An implementation is set up with init, which receives the
 * database and a login callback, and reconnect takes a schema name, a retry flag and option bits.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.DatabaseLoginCallback;
import com.midaza.rt.db.DatabaseAdapter;
import com.midaza.rt.db.ExtentAdapter;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.ObjectReader;
import com.midaza.rt.db.ObjectWriter;
import com.midaza.rt.db.PersistenceManagerAdapter;
import com.midaza.rt.db.TransactionAdapter;
import com.midaza.rt.metadata.ClassMetaData;

public interface ReconnectAdapter
{
    public void init(POETDatabase db,
					 DatabaseLoginCallback dlc);

    public void reconnect(String schemaName,
						  boolean retry,
						  int options);

    public ExtentAdapter makeExtent(PersistenceManagerAdapter pma,
									String className,
									boolean subclasses);

    public ObjectReader makeObjectReader(ClassMetaData classMetaData);

    public POETEmbeddedObjectReader makeEmbeddedReader(ClassMetaData classMetaData);

    public ObjectWriter makeObjectWriter(ClassMetaData classMetaData);
    
    public POETEmbeddedObjectWriter makeEmbeddedWriter(ClassMetaData classMetaData);

    public POETQuery makeQuery(LocalPersistenceManager lpm);

    public TransactionAdapter makeTransaction(DatabaseAdapter dbAdapter);

	public TransactionAdapter makeTransaction(
							DatabaseAdapter dbAdapter,
							PersistenceManagerAdapter pmAdapter);

    public POETCollection makeCollection(LocalPersistenceManager lpms,
                                         long hdl,
                                         int         type);

	public POETCollectionOfEmbedded makeCollectionOfEmbedded(
										long hdl,
										String cmdName,
										LocalStateManager lsm);
	
    public POETBlob makeBlob(LocalPersistenceManager lpm, short key);

    /**
     * The parameters match Watch's constructor, which passes eventMask unchanged to the native
     * watch registration.
     */
    public Watch makeWatch(POETDatabase db, Object src, int eventMask);

    /**
     * The parameters match Progress's constructor, which accepts only a LocalPersistenceManager or
     * a LocalPersManagerFactory as src and throws for any other type.
     */
    public Progress makeProgress(POETDatabase db, Object src);

    public POETObjectSet makeObjectSet(LocalPersistenceManager lpm, long hdl);
}
