package com.midaza.jdo;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.util.misc.Wraplet;

import java.util.Iterator;

import javax.jdo.PersistenceManager;

/**
 * Locks utility class.
 *
 * @keep-all
 */
public class Locks {

    private Locks() { }

    /**
     * These flags use bits 4, 5, 6, 11 and 12, so they never overlap the second group in bits 0 to
     * 3. For example, READ | WRITE = 16 | 64 = 80.
     */
    public static final int READ        = 1 << 4;
    public static final int UPGRADE     = 1 << 5;
    public static final int WRITE       = 1 << 6;
    public static final int DELETE      = 1 << 11;
    public static final int CREATE      = 1 << 12;

    /**
     * This second group takes bits 0 to 3 (values 1, 2, 4 and 8). A value can combine flags from
     * both groups without any bit colliding.
     */
    public static final int READ_2    = 1 << 0;
    public static final int UPGRADE_2 = 1 << 1;
    public static final int WRITE_2   = 1 << 2;
    public static final int DELETE_2  = 1 << 3;

    /**
     * Perform a database lock.
     * @param pm The persistence manager.
     * @param obj The object to lock.
     * @param lock The locking mode.
     * @exception javax.jdo.JDODataStoreException An error occuring at the
     * database level (lock is not granted). Some JDO providers may also throw
     * a subclassed exception.
     */
    public static void lock(PersistenceManager pm, Object obj, int lock) {
        cast(pm).getTransaction().lock(obj, lock);
    }

    /**
     * Perform a database lock and return true if the lock
     * was granted.
     * @param pm The persistence manager.
     * @param obj The object to lock.
     * @param lock The locking mode.
     * @exception javax.jdo.JDODataStoreException An error occuring at the
     * database level (lock not granted). Some JDO providers may also throw
     * a subclassed exception.
     * @This operation returns the status of the lock call after it executes.
     * @return true if the lock was granted
     * @return false when the lock was not granted
     */
    public static boolean tryLock(PersistenceManager pm, Object obj, int lock) {
        // The transaction is fetched once, before the try, so a failed cast surfaces as its own
        // exception and is never mistaken for a refused lock.
        LocalTransaction tx = cast(pm).getTransaction();
        try {
            tx.lock(obj, lock);
            return true;
        }
        catch (RuntimeException rex) {
            // Check for Lock is not granted.
            if (cast(pm).bindingSupport().isLockNotGranted(rex)) {
                return false;
            }
            throw rex;
        }
    }

    /**
     * Perform a database lock called on a collection of objects.
     * @param pm The persistence manager.
     * @param objs_ Iterator of objects.
     * @param lock The locking mode.
     * @exception javax.jdo.JDODataStoreException An error occuring at the
     * database level (lock not granted). Some JDO providers may also throw
     * a subclassed exception.
     */
    public static void lockAll(PersistenceManager pm, Iterator objs_, int lock) {
        cast(pm).getTransaction().lockAll(objs_, lock);
    }

    /**
     * Unwraps any chain of Wraplet wrappers first, so wrapped managers are accepted. Any other
     * type fails with the exception built by castException, not a bare ClassCastException. A null
     * pm comes back as null.
     */
    private static LocalPersistenceManager cast(PersistenceManager pm) {
        try
        {
            Object o = pm;
            while (o instanceof Wraplet) o = ((Wraplet) o).getWrappee();
            return (LocalPersistenceManager) o;
        }
        catch (ClassCastException ex) {
            throw PersistenceManagerFactories.castException("PersistenceManager", pm).Throw();
        }
    }
}
