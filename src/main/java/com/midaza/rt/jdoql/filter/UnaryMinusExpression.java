package com.midaza.rt.jdoql.filter;

/**
 * Single-operand node; the operand is kept as child 0 by UnaryExpression.
 */
public class UnaryMinusExpression
extends UnaryExpression
{

	/**
	* Constructor for UnaryMinusExpression
	*/	
	public UnaryMinusExpression()
	{
		super();
	}
	
	/**
	* Constructor for UnaryMinusExpression
	*
	* @param expression expression within brackets
	*/	
	public UnaryMinusExpression(Expression expression)
	{
		super(expression);
	}
	
	/**
	* Compares UnaryMinusExpressions
	* 
	* @param obj other UnaryMinusExpression
	* @return true if both are equal
	*/
	public boolean equals(Object obj)
	{
	    // The class test comes first, so a UnaryPlusExpression with the same operand is never
	    // equal to this one.
	    return ((obj instanceof UnaryMinusExpression) && super.equals(obj));
	}
	
	/**
	* Returns human readable string
	*
	* @return human readable string
	*/
    public String toString()
    {
        // Prints the operand inside the node name, e.g. UnaryMinusExpression(E), where E is the
        // operand's own string.
        return new StringBuffer("UnaryMinusExpression(")
			.append(getExpression())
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
        return filter.visit(this);
    }
}
