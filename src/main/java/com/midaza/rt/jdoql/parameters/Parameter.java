package com.midaza.rt.jdoql.parameters;

import com.midaza.rt.jdoql.types.Type;

import java.io.Serializable;

/**
* Defines a typed and named parameter declaration of a JDOQL query
*/
public class Parameter
implements Serializable 
{
	protected String name;
	protected String typename;
	/**
	 * Not set by the constructor; it stays null until setType, while typename is known from the
	 * start.
	 */
	protected Type type;
	protected Object value;
	
    /**
	* Constructor for Parameter.
	*
    * @param typename Name of type.
    * @param name Name of parameter.
	*/
	public Parameter(String typename, String name)
	{
		this.typename = typename;
		this.name = name;
		// A new parameter has no value; setValue supplies one.
		this.value = null;
	}

	/**
	* Checks equallity
	*
	* @param  obj  other Parameter
	* @return true iff both declarations are equal
	*/
	public boolean equals(Object obj)
	{
	    if (obj == null || !(obj instanceof Parameter))
	        return false;
	    // Name, resolved type and value must all match; typename is not compared, and a null on
	    // both sides counts as a match.
	    return (((Parameter) obj).getName() == name
	        || ((Parameter) obj).getName().equals(name))
			&& (((Parameter) obj).getType() == type
			|| ((Parameter) obj).getType() != null && ((Parameter) obj).getType().equals(type))
			&& (((Parameter) obj).getValue() == value
			|| ((Parameter) obj).getValue() != null && ((Parameter) obj).getValue().equals(value));
	}

	/**
	* Returns a hash code consistent with equals
	*
	* @return hash code built from name and value
	*/
	public int hashCode()
	{
	    return (name != null ? name.hashCode() : 0) * 31 + (value != null ? value.hashCode() : 0);
	}

	/**
	* Returns name of parameter
	*
    * @return Name of parameter.
	*/
    public String getName()
	{
	    return name;
	}

	/**
	* Returns type of parameter
	*
    * @return Type of parameter.
	*/
    public Type getType()
	{
	    return this.type;
	}

	/**
	* Returns type name of parameter
	*
    * @return Type name of parameter.
	*/
    public String getTypeName()
	{
	    return this.typename;
	}
	
	/**
	* Returns value of parameter
	*
    * @return value of parameter.
	*/
    public Object getValue()
	{
	    return this.value;
	}

	/**
	* Sets type with this parameter
	*
    * @param type type Parameter
	*/
    public void setType(Type type)
	{
	    this.type = type;
	}
	
	/**
	* Sets name of parameters type
	*
    * @param typename name of parameters type
	*/
    public void setTypeName(String typename)
	{
	    this.typename = typename;
	}	

	/**
	* Sets value with this parameter
	*
    * @param value value of Parameter
	*/
    public void setValue(Object value)
	{
	    this.value = value;
	}

	/**
	* Returns human readable string
	*
	* @return human readable string
	*/
	public String toString()
	{
		// Prints the resolved type and not the type name, so it shows Type: null until setType has
		// been called.
		return new StringBuffer("Parameter(")
			.append("Name: ").append(name)
			.append(", ")
			.append("Type: ").append(type)
			.append(", ")
			.append("Value: ").append(value)
			.append(")")
			.toString();
	}
	
}
