package com.midaza.jdo;

import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.QueryAdapter;
import com.midaza.rt.util.misc.Wraplet;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * PersistenceManager utility class.
 *
 * @keep-all
 */
public class PersistenceManagers {

    /* static only */
    private PersistenceManagers() { }

    /**
     * Sets the name for a persistent object.
     * One persistent object can have multiple names assigned.
     * @param pm The persistence manager.
     * @param pc The persistent object.
     * @param name The name for the object.
     * @exception javax.jdo.JDOUserException An error occured.
     * If the object is transient an JDOUserException
     * will be thrown.
     */
    public static void makePersistent(PersistenceManager pm, Object pc, String name) {
        // Binds a name in the current transaction rather than calling pm.makePersistent.
        // currentTransaction is called on pm as given, without unwrapping, and Transactions.cast
        // does no unwrapping either.
        Transactions.cast(pm.currentTransaction()).bind(pc, name);
    }

    /**
     * Finds the persistent object associated with the name.
     * @param pm The persistence manager.
     * @param name of object
     * @return Object that was found
     * @return null if there was no object with the given name found
     * @exception javax.jdo.JDOUserException if an error occurred, this exception will occur
     * if the name was not assigned to an object
     */
    public static Object findObject(PersistenceManager pm, String name) {
        // The name is resolved in the scope of pm's current transaction.
        return Transactions.cast(pm.currentTransaction()).lookup(name);
    }

    /**
     * Get an iterator for a list of Strings.
     * @param pm The persistence manager.
     */
    public static Iterator getObjectNames(PersistenceManager pm) {
        return Transactions.cast(pm.currentTransaction()).getObjectNames();
    }

    /**
     * Deletes the name assigned to an object.
     * @param pm The persistence manager.
     * @param name The name to be removed from the object.
     *        If the object has no such a name assigned, then nothing happens.
     */
    public static void deletePersistentName(PersistenceManager pm, String name) {
        Transactions.cast(pm.currentTransaction()).unbind(name);
    }

    /**
     * Returns the Persistent clean objects
     * @param pm The persistence manager.
     * @return Collection of persistent clean objects
     */
    public static Collection getPersistentCleans(PersistenceManager pm) {
        return cast(pm).getPersistentCleans();
    }

    /**
     * If reusable is turned on, then the persistence manager does
     * not close the database handle after commiting/rolling back a transaction.
     * @param pm The persistence manager.
     * @param flag - if true, client is declaring that the persistence
     * manager may be closed even while a transaction is active,
     * leaving the transaction open in a usable state
     */
    public static void setReusable(PersistenceManager pm, boolean flag) {
        cast(pm).setReusable(flag);
    }

    /**
     * If reusable is turned on, then the persistence manager does
     * not close the database handle after commiting/rolling back a transaction.
     * @param pm The persistence manager.
     * @return true if persistence manager has flag reusable on
     * @see #setReusable
     */
    public static boolean isReusable(PersistenceManager pm) {
        return cast(pm).isReusable();
    }

    /**
     * Has true if a transaction started by this persistence manager
     * has an active transaction.
     * @param pm The persistence manager.
     * @return True if the current transaction is active.
     */
    public static boolean hasActiveTransaction(PersistenceManager pm) {
        // Uses the unwrapped manager's own transaction. A missing transaction counts as inactive.
        Transaction xact = cast(pm).getTransaction();
        return (xact != null && xact.isActive());
    }

    /**
     * Returns a persistent hashcode of the obj.
     * @return 0 if the object is null
     * @return 0 if the object is transient
     */
    public static int persistentHashCode(PersistenceManager pm, Object obj) {
        // Both null and an object without local state give 0, so 0 does not tell them apart.
        if (obj == null) return 0;
        Identifiable localState = cast(pm).getLocalStateManager(cast(pm).cast2persistent(obj));
        return localState == null ? 0 : localState._pt_getLVal();
    }

    /**
     * Returns true if the object is a persistent hollow object.
     * @return false if the object is null
     * @return false if the object is persistent non transactional (meaning persistent dirty or persistent clean)
     */
    public static boolean isHollow(PersistenceManager pm, Object obj) {
        // An object without a local state manager is reported as not hollow.
        LocalStateManager localState = cast(pm).getLocalStateManager(cast(pm).cast2persistent(obj));
        return localState != null && localState.isHollow();
    }

    /**
     * Returns true if the object is persistent non transactional (meaning persistent dirty or persistent clean).
     * @return false if the object is null
     */
    public static boolean isPersistentNonTransactional(PersistenceManager pm, Object obj) {
        LocalStateManager localState = cast(pm).getLocalStateManager(cast(pm).cast2persistent(obj));
        return localState != null && localState.isPersistentNonTransactional();
    }

    /**
     * Throw away any modifications to the object. The object will be
     * forced to hollow state such that a future read access to the object
     * will refetch the data from the database.
     * @param pm The persistence manager.
     * @param obj The object to drop.
     * @Note JDO specification does not provide this operation.
     */
    public static void drop(PersistenceManager pm, Object obj) {
        // An active transaction is required and is checked before the object is looked up. An
        // object without local state is silently ignored.
        cast(pm).assertTransactionActive();
        LocalStateManager localState = cast(pm).getLocalStateManager(cast(pm).cast2persistent(obj));
        if (localState != null) cast(pm).deactivate(localState);
    }

    /**
     * @For internal use only.
     */
    public static void configure(PersistenceManager pm, String topic, Properties props) {
        cast(pm).getDatabase().configure(topic, props);
    }

    /**
     * @For internal use only.
     */
    public static QueryAdapter makeQuery(PersistenceManager pm) {
        // The adapter factory receives the unwrapped manager, not the wrapper passed in.
        return cast(pm).getAdapterFactory().makeQuery(cast(pm));
    }

    /**
     * @For internal use only.
     */
    public static StateManager getStateManager(PersistenceManager pm, Object pcObj) {
        // A non-PersistenceCapable object fails with a plain ClassCastException, not the
        // castException error.
        return cast(pm).getStateManager((PersistenceCapable) pcObj);
    }

    /**
     * @For internal use only.
     */
    public static void awake(Object obj, PersistenceManager pm) {
        cast(pm).awake(obj);
    }

    /**
     * @For internal use only.
     */
    public static void awakeAll(Iterator iter, PersistenceManager pm) {
        cast(pm).awakeAll(iter);
    }

    /**
     * Checks if an object is alive (has been touched) and
     * is therefore represented in the list of local state managers.
     * @see #awake(Object, PersistenceManager)
     * @For internal use only.
     */
    public static boolean isAlive(Object obj_, PersistenceManager pm) {
        // A non-Identifiable object fails with a plain ClassCastException, not the castException
        // error.
        return cast(pm).isAlive((Identifiable) obj_);
    }

    /**
     * @For internal use only.
     */
    public static Object extract(PersistenceManager pm, Object value, Object targetType) {
        return cast(pm).extract(value, targetType);
    }

    /**
     * Also used by Transactions.lcast. It unwraps any chain of Wraplet wrappers, and a null pm
     * comes back as null.
     */
    public static LocalPersistenceManager cast(PersistenceManager pm) {
        try {
            Object o = pm;
            while (o instanceof Wraplet) o = ((Wraplet) o).getWrappee();
            return (LocalPersistenceManager) o;
        }
        catch (ClassCastException ex) {
            throw PersistenceManagerFactories.castException("PersistenceManager", pm).Throw();
        }
    }
}
