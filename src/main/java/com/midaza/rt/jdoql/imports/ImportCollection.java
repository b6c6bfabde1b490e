package com.midaza.rt.jdoql.imports;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImportCollection
implements Serializable 
{
	/**
	 * Keyed by import name, so each name appears at most once.
	 */
	protected Map map = new HashMap();
	
    /**
	* Constructor for ImportCollection.
	*/
	public ImportCollection()
	{
		// Every collection starts with java.lang.*, so size() is at least 1 and two fresh
		// collections compare equal.
		map.put("java.lang.*", new Import("java.lang.*"));
	}

	/**
	* Adds an Import
	*
	* @param im Import to add
	*/
	public void add(Import im)
	{
	    // Adding an import whose name is already present replaces the earlier entry instead of
	    // adding a second one.
	    map.put(im.getName(), im);
	}

	/**
	* Returns the map of Imports
	*
    * @return map of Imports
	*/
    public Map asMap()
	{
	    // Returns the map itself, so changes made through it alter this collection.
	    return this.map;
	}

	/**
	* Checks whether import is in collection
	*
	* @param name of Import
	* @return true iff Import exists with specified name
	*/
	public boolean contains(String name)
	{
	    return map.containsKey(name);
	}
	
	/**
	* Checks equallity
	*
	* @param obj other ImportCollection
	* @return true iff ImportCollections are equal
	*/
	public boolean equals(Object obj)
	{
	    if (obj == null || !(obj instanceof ImportCollection))
	        return false;
	    // Equality compares the maps, so the java.lang.* entry that every collection starts with
	    // is part of the comparison.
	    return ((ImportCollection) obj).asMap().equals(asMap());
	}

	/**
	* Returns Import with specified name
	*
	* @param name name of Import
    * @return Import
	*/
	public Import get(String name)
	{
	    return (Import) map.get(name);
	}
	
	/**
	* Returns an iterator over the collection
	*
	* @return an iterator over the collection
	*/
	public Iterator iterator()
	{
		return this.map.values().iterator();
	}
	
	/**
	* Returns size of ImportCollection
	*
    * @return size of ImportCollection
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
		return new StringBuffer("ImportCollection: ")
			.append(map.toString())
			.toString();
	}

}
