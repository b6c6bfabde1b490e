/*
 * Runs a JDOQL filter in memory: candidates from a collection or an extent are drawn through one
 * iterator, those of the candidate class are tested one by one by a single MemoryEvaluatorVisitor,
 * and the matches are collected in iteration order. When an ordering is given, the list is then
 * sorted with a MemoryObjectComparator, which reads field values through the same persistence
 * manager as the evaluator.
 */
package com.midaza.rt.jdoql.evaluator.memory;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.jdoql.evaluator.QueryEvaluator;
import com.midaza.rt.jdoql.filter.FilterTree;
import com.midaza.rt.jdoql.imports.ImportResolver;
import com.midaza.rt.jdoql.ordering.OrderCollection;
import com.midaza.rt.jdoql.parameters.ParameterCollection;
import com.midaza.rt.jdoql.variables.VariableCollection;
import com.midaza.rt.util.misc.Collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;

/**
 * Evaluates a query in memory over the candidates of a collection
 * or an extent.
 *
 */

public class MemoryEvaluator extends QueryEvaluator
{
    private LocalPersistenceManager pm;
    
    public MemoryEvaluator(PersistenceManager pm)
    {
        // The manager must be a LocalPersistenceManager, otherwise the cast throws
        // ClassCastException here rather than during evaluation.
        this.pm=(LocalPersistenceManager)pm;
    }
    
    public Collection evaluate(Collection c, Class candidateClass, FilterTree filter,
            ParameterCollection parameterCollection, VariableCollection variableCollection,
            OrderCollection orderCollection, ImportResolver importCollection)
    {
        return evaluateMemory(c.iterator(),candidateClass,filter,parameterCollection,variableCollection,orderCollection,importCollection);
    }

    public Collection evaluate(Extent extent, Class candidateClass,
            FilterTree filter,
            ParameterCollection parameterCollection,
            VariableCollection variableCollection,
            OrderCollection orderCollection,
            ImportResolver importCollection)
    {
        return evaluateMemory(extent.iterator(),candidateClass,filter,parameterCollection,variableCollection,orderCollection,importCollection);
    }
    
    private Collection evaluateMemory(Iterator iter, Class candidateClass,
           FilterTree filter,
           ParameterCollection parameterCollection,
           VariableCollection variableCollection,
           OrderCollection orderCollection,
           ImportResolver importCollection)
   {
       // One visitor serves every candidate, so parameters, variables and imports are set once and
       // only the current object changes on each pass of the loop.
       MemoryEvaluatorVisitor visitor=new MemoryEvaluatorVisitor(pm);
       visitor.setParameter(parameterCollection);
       visitor.setVariable(variableCollection);
       visitor.setImportResolver(importCollection);
       ArrayList result=new ArrayList();
       while(iter.hasNext())
       {
           Object candidate= iter.next();
           // Objects that are not of the candidate class or a subclass are dropped without being
           // filtered; candidates must be non-null because getClass is called on each one.
           if(candidateClass.isAssignableFrom(candidate.getClass()))
           {
               visitor.setThis(candidate);
               // The filter tree must yield a Boolean for the current object, and true keeps it.
               if(((Boolean)filter.visit(visitor)).booleanValue())
                   result.add(candidate);
           }
       }
       // sort order
       if(orderCollection.size()!=0)
           Collections.sort(result, new MemoryObjectComparator(orderCollection,pm));
       return result;
   }
}
