/*
 * Query bound to a transaction: set an expression, bind parameters, execute, and close each
 * result; query filters and orders a given collection.
 */
package com.midaza.rt.db;

import java.util.Collection;

public interface QueryAdapter {
    public void setExpression(String expression);

    public String getExpression();

    public String getBoundExpression();

    public void bind(Object parameters);

    public Object execute(boolean flag);

    public Object executeWithCollectionResult(boolean flag);

    public TransactionAdapter getTransaction();

    Collection query(Collection collection, String expression, String ordering);

    void close(Object result);
}
