package com.midaza.rt.jdoql.filter;

/**
 * Binary node whose left and right operands are held and compared by BinaryExpression.
 */
public class XorExpression
extends BinaryExpression
{
	/**
	* Constructor for XorExpression
	*/	
	public XorExpression()
	{
		super();
	}
	
	/**
	* Constructor for XorExpression from left/right expressions
	* 
	* @param left expression
	* @param right expression
	*/	
	public XorExpression(Expression left, Expression right)
	{
		super(left, right);
	}
	
	/**
	* Compares XorExpressions
	* 
	* @param obj other XorExpression
	* @return true if both are equal
	*/
	public boolean equals(Object obj)
	{
	    // The class test comes first, so another binary node with the same operands, such as a
	    // TimesExpression, is never equal.
	    return ((obj instanceof XorExpression) && super.equals(obj));
	}
	
	/**
	* Returns human readable string
	*
	* @return human readable string
	*/
    public String toString()
    {
        // Prints both operands in order, e.g. XorExpression(L,R), where L and R are the operands'
        // own strings.
        return (new StringBuffer("XorExpression(")
			.append(getLeftExpression())
			.append(",")
			.append(getRightExpression())
			.append(")")
			.toString());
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
