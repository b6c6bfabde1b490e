package com.midaza.rt.jdoql.filter;

/*
 * A filter expression reprensting conditional OR(||) Expression
 *
 */
public class ConditionalOrExpression extends BinaryExpression
{

    /**
     *Default constructor
     */
    public ConditionalOrExpression()
    {
    }

    /**
     * Constructs an expression with the specified Expressions.
     *
     * @param left   Left Expression.
     * @param right  Right Expression.
     */
    public ConditionalOrExpression(Expression left, Expression right)
    {
        // The left operand becomes child 0 and the right operand child 1.
        super(left,right);
    }

    /**
     * @see com.midaza.rt.jdoql.filter.BinaryExpression#equals(Object)
     *
     */
    public boolean equals(Object other)
    {
        // Equality requires a ConditionalOrExpression, so an OrExpression with the same operands
        // is not equal.
        return other instanceof ConditionalOrExpression && super.equals(other);
    }

    /**
     *
     * For debugging
     */
    public String toString() {
        return "ConditionalOrExpression(" + getLeftExpression() + "," + getRightExpression() + ")";
    }

	/**
	 * Currently all visitor's visit methods take a generic object return type.
	 * 
	 * Use for invoking the visit method. Each FilterVisitor has to call the
	 * correct visit method.
	 * 
	 * @param visitor
	 * @return anything, the exact returning type depends on the visitor
	 */
	public Object visit(FilterVisitor visitor)
	{
		// Selects the visit(ConditionalOrExpression) overload, not the one for OrExpression.
		return (visitor.visit(this));
	}
}
