package com.midaza.rt.jdoql;

import com.midaza.rt.util.resource.Resource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 *  This class is the base class for all Queries. It
 *  defines the interface through which a JDO implementation executes
 *  queries in the datastore.
 */
public abstract class JDOQuery implements Query {
    protected Extent candExt = null;
    protected Collection candColl = null;
    protected Class clazz = null;
    protected PersistenceManager pm = null;
    protected boolean cacheFlag = false;
    protected String filter = null;
    protected String imports = null;
    protected String ordering = null;
    protected String parameters = null;
    protected String variables = null;
    protected boolean compiled = false;
    private boolean optimizedResult = false;

    /**
     * Results are tracked by equals and hashCode, so equal results share one entry.
     */
    private HashSet openResults = new HashSet();


    /**
     * Constructs an empty Query instance without a
     * PersistenceManager. The filter, imports, ordering, parameter
     * and variable declarations and the candidate Class will be set
     * using the set methods.
     */
    public JDOQuery() {
    }


    /**
     * Constructs an empty Query instance for the specified
     * PersistenceManager. The filter, imports, ordering, parameter and
     * variable declarations and the candidate Class will be set using
     * the set methods.
     */
    public JDOQuery(PersistenceManager pm) {
	this(pm, null);
    }

    /**
     * Constructs a Query instance with a
     * PersistenceManager. The class, filter, imports, ordering,
     * parameter and variable declarations are copied from the
     * template query, if one is given. The candidate extents and
     * collections are not copied.
     */
    public JDOQuery(PersistenceManager pm, Object template) {
	this.pm = pm;
	// The template must be a JDOQuery, or the cast throws ClassCastException. Candidates and the
	// ignore-cache and optimized flags are not copied, and the new query starts uncompiled.
	if (template != null) {
	    this.clazz = ((JDOQuery) template).clazz;
	    this.filter = ((JDOQuery) template).filter;
	    this.imports = ((JDOQuery) template).imports;
	    this.ordering = ((JDOQuery) template).ordering;
	    this.parameters = ((JDOQuery) template).parameters;
	    this.variables = ((JDOQuery) template).variables;
	}
    }

    /**
     * This method frees the resources of a query result, if it
     * holds any.
     */
    private void _close(Object queryResult) {

	// Results that are not Resources hold nothing to free, so closing them only forgets them.
	if (queryResult instanceof Resource) {
	    ((Resource) queryResult).free();
	} 

    }

    /**
     * This method will execute the Query with the given parameters,
     * bound in the order of their declaration.
     */
    protected abstract Object _executeWithArray(Object[] array);

    /**
     * This method will execute the Query with the given parameters,
     * bound by name.
     */
    protected abstract Object _executeWithMap(Map map);


    /**
     * This method closes one open query result and frees its
     * resources.
     */
    public final void close(Object queryResult) {
	// Only results registered by this query are freed. Closing an unknown or already closed result
	// does nothing.
	if ( openResults.remove(queryResult) ) {
	    _close(queryResult);
	}
    }

    /**
     * This method closes all open query results and frees their
     * resources.
     */
    public final void closeAll() {
	for (Iterator i = openResults.iterator(); i.hasNext(); ) {
	    Object queryResult = i.next();
	    _close(queryResult);
	}
	// Cleared after the loop, because removing entries inside it would break the iterator.
	openResults.clear();
    }

    /**
     * This method compiles the Query. It does nothing here;
     * subclasses override it.
     */
    public void compile() {}

    /**
     * This method registers import definitions for any class that
     * will be made available in the execution scope of this
     * query.
     */
    public final void declareImports(String decls) {
	imports = decls;
	// Every declaration change clears compiled, so the next execute parses again.
	compiled = false;
    }

    /**
     * This method sets the parameter declarations of the query. They
     * must be declared before any arguments are passed for execution.
     */
    public final void declareParameters(String decls) {
	parameters = decls;
	compiled = false;
    }

    /**
     * This method sets the variable declarations of the query.
     */
    public final void declareVariables(String decls) {
	variables = decls;
	compiled = false;
    }

    /**
     * This method will execute the Query without parameters.
     */
    public final Object execute() {
	// With an empty array the query must declare no parameters, or the size check fails.
	return executeWithArray(new Object[]{});
    }

    /**
     * This method will execute the Query with one parameter.
     */
    public final Object execute(Object o) {
	return executeWithArray(new Object[]{o});
    }

    /**
     * This method will execute the Query with two parameters.
     */
    public final Object execute(Object o1, Object o2) {
	return executeWithArray(new Object[]{o1,o2});
    }

    /**
     * This method will execute the Query with three parameters.
     */
    public final Object execute(Object o1, Object o2, Object o3) {
	return executeWithArray(new Object[]{o1,o2,o3});
    }

    /**
     * This method will execute the Query with the given parameters
     * and remember the result as open.
     */
    public final Object executeWithArray(Object[] array) {
	Object result = _executeWithArray(array);
	// Registered only after a successful execution, so a thrown exception leaves nothing to close.
	openResults.add(result);
	return result;
    }

    /**
     * This method will execute the Query with the given named
     * parameters and remember the result as open.
     */
    public Object executeWithMap(Map map)
    {
	Object result = _executeWithMap(map);
	openResults.add(result);
	return result;
    }

    /**
     * This method returns the flag to ignore the cache during an
     * execution of this query. The default value is false.
     */
    public final boolean getIgnoreCache() {
	return cacheFlag;
    }

    /**
     * This flag indicates the special optimization used by the jdo 
     * implementation. It returns true if optimization is due for the result.
     */
    public boolean getOptimizedResult() {
	return optimizedResult;
    }
    
    /**
     * This method will return the PersistenceManager associated with
     * this Query.
     */
    public final PersistenceManager getPersistenceManager() {
	return pm;
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
	// Fields must be read in the same order writeObject writes them. The manager, the candidates
	// and the compiled state are not part of the stream.
	this.clazz = (Class) stream.readObject();
	this.filter = (String) stream.readObject();
	this.imports = (String) stream.readObject();
	this.parameters = (String) stream.readObject();
	this.variables = (String) stream.readObject();
	this.ordering = (String) stream.readObject();
	this.openResults = new HashSet();
    }

    /**
     * This method sets the collection of candidate instances for the
     * query.
     */
    public final void setCandidates(Collection pcs) {
	candColl = pcs;
    }

    /**
     * This method sets the Extent of candidate instances for the
     * query.
     */
    public final void setCandidates(Extent pcs) {
	candExt = pcs;
    }

    /**
     * This method sets the candidate Class for the query.
     */
    public final void setClass(Class cls) {
	clazz = cls;
	compiled = false;
    }

    /**
     * This method sets the filter condition for the Query.
     */
    public final void setFilter(String filter) {
	this.filter = filter;
	compiled = false;
    }

    /**
     * This method sets the flag to indicate whether this query
     * should ignore the cache.
     */
    public final void setIgnoreCache(boolean flag) {
	// Does not clear compiled, because compile does not use this flag.
	cacheFlag = flag;
    }

    /**
     * This method sets the special optimization 
     * flag 
     */
    public void setOptimizedResult(boolean optimizedResult) {
	this.optimizedResult = optimizedResult;
    }
    
    /**
     * This method specifies the ordering in which the elements of the
     * result are sorted.
     */
    public final void setOrdering(String order) {
	ordering = order;
	compiled = false;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
	stream.writeObject(this.clazz);
	stream.writeObject(this.filter);
	stream.writeObject(this.imports);
	stream.writeObject(this.parameters);
	stream.writeObject(this.variables);
	stream.writeObject(this.ordering);
    }
}
