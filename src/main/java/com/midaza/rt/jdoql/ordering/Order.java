package com.midaza.rt.jdoql.ordering;

import com.midaza.rt.metadata.MetaData;

import java.io.Serializable;

/**
* Defines an order declaration
*/
public class Order
implements Serializable 
{
	private String name;
	/**
	 * False means ascending and true means descending, so isAscending and isDescending always
	 * return opposite values.
	 */
	private boolean dir;
	/**
	 * The constructor does not set this; it stays null until setMetadata is called.
	 */
	private MetaData meta;
	
    /**
	* Constructor for Order.
	*
    * @param name Name of Order.
    * @param dir False means ascending, true descending sort order.
	*/
	public Order(String name, boolean dir)
	{
		this.name = name;
		this.dir = dir;
	}

	/**
	* Checks equallity
	*
	* @param  obj  other Order
	* @return true iff both orders have same name and direction
	*/
	public boolean equals(Object obj)
	{
	    if (obj == null || !(obj instanceof Order))
	        return false;
	    // Equality uses name and direction only; the metadata is ignored.
	    return (((Order) obj).getName() == name
	    	|| ((Order) obj).getName().equals(name))
	    	&& ((Order) obj).isAscending() == isAscending()
	    	&& ((Order) obj).isDescending() == isDescending();
	}

	/**
	* Returns metadata of Order
	*
    * @return Metadata of Order.
	*/
    public MetaData getMetadata()
	{
	    return meta;
	}

	/**
	* Returns name of Order
	*
    * @return Name of Order.
	*/
    public String getName()
	{
	    return name;
	}
	
	/**
	* Returns true, if asc.
	*
    * @return true, if asc.
	*/
    public boolean isAscending()
	{
	    return !dir;
	}
	
	/**
	* Returns true, if desc.
	*
    * @return true, if desc.
	*/
    public boolean isDescending()
	{
	    return dir;
	}
	
	/**
	* Sets metadata of Order
	*
    * @param meta Metadata of Order.
	*/
    public void setMetadata(MetaData meta)
	{
	    this.meta = meta;
	}
	
	/**
	* Returns human readable string
	*
	* @return human readable string
	*/
	public String toString()
	{
		// Prints the name and direction, e.g. Order(price descending) for a descending order named
		// price.
		return new StringBuffer("Order(")
			.append(name).append(" ")
			.append(isDescending() ? "descending" : "")
			.append(isAscending() ? "ascending" : "")
			.append(")")
			.toString();
	}
	
}
