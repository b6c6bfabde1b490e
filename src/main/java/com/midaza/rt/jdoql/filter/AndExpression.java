package com.midaza.rt.jdoql.filter;

/*
 * A filter expression reprensting AND(&) Expression
 *
 */
public class AndExpression extends BinaryExpression
{

    /**
     *Default constructor
     */
    public AndExpression()
    {
    }

    /**
     * Constructs an expression with the specified Expressions.
     *
     * @param left   Left Expression.
     * @param right  Right Expression.
     */
    public AndExpression(Expression left, Expression right)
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
        // Besides the inherited checks, the other object must be an AndExpression; an OrExpression
        // with the same operands is not equal.
        return other instanceof AndExpression && super.equals(other);
    }

    /**
     *
     * For debugging
     */
    public String toString() {
        return "AndExpression(" + getLeftExpression() + "," + getRightExpression() + ")";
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
		// Passing this selects the visit(AndExpression) overload at compile time.
		return (visitor.visit(this));
	}
}
