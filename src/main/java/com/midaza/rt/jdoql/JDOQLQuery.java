/*
 * Compiles the JDOQL strings held by JDOQuery (imports, parameters, variables, filter and
 * ordering) into parsed structures, and passes them to a QueryEvaluator supplied by each subclass.
 * Both execute entry points compile when needed, bind the argument values onto the declared
 * Parameter objects, and then call executeQuery. executeQuery picks the candidate extent or
 * collection and calls the evaluator. The parsed collections are fields that compile replaces, and
 * the JDOQuery setters clear compiled so that the next execution recompiles. A failure at any
 * stage is raised as a query exception from the persistence manager's BindingSupport, with the
 * original cause attached.
 */
package com.midaza.rt.jdoql;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.jdoql.evaluator.ParameterMappingException;
import com.midaza.rt.jdoql.evaluator.QueryEvaluator;
import com.midaza.rt.jdoql.evaluator.QueryEvalutionException;
import com.midaza.rt.jdoql.filter.FilterTree;
import com.midaza.rt.jdoql.imports.ImportCollection;
import com.midaza.rt.jdoql.imports.ImportResolver;
import com.midaza.rt.jdoql.ordering.OrderCollection;
import com.midaza.rt.jdoql.parameters.Parameter;
import com.midaza.rt.jdoql.parameters.ParameterCollection;
import com.midaza.rt.jdoql.parser.JDOQLParser;
import com.midaza.rt.jdoql.parser.JDOQLParserException;
import com.midaza.rt.jdoql.semantic.QuerySemanticException;
import com.midaza.rt.jdoql.semantic.SemanticAnalyser;
import com.midaza.rt.jdoql.variables.VariableCollection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.PersistenceManager;

/**
 *  This class is the base class for all JDOQL Queries.
 */

abstract class JDOQLQuery extends JDOQuery {
    /**
     * Each parsed part starts empty. compile replaces a part only when its source string is
     * non-null; otherwise the part keeps the value it already held.
     */
    protected FilterTree filt = new FilterTree();
    protected VariableCollection var = new VariableCollection();
    protected ParameterCollection param = new ParameterCollection();
    protected ImportCollection imp = new ImportCollection();
    protected OrderCollection orders = new OrderCollection();
    /**
     * Stays null until compile runs, and is rebuilt on every compile.
     */
    protected ImportResolver impRes = null;

    /**
     * A single parser instance is reused for every compile of this query.
     */
    protected JDOQLParser parser = new JDOQLParser();

    /**
     * Set once, in the constructor, and reused by every execution.
     */
    protected QueryEvaluator evaluator = null;

    /**
     * Constructs an empty Query instance for the specified
     * PersistenceManager. The filter, imports, ordering, parameter and
     * variable declarations and the candidate Class will be set using
     * the set methods. If no candidates are set, the Extent of the
     * candidate class will be taken from the PersistenceManager when
     * the query is compiled.
     */
    public JDOQLQuery(PersistenceManager pm) {
        this(pm, null);
    }

    /**
     * Constructs a Query instance with a
     * PersistenceManager. The class, filter, imports, ordering,
     * parameter and variable declarations are copied from the
     * template query, if one is given.
     */
    public JDOQLQuery(PersistenceManager pm, Object template) {
        super(pm, template);
        // createQueryEvaluator runs during construction, so an implementation should rely only on
        // its argument and not on subclass instance fields.
        this.evaluator = createQueryEvaluator(pm);
    }

    /**
     * Implements the execute method of the JDOQuery class.
     */
    public final Object _executeWithArray(Object[] array) {
        // Recompiles only when a setter has changed the query since the last successful compile.
        if (!compiled) compile();
        try {
            // Binds the values by position. A count or type mismatch becomes a query exception.
            mapParameters(array, param);
        } catch (ParameterMappingException e) {
            throw bindingSupport().queryException("Could not map parameters", e).Throw();
        }
        return executeQuery();
    }

    /**
     * Implements the executeWithMap method of the JDOQuery class.
     */
    public final Object _executeWithMap(Map map) {
        if (!compiled) compile();
        try {
            // Binds the values by parameter name instead of by position.
            mapParameters(map, param);
        } catch (ParameterMappingException e) {
            throw bindingSupport().queryException("Could not map parameters", e).Throw();
        }
        return executeQuery();
    }

