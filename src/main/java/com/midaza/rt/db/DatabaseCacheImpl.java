package com.midaza.rt.db;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The active cache of a database: in-memory copies of the fields of the instances last written
 * or read, shared by all persistence managers of the database and looked up by object id. It
 * holds at most size copies and drops the least recently used one first. With verbose above 0
 * each hit, miss and drop is reported on System.out.
 */
final class DatabaseCacheImpl implements DatabaseCache {

    private final LocalDatabase db;
    private int size;
    private int verbose;
    private final int info;

    /** Keys are object ids as from LookupObjectId.toLong, values are Copy instances. */
    private final LinkedHashMap copies = new LinkedHashMap(16, 0.75f, true);

    DatabaseCacheImpl(LocalDatabase db, int size, int verbose, int info) {
        this.db = db;
        this.size = size;
        this.verbose = verbose;
        this.info = info;
    }

    private static Long key(Identifiable id) {
        return new Long(LookupObjectId.toLong(id));
    }

    public synchronized boolean isCached(LocalStateManager lsm) {
        return copies.containsKey(key(lsm.getRef()));
    }

    public synchronized Referencable _isCached(Identifiable r) {
        Copy copy = (Copy) copies.get(key(r));
        return copy == null ? null : copy.getRef();
    }

    /**
     * Fills the instance of lsm from its cached copy; false when there is none.
     */
    public synchronized boolean tryRead(LocalStateManager lsm) {
        Copy copy = (Copy) copies.get(key(lsm.getRef()));
        report(copy != null ? "hit " : "miss ", lsm.getRef());
        if (copy == null) return false;
        copy.copyInto(lsm);
        return true;
    }

    public synchronized void write(LocalStateManager lsm) {
        Copy old = (Copy) copies.put(key(lsm.getRef()), new Copy(lsm));
        if (old != null) old.dispose();
        trim();
    }

    public synchronized void delete(LocalStateManager lsm) {
        Copy old = (Copy) copies.remove(key(lsm.getRef()));
        if (old != null) old.dispose();
    }

    public synchronized void configure(Properties p) {
        size = Integer.parseInt(p.getProperty(LocalDatabase.KEY_DATABASE_CACHESIZE, String.valueOf(size)));
        verbose = Integer.parseInt(p.getProperty(LocalDatabase.KEY_DATABASE_CACHEVERBOSE, String.valueOf(verbose)));
        trim();
    }

    private void trim() {
        for (Iterator i = copies.entrySet().iterator(); copies.size() > size && i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            i.remove();
            ((Copy) e.getValue()).dispose();
            report("drop ", ((Copy) e.getValue()).getRef());
        }
    }

    private void report(String what, Identifiable id) {
        if (verbose > 0) {
            System.out.println("DatabaseCache " + db + " (info " + info + "): " + what
                    + LookupObjectId.toLong(id));
        }
    }
}
