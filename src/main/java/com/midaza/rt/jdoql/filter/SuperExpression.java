package com.midaza.rt.jdoql.filter;

/**
 * Identifier node with no operand and no name of its own; it differs from other identifier nodes
 * only by its class.
 */
public class SuperExpression
extends IdentifierExpression
{
	
	/**
	* Constructor for SuperExpression
	*/
	public SuperExpression()
	{
		super();
	}
	
	/**
	* Checks equallity
	*
	* @param  obj  other SuperExpression
	* @return true iff both expression are equal
	*/
	public boolean equals(Object obj)
	{
	    // Only another SuperExpression can be equal; everything else the two share is compared by
	    // IdentifierExpression.
	    return ((obj instanceof SuperExpression) && super.equals(obj));
	}
	
	/**
	* Returns human readable string
	*
	* @return human readable string
	*/
	public String toString()
	{
		return "SuperExpression";
	}
	
	/**
	* Visitor pattern for tree-walking.
	* 
	* @param filter visitor
	*/
	public Object visit(FilterVisitor filter)
	{
        return filter.visit(this);
    }

}
