package com.midaza.rt.db;

import com.midaza.rt.util.resource.Resource;
import com.bralevo.spi.BoundToTransaction;

/**
 * Keeps the query expression as an uninterpreted string together with its owning persistence
 * manager.
 */
public abstract class LocalQuery implements QueryAdapter {

    /** The reference to this query's persistence manager */
    private LocalPersistenceManager pcManager;

    /**
     * We store the expression here, as there is no actual expression
     * language definition.
     */
    private String expression;

    /**
     * Constructs a new local query based on a persistence manager.
     *
     * @param pcManager
     *            the persistence manager to which <code>this</code>
     *            object belongs.
     */
    protected LocalQuery(LocalPersistenceManager pcManager) {
        this.pcManager = pcManager;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.midaza.rt.db.QueryAdapter#setExpression(java.lang.String)
     */
    public void setExpression(String expression) {
        this.expression = expression;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.midaza.rt.db.QueryAdapter#getExpression()
     */
    public String getExpression() {
        return this.expression;
    }

    /**
     * Retrieves the persistence manager associated with this query.
     *
     * @return the persistence manager that created <code>this</code> object.
     */
    protected LocalPersistenceManager getPersistenceManager() {
        return this.pcManager;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.midaza.rt.db.QueryAdapter#close(java.lang.Object)
     */
    public void close(Object result) {
        // A result that is both a Resource and a BoundToTransaction is freed first and then
        // unregistered. Results of other types, and null, are left untouched.
        if (result instanceof Resource) {
            /* free the result object */
            ((Resource) result).free();
        }
        if (result instanceof BoundToTransaction) {
            /* tell txn we are done with the result */
            this.pcManager.getTransaction().unregister((BoundToTransaction) result);
        }
    }

    /**
     * <p>The objects that tie the query to the runtime may need to release
     * resources at this point. The query is being disposed of by the
     * user.</p>
     *
     * <p>It is not allowed for backends to store query results as resources,
     * only the query may disppose of them. Properties may never be resources,
     * at their values may be exported.</p>
     *
     * <p>A query can maintain Open-OIDs as a property, but it must keep them in a
     * memory-safe collection. A resource based iterator may be attached to a
     * query, but the query must maintain control upon it. </p>
     *
     * <p>It is guaranteed that dispose will be called in an environment in which
     * it is safe to level a loitering resource.</p>
     */
    protected void dispose() {
    }
}
