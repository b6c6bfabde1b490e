/*
 * Runs a fixed query string through a QueryAdapter and tracks the results it returns. Each execute
 * variant first calls preExecute to get a fresh adapter from the persistence manager's adapter
 * factory and set the expression, then binds any parameters in argument order, then runs _execute.
 * That method clears the adapter and records the result in openResults, which close and closeAll
 * use to free Resource results and unregister transaction-bound ones. Setting a class, candidates,
 * filter, declarations, ordering or the ignore-cache flag throws unsupported, and so does
 * executeWithMap.
 */
package com.midaza.rt.db;

import com.midaza.rt.util.resource.Resource;
import com.bralevo.spi.BoundToTransaction;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * Implementation of Query that uses QueryAdapter.
 */
public class OQLQuery implements Query {

  private LocalPersistenceManager pm;

  /**
   * Adapter for the execution in progress: preExecute sets it and _execute clears it, so it is
   * non-null only between those two steps.
   */
  private QueryAdapter imp;

  private String queryString;

  /**
   * Results handed out by execute and not yet closed; close acts only on members of this set.
   */
  private HashSet openResults;

  /**
   * Passed unchanged to executeWithCollectionResult on every execution.
   */
  private boolean optimizedResult = false;

  OQLQuery(LocalPersistenceManager pm, String queryString) {
    this.pm = pm;
    this.queryString = queryString;
    openResults = new HashSet();
  }

  public void setOptimizedResult(boolean newValue) {
    optimizedResult = newValue;
  }

  public boolean getOptimizedResult() {
    return optimizedResult;
  }

  public void setClass(Class cls) {
    throw pm.bindingSupport().unsupported("setClass(Class)").Throw();
  }

  public void setCandidates(Extent pcs) {
    throw pm.bindingSupport().unsupported("setCandidates(Extent)").Throw();
  }

  public void setCandidates(Collection pcs) {
    throw pm.bindingSupport().unsupported("setCandidates(Collection)").Throw();
  }

  public void setFilter(String filter) {
    throw pm.bindingSupport().unsupported("setFilter(String)").Throw();
  }

  public void declareImports(String imports) {
    throw pm.bindingSupport().unsupported("declareImports(String)").Throw();
  }

  public void declareParameters(String parameters) {
    throw pm.bindingSupport().unsupported("declareParameters(String)").Throw();
  }

  public void declareVariables(String variables) {
    throw pm.bindingSupport().unsupported("declareVariables(String)").Throw();
  }

  public void setOrdering(String ordering) {
    throw pm.bindingSupport().unsupported("setOrdering(String)").Throw();
  }

  public void setIgnoreCache(boolean ignoreCache) {
    throw pm.bindingSupport().unsupported("setIgnoreCache(boolean)").Throw();
  }

  public boolean getIgnoreCache() {
    // Always true, even though setIgnoreCache refuses any change.
    return true;
  }

  public void compile() {
    // ignore
  }

  private Object _execute() {
    Object ret = imp.executeWithCollectionResult(optimizedResult);
    // Dropping the adapter means the next execute call must build a new one through preExecute.
    imp = null;
    openResults.add(ret); // save to be closed later
    return ret;
  }

  public Object execute() {
    preExecute();
    return _execute();
  }

  /**
   * Common code for execute() variantes.
   */
  private void preExecute() {
    imp = pm.getAdapterFactory().makeQuery(pm);
    imp.setExpression(queryString);
  }

  public Object execute(Object p1) {
    preExecute();
    // Parameters are bound by position, so p1 fills the first placeholder and p2 the second.
    imp.bind(p1);
    return _execute();
  }

  public Object execute(Object p1, Object p2) {
    preExecute();
    imp.bind(p1);
    imp.bind(p2);
    return _execute();
  }

  public Object execute(Object p1, Object p2, Object p3) {
    preExecute();
    imp.bind(p1);
    imp.bind(p2);
    imp.bind(p3);
    return _execute();
  }

  public Object executeWithMap(Map hashMap) {
    throw pm.bindingSupport().unsupported("executeWithMap (Map)").Throw();
  }
  
  public Object executeWithArray(Object[] parameters) {
    preExecute();
    // An empty array runs the query with nothing bound; a null array fails on the length read.
    for ( int i=0; i < parameters.length; i++ ) {
      imp.bind( parameters[i] );
    }
    return _execute();
  }

  public PersistenceManager getPersistenceManager() {
    return pm;
  }

  public void close(Object queryResult) {
    // remove returns false for an unknown or already closed result, so a second close of the same
    // result does nothing.
    if (openResults.remove(queryResult)) {
      _close(queryResult);
      if (queryResult instanceof BoundToTransaction) {
        pm.getTransaction().unregister((BoundToTransaction) queryResult);
      }
    }
  }

  private void _close(Object queryResult) {
    // Results that are not Resources are only dropped from openResults, with nothing freed.
    if (queryResult instanceof Resource) {
      ((Resource) queryResult).free();
    }
  }

  public void closeAll() {
    // iterate over a copy, close() removes from openResults
    for (Iterator it = new HashSet(openResults).iterator(); it.hasNext();) {
      close(it.next());
    }
  }

  public String getQueryString() {
    return queryString;
  }
  
}
