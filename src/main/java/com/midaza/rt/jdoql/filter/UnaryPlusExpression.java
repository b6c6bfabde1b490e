package com.midaza.rt.jdoql.filter;

/**
 * Single-operand node; the operand is kept as child 0 by UnaryExpression.
 */
public class UnaryPlusExpression
extends UnaryExpression
{
	/**
	* Constructor for UnaryPlusExpression
	*/	
	public UnaryPlusExpression()
	{
		super();
	}
	
	/**
	* Constructor for UnaryPlusExpression
	*
	* @param expression expression within brackets
	*/	
	public UnaryPlusExpression(Expression expression)
	{
	    super(expression);
	}
	
	/**
	* Compares UnaryPlusExpressions
	* 
	* @param obj other UnaryPlusExpression
	* @return true if both are equal
	*/
	public boolean equals(Object obj)
	{
	    // The class test comes first, so a UnaryMinusExpression with the same operand is never
	    // equal to this one.
	    return ((obj instanceof UnaryPlusExpression) && super.equals(obj));
	}
	
	/**
	* Returns human readable string
	*
	* @return human readable string
	*/
    public String toString()
    {
        // Prints the operand inside the node name, e.g. UnaryPlusExpression(E), where E is the
        // operand's own string.
        return (new StringBuffer("UnaryPlusExpression(")
			.append(getExpression())
			.append(")")).toString();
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
