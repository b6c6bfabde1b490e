package com.midaza.jdo;

import com.midaza.rt.db.PersistentClosure;

import java.util.Collection;
import java.util.Iterator;

import javax.jdo.Transaction;

/**
 * Network walker.
 *
 * @keep-all
 */
public class NetWalker {

    /**
     * Defaults: shallow walk and no automatic makePersistent, with array, collection and map
     * entries all included.
     */
    private boolean deep = false;

    private boolean makePersistent = false;

    private boolean addArrayEntries = true;

    private boolean addCollectionEntries = true;

    private boolean addMapEntries = true;

    /**
     * Compute a persistent closure from the given object.
     * The returned collection contains all transient dependents
     * of the specified object.
     * @param tx The transient closure is computed in the scope
     * of the given transaction.
     * @param root The root object from whom the closure is computed.
     * @This method must be executed during transaction.
     */
    public Collection compute(Transaction tx, Object root) {

        PersistentClosure netWalker;
        // Only an Iterator is treated as several roots. Any other object, including a Collection,
        // is a single root.
        if (root instanceof Iterator) {
            netWalker = new PersistentClosure(tx, (Iterator) root);
        }
        else {
            netWalker = new PersistentClosure(tx, root);
        }

        // The settings are copied when compute runs. Setter calls made afterwards do not affect a
        // closure that was already returned.
        netWalker.setDeep(deep);
        netWalker.setMakePersistent(makePersistent);
        netWalker.setAddArrayEntries(addArrayEntries);
        netWalker.setAddCollectionEntries(addCollectionEntries);
        netWalker.setAddMapEntries(addMapEntries);

        // The PersistentClosure itself is returned as the Collection, and no copy is made.
        return netWalker;
    }

    /**
     * Enable deep walking over the network of dependent objects.
     * The default is off.
     */
    public void setDeep(boolean value) {
        this.deep = value;
    }

    /**
     * Set this flag to true, to automatically makePersistent
     * those objects which are in the closure.
     * The default is off.
     */
    public void setMakePersistent(boolean value) {
        this.makePersistent = value;
    }

    /**
     * Turn off/on that feature to include array entries in the closure.
     * @The default is <code>true</code> and dependent objects within
     * an array are automatically stored, if 'makePersistent' is on.
     */
    public void _pt_setAddDependentArrayEntries(boolean value) {
        // The _pt_ setters write the same fields that compute copies into the closure.
        this.addArrayEntries = value;
    }

    /**
     * Turn off/on that feature to include map entries in the closure.
     * @The default is <code>true</code> and dependent objects within
     * a map are automatically stored, if 'makePersistent' is on.
     */
    public void _pt_setAddDependentMapEntries(boolean value) {
        this.addMapEntries = value;
    }

    /**
     * Turn off/on that feature to include collection entries in the closure.
     * @The default is <code>true</code> and dependent objects within
     * a collection are automatically stored, if 'makePersistent' is on.
     */
    public void _pt_setAddDependentCollectionEntries(boolean value) {
        this.addCollectionEntries = value;
    }

}
