/*
 * Concrete JDOQL query whose compiled filter, parameters, variables and ordering are evaluated by
 * a CrossEvaluator, built from the persistence manager when the query is constructed.
 */
package com.midaza.rt.jdoql;

import com.midaza.rt.jdoql.evaluator.QueryEvaluator;
import com.midaza.rt.jdoql.evaluator.cross.CrossEvaluator;

import javax.jdo.PersistenceManager;

public class POETOQLQuery extends JDOQLQuery {
	
	public POETOQLQuery(PersistenceManager pm) {
		this(pm, null); 
	}
	public POETOQLQuery(PersistenceManager pm, Object template) {
		super(pm, template);
	}
	
	protected QueryEvaluator createQueryEvaluator(PersistenceManager pm) {
		return new CrossEvaluator(pm);
	}
	

}
