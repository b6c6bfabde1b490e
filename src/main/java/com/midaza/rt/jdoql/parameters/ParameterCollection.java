package com.midaza.rt.jdoql.parameters;

import com.midaza.rt.jdoql.collection.OrderedMap;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* Container for Parameter
*/
public class ParameterCollection
implements Serializable 
{
	/**
	 * Keys are parameter names; asList, asMap and iterator all read this one map.
	 */
	protected OrderedMap map = new OrderedMap();
	
    /**
	* Constructor for ParameterCollection.
	*/
	public ParameterCollection()
	{
	}

	/**
	* Adds an Parameter
	*
	* @param par Parameter to add
	*/
	public void add(Parameter par)
	{
	    // Keyed by name, so a second parameter with the same name replaces the first.
	    map.put(par.getName(), par);
	}

	/**
	* Returns as list
	*
    * @return as list
	*/
    public List asList()
	{
	    return map.asList();
	}

	/**
	* Returns the map of Parameters
	*
    * @return map of Parameters
	*/
    public Map asMap()
	{
	    return map.asMap();
	}

	/**
	* Checks whether there exists a parameter with specified name
	*
	* @param name name of Parameter
	* @return true iff Parameter exists with specified name
	*/
	public boolean contains(String name)
	{
	    return map.containsKey(name);
	}
	
	/**
	* Checks equallity
	*
	* @param obj other ParameterCollection
	* @return true iff ParameterCollections are equal
	*/
	public boolean equals(Object obj)
	{
	    if (obj == null || !(obj instanceof ParameterCollection))
	        return false;
	    // Compared through asList, unlike OrderCollection, which compares the maps from asMap.
	    return ((ParameterCollection) obj).asList().equals(asList());
	}

	/**
	* Returns Parameter with specified name
	*
	* @param name name of Parameter
    * @return Parameter
	*/
	public Parameter get(String name)
	{
	    return (Parameter) map.get(name);
	}
	
	/**
	* Returns an iterator over the collection
	*
	* @return an iterator over the collection
	*/
	public Iterator iterator()
	{
		// Iterates over the OrderedMap; each element is a Parameter.
		return this.map.iterator();
	}
	
	/**
	* Returns size of ParameterCollection
	*
    * @return size of ParameterCollection
	*/
    public int size()
	{
	    return map.size();
	}

	/**
	* Returns human readable string
	*
	* @return human readable string
	*/
	public String toString()
	{
		return new StringBuffer("ParameterCollection: ")
			.append(map.toString())
			.toString();
	}

}
