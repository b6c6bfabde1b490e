package com.midaza.rt.db;

import com.bralevo.spi.BoundToTransaction;

import java.util.Iterator;

/**
 * <p>LocalExtent operates on a given class and, optionally, all of its sub-classes.</p>
 *
 */
public abstract class LocalExtent  implements BoundToTransaction, ExtentAdapter {

    /**
     * The class for which we are querying.
     */
    private String className;

    /**
     * The attribute by which to order the query. Null if not set.
     */
    private String index;

    /**
     * The code filter function for the query. Null if not set.
     */
    private String filter;

    /**
     * Whether the ordering is ascending or descending.
     */
    private boolean sortOrder;

    /**
     * The transaction on which <code>this</code> object is bound.
     */
    private LocalTransaction boundTo;

    /**
     * Whether or not to also query over sub-classes of the 'className'.
     */
    protected final boolean subclasses;

    /**
     * Generates a new localextent based on the class name given.
     * @param pmgr
     *            persistence manager
     * @param className
     *            fully qualified Java name of the class.
     * @param subclasses
     *            flag indicating whether to scan subclasses, if <code>true</code> then subclasses are included
     */
    protected LocalExtent(LocalPersistenceManager pmgr, String className, boolean subclasses) {

        // Ordering starts out ascending, with no index and no filter set.
        this.className = className;
        sortOrder = true;
        this.subclasses = subclasses;
    }

    /**
     * Retrieves the fully qualified name of the class this extent covers.
     * @return the fully qualified name of the class the extent covers.
     */
    public String getClassName() {
        return className;
    }

    /**
     * Retrieves the attribute by which theis localextent is ordered on.
     * @return the attribute by which the extent is ordered upon, if not set then <code>null</code> is returned.
     */
    public String getIndex() {
        return index;
    }

    /**
     * Sets the attribute by which this localextent is ordered.
     * @param index
     *            the an attribute of the class covered by this extent.  If <code>null</code> then remove sorts order.
     * @param ascending
     *            if <code>true</code> then the localextent should be sorted in
     *            ascending order, otherwise sorts order in descending order.
     * @see #setFilter(String, boolean)
     */
    public void setIndex(String index, boolean ascending) {
        // A null index removes the ordering, but the ascending flag is still stored.
        this.index = index;
        sortOrder = ascending;
    }

    /**
     * Retrieves the filter code function.
     * @return the filter code function, may be <code>null</code>
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Sets the filter function for the query. A
     * filter must be an expression valid in the current backend. The
     * filter is specified as a Boolean expression around the
     * <pre>
     *  function Predicate(e)
     *  {
     *      return bool;
     *  }
     * </pre>
     * with e being the object of the current instantiated class and
     * bool being the Boolean expression.
     *
     * @param filter
     *            string containing the code function
     * @param enable
     *            not used by this implementation
     *
     */
    public void setFilter(String filter, boolean enable) {
        // The enable flag is ignored. The filter is stored as given, including null.
        this.filter = filter;
    }

    /**
     * Define the transaction that access this extent.
     *
     * @param txn
     *            boundable transaction object
     */
    public final void bindTo(LocalTransaction txn) {
        // The extent is registered with the transaction before it is stored, so
        // transactionPreTerminate() will dispose it on commit or rollback.
        txn.register(this);
        boundTo = txn;
    }

    /**
     * will be called on commit or rollback.
     *
     */
    public final void transactionTerminated() {
    }

    /**
     * Muster up any data that you may need for committing. Called when the
     * termination process starts.
     *
     * @see #transactionTerminated
     */
    public void transactionPrePrepare() {
    }

    /**
     * Called before the transaction terminates.
     *
     * @see #transactionTerminated
     */
    public final void transactionPreTerminate() {
        // Termination disposes the extent, which unregisters it from its transaction and clears
        // the binding.
        dispose(); // ends transaction binding. just like an iterator
    }

    /**
     * Disposes of this localextent.
     */
    public void dispose() {
        // Repeated calls do nothing once the binding is cleared, including the call made from
        // transactionPreTerminate().
        if (boundTo != null) {
            boundTo.unregister(this);
            boundTo = null;
        }
    }

    /**
     * True unless setIndex() was last called with ascending false.
     */
    public boolean isAscending() { return sortOrder; }
    protected void setIsOidIterator(boolean is) {}
	protected void setIsOidIterator(Iterator oids, boolean isPacked) {}


}
