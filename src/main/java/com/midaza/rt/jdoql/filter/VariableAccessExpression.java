package com.midaza.rt.jdoql.filter;

/**
 * Accesses a variable by its name.
 * <p>
 * this is for accessing variables only, see  {@link FieldAccessExpression} for
 * accessing single fields within an expression recursively.
 * 
 * @see FieldAccessExpression
 * */
public class VariableAccessExpression
extends IdentifierExpression
{
	
	/**
	* Constructor for VariableAccessExpression
	*/	
	public VariableAccessExpression()
	{
	    super();
	}
	
	/**
	* Constructor for VariableAccessExpression
	*/	
	public VariableAccessExpression(String name)
	{
	    // The name is handed to IdentifierExpression; this class keeps no state of its own.
	    super(name);
	}
	
	/**
	* Compares VariableAccessExpressions
	* 
	* @param obj other VariableAccessExpression
	* @return true if both are equal
	*/
	public boolean equals(Object obj)
	{
	    // todo: check if class cast is sufficient
        return ((obj instanceof VariableAccessExpression) && super.equals(obj));
	}
	
	/**
	 * Prints the object held by IdentifierExpression under the label Name, e.g.
	 * VariableAccessExpression(Name: x).
	 */
	public String toString()
	{
	    return new StringBuffer("VariableAccessExpression(")
			.append("Name: ").append(getObject())
			.append(")")
			.toString();
	}
	
	/**
	* Visitor pattern for tree-walking.
	* 
	* @param filter visitor
	*/
	public Object visit(FilterVisitor filter)
	{
        // Dispatches to the visitor overload for VariableAccessExpression, so a visitor can handle
        // variables apart from fields.
        return filter.visit(this);
    }
}
