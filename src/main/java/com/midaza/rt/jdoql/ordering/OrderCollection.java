package com.midaza.rt.jdoql.ordering;

import com.midaza.rt.jdoql.collection.OrderedMap;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Orders of a query, keyed by name and kept in an OrderedMap.
 */
public class OrderCollection
implements Serializable 
{
	/**
	 * Keys are order names; asList, asMap and iterator all read this one map.
	 */
	protected OrderedMap map = new OrderedMap();
	
    /**
	* Constructor for OrderCollection.
	*/
	public OrderCollection()
	{
	}

	/**
	* Adds an Order
	*
	* @param ord Order to add
	*/
	public void add(Order ord)
	{
	    // Keyed by name, so a second order with the same name replaces the first.
	    map.put(ord.getName(), ord);
	}

	/**
	* Returns the orders as list
	*
    * @return the orders as list
	*/
    public List asList()
	{
	    return map.asList();
	}

	/**
	* Returns the orders as map
	*
    * @return the orders as map
	*/
    public Map asMap()
	{
	    return map.asMap();
	}

	/**
	* Checks whether order is in collection
	*
	* @param name of order
	* @return true iff Order exists with specified name
	*/
	public boolean contains(String name)
	{
	    return map.containsKey(name);
	}
	
	/**
	* Checks equallity
	*
	* @param obj other OrderCollection
	* @return true iff OrderCollection are equal
	*/
	public boolean equals(Object obj)
	{
	    if (obj == null || !(obj instanceof OrderCollection))
	        return false;
	    // Equality goes through asMap, whereas ParameterCollection compares the lists from asList.
	    return ((OrderCollection) obj).asMap().equals(asMap());
	}

	/**
	* Returns Order with specified name
	*
	* @param name name of Order
    * @return Order
	*/
	public Order get(String name)
	{
	    return (Order) map.get(name);
	}
	
	/**
	* Returns an iterator over the collection
	*
	* @return an iterator over the collection
	*/
	public Iterator iterator()
	{
		// Iterates over the OrderedMap, unlike ImportCollection, which iterates the values of a
		// HashMap.
		return this.map.iterator();
	}
	
	/**
	* Returns size of OrderCollection
	*
    * @return size of OrderCollection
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
		return new StringBuffer("OrderCollection: ")
			.append(map.toString())
			.toString();
	}

}