    protected BindingSupport bindingSupport() {
	// Assumes the persistence manager is a LocalPersistenceManager; any other implementation fails
	// here with a ClassCastException.
	return ((LocalPersistenceManager) pm).bindingSupport();
    }

    /**
     * This method will compile the Query to an evaluable
     * structure. After successfully compiling the Query, the field
     * compiled will be set to true. If this method is not explicitly
     * called, the next call to an execute method will recurse into
     * this method.
     */
    public final void compile() {

        // Checked first, because the later error paths need pm to reach bindingSupport.
        if (pm == null)
            throw LocalPersManagerFactory.userException("No PersistenceManager "+
						    "associated to this Query").Throw();

        // At least one source is required: an extent, a collection or a class.
        if (candExt == null && candColl == null && clazz == null)
            throw bindingSupport().queryException("Neither candidate "+
						  "Collection nor Extent nor Class set").Throw();

        // With only a class set, the candidates become that class's extent including subclasses.
        if (candExt == null && candColl == null)
            candExt = pm.getExtent(clazz, true);

        if (clazz == null) {
            // A collection cannot supply a candidate class, so it must be given explicitly.
            if (candColl != null) {
                throw bindingSupport().queryException("No candidate Class set, must "+
			 			      "be set for Collection").Throw();
            } else {
                clazz = candExt.getCandidateClass();
            }
        }

        try {
            if (imports != null) {
                imp = parser.declareImports(imports);
            }
        } catch (JDOQLParserException e) {
            throw bindingSupport().queryException("Could not parse imports", e).Throw();
        }

        try {
            if (parameters != null)
                param = parser.declareParameters(parameters);
        } catch (JDOQLParserException e) {
            throw bindingSupport().queryException("Could not parse parameters", e).Throw();
        }

        try {
            if (variables != null)
                var = parser.declareVariables(variables);
        } catch (JDOQLParserException e) {
            throw bindingSupport().queryException("Could not parse variables", e).Throw();
        }

        try {
            String f = filter;
            // A null or empty filter becomes "true", so every candidate passes.
            if (f == null || f.length() == 0) f = "true";
            filt = parser.setFilter(f);
        } catch (JDOQLParserException e) {
            throw bindingSupport().queryException("Could not parse filter", e).Throw();
        }

        try {
            if (ordering != null)
                orders = parser.setOrdering(ordering);
        } catch (JDOQLParserException e) {
            throw bindingSupport().queryException("Could not parse ordering", e).Throw();
        }

        try {
            // add imports, including the package of the candidate class
            impRes = new ImportResolver(imp, (LocalPersistenceManager) pm);
            // Implicitly imports the candidate class's own package. For example,
            // com.example.Person adds "com.example.*". A class in the default package has no dot,
            // so nothing is added.
            int i = clazz.getName().lastIndexOf('.');
            if (i != -1) {
                impRes.declareImport(clazz.getName().substring(0, i) + ".*");
            }
        } catch (Exception e) {
            throw bindingSupport().queryException("Import fails", e).Throw(); 
        }

        try {
            // Parameters and variables are resolved through the imports first. Ordering is then
            // checked against the candidate class, and the filter is checked last because it
            // refers to the parameters, the variables and the class.
            SemanticAnalyser semA = new SemanticAnalyser(pm);
            semA.analyseParameter(param, impRes);
            semA.analyseVariables(var, impRes);
            semA.analyseOrdering(orders, clazz);
            semA.analyseFilter(filt, param, var, impRes, clazz);
        } catch (QuerySemanticException e) {
            throw bindingSupport().queryException("Semantic check fails", e).Throw();
        }

        // Reached only when every stage succeeds. After any exception compiled stays false, and
        // the next execution compiles again.
        compiled = true;
    }

    protected abstract QueryEvaluator createQueryEvaluator(PersistenceManager pm);

