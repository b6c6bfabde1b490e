package com.midaza.rt.jdoql.filter;

/**
 * Binary node whose left and right operands are held and compared by BinaryExpression.
 */
public class TimesExpression
extends BinaryExpression
{

	/**
	* Constructor for TimesExpression
	*/	
	public TimesExpression()
	{
		super();
	}
	
	/**
	* Constructor for TimesExpression from left/right expressions
	* 
	* @param left expression
	* @param right expression
	*/	
	public TimesExpression(Expression left, Expression right)
	{
		super(left, right);
	}
	
	/**
	* Compares TimesExpressions
	* 
	* @param obj other TimesExpression
	* @return true if both are equal
	*/
	public boolean equals(Object obj)
	{
	    // The class test comes first, so another binary node with the same operands, such as an
	    // XorExpression, is never equal.
	    return ((obj instanceof TimesExpression) && super.equals(obj));
	}
	
	/**
	* Returns human readable string
	*
	* @return human readable string
	*/
    public String toString()
    {
        // Prints both operands in order, e.g. TimesExpression(L,R), where L and R are the
        // operands' own strings.
        return new StringBuffer("TimesExpression(")
			.append(getLeftExpression())
			.append(",")
			.append(getRightExpression())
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
