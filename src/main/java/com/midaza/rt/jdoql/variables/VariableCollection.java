package com.midaza.rt.jdoql.variables;

import com.midaza.rt.jdoql.collection.OrderedMap;

import java.io.Serializable;
import java.util.Iterator;

/**
* Container for Variable
*/
public class VariableCollection
implements Serializable 
{
	/**
	 * Keys are variable names, kept in the order of declaration.
	 */
	protected OrderedMap map = new OrderedMap();
	
    /**
	* Constructor for VariableCollection.
	*/
	public VariableCollection()
	{
	}

	/**
	* Adds a Variable
	*
	* @param var Variable to add
	*/
	public void add(Variable var)
	{
	    // Keyed by name, so a second variable with the same name replaces the first.
	    map.put(var.getName(), var);
	}

	/**
	* Checks whether there exists a variable with specified name
	*
	* @param name name of Variable
	* @return true iff Variable exists with specified name
	*/
	public boolean contains(String name)
	{
	    return map.containsKey(name);
	}

	/**
	* Returns Variable with specified name
	*
	* @param name name of Variable
    * @return Variable, or null if there is none with that name
	*/
	public Variable get(String name)
	{
	    return (Variable) map.get(name);
	}
	
	/**
	* Returns an iterator over the collection
	*
	* @return an iterator over the collection
	*/
	public Iterator iterator()
	{
		// Iterates over the OrderedMap; each element is a Variable.
		return this.map.iterator();
	}
	
	/**
	* Returns human readable string
	*
	* @return human readable string
	*/
	public String toString()
	{
		return new StringBuffer("VariableCollection: ")
			.append(map.toString())
			.toString();
	}

}
