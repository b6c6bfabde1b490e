/*
 * Defines the contract for evaluating a parsed JDOQL query, where subclasses take candidates
 * either as a collection or as an extent, together with the candidate class, filter tree,
 * parameters, variables, ordering and import resolver, and return the matching objects. A shared
 * flag, false by default, tells subclasses whether to ask for an optimized result.
 */
package com.midaza.rt.jdoql.evaluator;

import com.midaza.rt.jdoql.filter.FilterTree;
import com.midaza.rt.jdoql.imports.ImportResolver;
import com.midaza.rt.jdoql.ordering.OrderCollection;
import com.midaza.rt.jdoql.parameters.ParameterCollection;
import com.midaza.rt.jdoql.variables.VariableCollection;

import java.util.Collection;

import javax.jdo.Extent;

public abstract class QueryEvaluator {
    /**
     * Evaluates against a caller-supplied candidate collection.
     */
    public abstract Collection evaluate(Collection               candidates,
                                        Class                    candidateClass,
                                        FilterTree               filter,
                                        ParameterCollection      parameter,
                                        VariableCollection       variable,
                                        OrderCollection          order,
	                                    com.midaza.rt.jdoql.imports.ImportResolver importResolver);
    /**
     * Evaluates against an extent rather than an explicit collection of candidates.
     */
    public abstract Collection evaluate(Extent                   extent,
                                        Class                    candidateClass,
                                        FilterTree               filter,
                                        ParameterCollection      parameter,
                                        VariableCollection       variable,
                                        OrderCollection          order,
	                                    com.midaza.rt.jdoql.imports.ImportResolver importResolver);

    /**
     * Subclasses can only read this through getOptimizedResult, so callers must call
     * setOptimizedResult before evaluate for it to take effect.
     */
    private boolean optimizedResult = false;

    /**
     * Returns the optimized result flag.
     * @return whether the result of evaluation is optimized
     */
    protected boolean getOptimizedResult() {
        return optimizedResult;
    }

    /**
     * set the optimized result flag.
     * @param optimizedResult whether the result of evaluation is optimized
     */
    public void setOptimizedResult(boolean optimizedResult) {
        this.optimizedResult = optimizedResult;
    }
}
