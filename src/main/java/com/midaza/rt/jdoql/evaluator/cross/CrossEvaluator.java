/*
 * Turns a parsed JDOQL query into one OQL text and runs it through the persistence manager's query
 * adapter. The visitor renders the filter tree into the WHERE part, the ordering list becomes an
 * ORDER BY clause, and a freshly named extent for the candidate class is defined ahead of the
 * SELECT. Extent evaluation returns the OQL result directly, while collection evaluation further
 * narrows that result against the supplied candidates. Any failure while running the OQL surfaces
 * as a QueryEvalutionException carrying the full query text.
 */
package com.midaza.rt.jdoql.evaluator.cross;

import com.midaza.odmg.util.AndIterator;
import com.midaza.odmg.util.BooleanIterator;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.QueryAdapter;
import com.midaza.rt.jdoql.evaluator.QueryEvaluator;
import com.midaza.rt.jdoql.evaluator.QueryEvalutionException;
import com.midaza.rt.jdoql.filter.FilterTree;
import com.midaza.rt.jdoql.imports.ImportResolver;
import com.midaza.rt.jdoql.ordering.Order;
import com.midaza.rt.jdoql.ordering.OrderCollection;
import com.midaza.rt.jdoql.parameters.ParameterCollection;
import com.midaza.rt.jdoql.variables.VariableCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;

/**
 * Evaluates JDOQL queries by cross-compiling them to OQL.
 */
public class CrossEvaluator
    extends QueryEvaluator {
    /**
     * Held as the concrete local type because evaluateCross needs its adapter factory.
     */
    private LocalPersistenceManager pm;

    public CrossEvaluator(PersistenceManager pm) {
        // The cast throws ClassCastException at construction if a different PersistenceManager
        // implementation is passed.
        this.pm = (LocalPersistenceManager)pm;
    }

    public Collection evaluate(Collection candidates,
                               Class candidateClass,
                               FilterTree filter,
                               ParameterCollection parameter,
                               VariableCollection variable,
                               OrderCollection order,
	                           com.midaza.rt.jdoql.imports.ImportResolver importResolver) {
        // Compile query to OQL...
        Collection result = evaluateCross(candidateClass, filter, parameter, variable, order, importResolver);
        // Keep only the query results that are also among the candidates
        ArrayList r = new ArrayList();
        BooleanIterator it = new AndIterator(result.iterator(), candidates.iterator());
        while (it.hasNext()) {
            r.add(it.next());
        }
        return r;
    }

    /**
     * Hands back the OQL result unchanged, with no narrowing against candidates.
     */
    public Collection evaluate(Extent extent,
                               Class candidateClass,
                               FilterTree filter,
                               ParameterCollection parameter,
                               VariableCollection variable,
                               OrderCollection order,
	                           com.midaza.rt.jdoql.imports.ImportResolver importResolver) {
        return evaluateCross(candidateClass, filter, parameter, variable, order, importResolver);
    }

    private Collection evaluateCross(Class candidateClass,
                                     FilterTree filter,
                                     ParameterCollection parameter,
                                     VariableCollection variable,
                                     OrderCollection order,
	                                 com.midaza.rt.jdoql.imports.ImportResolver importResolver) {
        CrossEvaluatorVisitor visitor = new CrossEvaluatorVisitor(pm);
        visitor.setParameter(parameter);
        visitor.setVariable(variable);
        visitor.setImportResolver(importResolver);
        // The visitor's string is appended as-is after the FROM clause, so it must supply any
        // WHERE keyword itself or be empty.
        String q_where = (String)filter.visit(visitor);
        String q_order = "";
        // With orders a descending then b ascending the loop builds " ORDER BY a DESC ,b ASC ",
        // the comma added only when another order follows.
        if (order.size() != 0) {
            q_order = " ORDER BY ";
            Iterator it = order.iterator();
            while (it.hasNext()) {
                Order o = (Order)it.next();
                if(o.isDescending()) {
                	q_order = q_order + o.getName() + " DESC ";
                } else {
                	q_order = q_order + o.getName() + " ASC ";
                }
                if (it.hasNext()) {
                	q_order = q_order + ",";
                }
            }

        }
        // For class com.x.Foo this gives com_x_Foo_Extent_ plus the hex of a random int, where a
        // negative int prints as eight hex digits, so each call defines a likely distinct extent
        // name.
        String extentName = candidateClass.getName().replace('.', '_') + "_Extent_" + Integer.toHexString(new Random().nextInt());
        
        String extentDef = "DEFINE EXTENT " + extentName + " FOR " + candidateClass.getName() + ";\n";
        // Produces "DEFINE EXTENT name FOR com.x.Foo;" on its own line, then a SELECT of SELF from
        // that extent aliased as SELF, then the filter and ordering text.
        String query = extentDef +
		        "SELECT " +
		        CrossEvaluatorVisitor.SELF +
		        " FROM " +
		        extentName +
		        " AS " +
		        CrossEvaluatorVisitor.SELF +
		        " " +
		        q_where +
		        q_order;

        Object result = null;

        try {
            QueryAdapter queryAdapter = pm.getAdapterFactory().makeQuery(pm);
            queryAdapter.setExpression(query);
            // Passes the inherited optimized flag through to the adapter.
            result = queryAdapter.execute(getOptimizedResult());
        } catch (Exception e) {e.printStackTrace();
            throw new QueryEvalutionException("JDOQL to OQL cross compiled Query failed.\n" +
                                              "OQL Query :\n\"" + query + "\"\n" +
                                              " with :\n" + e.getMessage());
        }

        // A null result becomes an empty ArrayList, and a non-null result that is not a Collection
        // fails with ClassCastException.
        if (result != null) {
            return (Collection)result;
        }
        return new ArrayList();
    }


}