    private Object executeQuery() {

        // Guards direct callers; both execute paths have already compiled by this point.
        if (!compiled)
            compile();

        try {
            // When both an extent and a collection are set, the extent takes precedence.
            if (candExt != null) {
                // The extent holds the query class or one of its supertypes, so the evaluator
                // filters the extent down to clazz.
                if (candExt.getCandidateClass().isAssignableFrom(clazz)) {
                    evaluator.setOptimizedResult(this.getOptimizedResult());
                    return evaluator.evaluate(candExt, clazz, filt, param, var, orders, impRes);
                } else if (clazz.isAssignableFrom(candExt.getCandidateClass())) {
                    clazz = candExt.getCandidateClass();
                    evaluator.setOptimizedResult(this.getOptimizedResult());
                    return evaluator.evaluate(candExt, clazz, filt, param, var, orders, impRes);
                } else {
                    // The classes are unrelated, so no candidate can match and an empty list is
                    // returned without calling the evaluator.
                    return new ArrayList();
                }
            } else {
                // The optimized-result flag is copied to the evaluator before each evaluation, so
                // a change made between executions takes effect.
                evaluator.setOptimizedResult(this.getOptimizedResult());
                return evaluator.evaluate(candColl, clazz, filt, param, var, orders, impRes);
            }
        } catch (QueryEvalutionException e) {
            throw bindingSupport().queryException("Query failed :", e).Throw();
        }
    }

    /**
     * This method will bind the specified parameters to the parameters
     * declared in the query. Parameters are considered to be ordered,
     * so they will be bound in the sequence as they were declared.
     */
    private void mapParameters(Object[] array, ParameterCollection params) {
        // The count must match exactly. Two declared parameters executed with one value fail here
        // before any value is bound.
        if (params.size() != array.length) {
            throw new ParameterMappingException("Couldn't map parameter because size mismatch.\n Expecting "+
                                                params.size()+ " parameters, but the query was executed with "+
                                                array.length + " parameter");
        }
        int i = 0;
        // i advances together with the iterator, so the i-th argument is bound to the i-th
        // parameter in the collection's iteration order.
        for (Iterator iter = params.iterator(); iter.hasNext(); i++) {
            Parameter parameter = (Parameter) iter.next();
            Class javaClass = parameter.getType().getJavaClass();

            // A null value is accepted for any declared type. Otherwise the value's runtime class
            // must be assignable: an Integer passes for a Number parameter, but a String fails for
            // an Integer parameter.
            if ((array[i] != null) && (!javaClass.isAssignableFrom(array[i].getClass()))) {
                throw new ParameterMappingException("Couldn't map parameter because of type mismatch. \n"+
                                                    " Parameter: "+parameter.getName()+" is of type: "+
                                                    javaClass.getName()+" and the given parameter is of type: "+
                                                    array[i].getClass().getName());
            }

            // The value is stored on the shared Parameter object, where the evaluator reads it. It
            // stays there until the next execution rebinds it.
            parameter.setValue(array[i]);
        }
    }

    /**
     * This method will bind the specified parameters to the parameters
     * declared in the query. Parameters are bound by name.
     */
    private void mapParameters(Map map, ParameterCollection params) {
        // Equal sizes, together with the key check below, mean the map cannot contain an unused
        // extra key, as long as the declared names are distinct.
        if (params.size() != map.size()) {
            throw new ParameterMappingException("Couldn't map parameter because size mismatch.\n Expecting "+
                                                params.size()+ " parameters, but the map contains only "+
                                                map.size() + " parameters");
        }

        for (Iterator iter = params.iterator(); iter.hasNext(); ) {
            Parameter parameter = (Parameter) iter.next();

            // containsKey is used so that a parameter explicitly mapped to null is told apart from
            // one that is missing.
            if (!map.containsKey(parameter.getName())) {
                throw new ParameterMappingException("Couldn't map parameter because parameter was not found. \n"+
                                                    " Parameter "+parameter.getName()+" isn't in the provided map");
            }

            // Applies the same rule as positional binding: a null value passes, and a non-null
            // value must be assignable to the declared type.
            if ((map.get(parameter.getName()) != null) &&
                (!parameter.getType().getJavaClass().isAssignableFrom(map.get(parameter.getName()).getClass()))) {
                throw new ParameterMappingException("Couldn't map parameter because of type mismatch. \n"+
                                                    " Parameter: "+parameter.getName()+" is of type: "+
                                                    parameter.getType().getJavaClass().getName()+" and the given parameter is of type: "+
                                                    map.get(parameter.getName()).getClass().getName());
            }

            parameter.setValue(map.get(parameter.getName()));
        }
    }

    /**
     * Reads nothing of this class's own state. Only the query strings restored by JDOQuery's hook
     * come back from the stream.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    }

    /**
     * Writes nothing of this class's own state, so the parsed collections, the parser and the
     * evaluator are not serialized.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
    }
}
