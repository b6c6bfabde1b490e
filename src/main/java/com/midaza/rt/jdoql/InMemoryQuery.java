/*
 * Concrete JDOQL query whose compiled filter, parameters, variables and ordering are evaluated by
 * a MemoryEvaluator, built from the persistence manager when the query is constructed.
 */
package com.midaza.rt.jdoql;

import com.midaza.rt.jdoql.evaluator.QueryEvaluator;
import com.midaza.rt.jdoql.evaluator.memory.MemoryEvaluator;

import javax.jdo.PersistenceManager;

public class InMemoryQuery extends JDOQLQuery {
	
	public InMemoryQuery(PersistenceManager pm) {
		this(pm, null); 
	}
	public InMemoryQuery(PersistenceManager pm, Object template) {
		super(pm, template);
	}
	
	protected QueryEvaluator createQueryEvaluator(PersistenceManager pm) {
		return new MemoryEvaluator(pm);
	}
	

}
