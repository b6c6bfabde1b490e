package com.midaza.rt.jdoql.filter;

/**
 * Identifier node with no operand and no name of its own; it differs from other identifier nodes
 * only by its class.
 */
public class ThisExpression
extends IdentifierExpression
{
	
	/**
	* Constructor for ThisExpression
	*/
	public ThisExpression()
	{
		super();
	}
	
	/**
	* Checks equallity
	*
	* @param  obj  other ThisExpression
	* @return true iff both expression are equal
	*/
	public boolean equals(Object obj)
	{
	    // Only another ThisExpression can be equal; everything else the two share is compared by
	    // IdentifierExpression.
	    return ((obj instanceof ThisExpression) && super.equals(obj));
	}
	
	/**
	* Returns human readable string
	*
	* @return human readable string
	*/
	public String toString()
	{
		return "ThisExpression";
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
