package com.midaza.rt.jdoql.imports;

import java.io.Serializable;

/**
* Defines an import as found in a JDOQL query
*/
public class Import
implements Serializable 
{
	protected String name;
	
    /**
	* Constructor for Import.
	*
    * @param name Name of import.
	*/
	public Import(String name)
	{
		this.name = name;
	}

	/**
	* Checks equallity
	*
	* @param  obj  other Import
	* @return true iff both declarations are equal
	*/
	public boolean equals(Object obj)
	{
	    // The null check is already covered by the instanceof test, which is false for null.
	    if (obj == null || !(obj instanceof Import))
	        return false;
	    // The same reference, including two null names, counts as equal; otherwise String.equals
	    // on the other import's name decides.
	    return ((Import) obj).getName() == name
	       || ((Import) obj).getName().equals(name);
	}

	/**
	* Returns name of Import
	*
    * @return Name of Import.
	*/
    public String getName()
	{
	    return name;
	}
	
	/**
	* Returns human readable string
	*
	* @return human readable string
	*/
	public String toString()
	{
		return new StringBuffer("Import(")
			.append("Name: ").append(name)
			.append(")")
			.toString();
	}
	
}
