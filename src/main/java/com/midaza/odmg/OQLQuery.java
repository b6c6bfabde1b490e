package com.midaza.odmg;

import com.midaza.jdo.PersistenceManagers;
import com.midaza.odmg.misc.WrappedODMGException;
import com.midaza.odmg.util.CollectionOfObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.odmg.DCollection;
import org.odmg.QueryException;

/**
 * An OQL query, run in the transaction of the calling thread. The parameters $1, $2, ... take the
 * values bound in that order; they are cleared once the query has run.
 */
public class OQLQuery implements org.odmg.OQLQuery {

    private String query;
    private final ArrayList parameters = new ArrayList();

    public OQLQuery() {
    }

    public OQLQuery(String query) {
        create(query);
    }

    public void create(String query) {
        this.query = query;
        parameters.clear();
    }

    public void bind(Object parameter) {
        parameters.add(parameter);
    }

    /**
     * @return the collection of the objects or values selected, or the single one for a query
     * that selects one
     */
    public Object execute() throws QueryException {
        Transaction t = Database.currentNotNull().getTransactionNotNull();
        try {
            com.midaza.rt.db.QueryAdapter imp = PersistenceManagers.makeQuery(t.getPersistenceManager());
            imp.setExpression(query);
            for (Iterator i = parameters.iterator(); i.hasNext();) {
                imp.bind(i.next());
            }
            return imp.execute(false);
        } catch (WrappedODMGException ex) {
            if (ex.getWrappedException() instanceof QueryException) {
                throw (QueryException) ex.getWrappedException();
            }
            throw ex;
        } finally {
            parameters.clear();
        }
    }

    /**
     * The elements of the collection for which the OQL predicate holds, in the given transaction.
     */
    public static DCollection _pt_query(Transaction t, CollectionOfObject coll, String predicate) {
        return query(t, coll, coll.getItemType(), predicate);
    }

    public static DCollection _pt_query(CollectionOfObject coll, String predicate) {
        return _pt_query(Database.currentNotNull().getTransactionNotNull(), coll, predicate);
    }

    public static DCollection _pt_query(List list, String itemType, String predicate) {
        return query(Database.currentNotNull().getTransactionNotNull(), list, itemType, predicate);
    }

    private static DCollection query(Transaction t, Collection coll, String itemType, String predicate) {
        return (DCollection) PersistenceManagers.makeQuery(t.getPersistenceManager()).query(coll, itemType, predicate);
    }
}
