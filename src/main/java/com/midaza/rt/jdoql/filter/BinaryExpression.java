package com.midaza.rt.jdoql.filter;

/*
 * Base class for filter expressions with two operands.
 *
 */
public abstract class BinaryExpression extends Expression
{

    /**
     *Default constructor
     */
    public BinaryExpression()
    {
    }

    /**
     * Constructs an expression with the specified Expressions.
     *
     * @param left   Left Expression.
     * @param right  Right Expression.
     */
    public BinaryExpression(Expression left, Expression right)
    {
        // The child order is fixed: left at index 0, right at index 1. The getters and setters
        // below rely on these positions.
        Expression[] children = {left, right};
        setChildren(children);
    }

    /**
     * Compares this expression to the specified object. The result is true if
     * and only if the argument is not null, and is an Expression object that
     * represents the same expression. This method satisfies the general
     * contract of the equals method according to the specification in Object
     *
     * @see Object#equals(Object)
     */
    public boolean equals(Object other)
    {
        // Requires a BinaryExpression; the remaining checks come from Expression.equals.
        return other instanceof BinaryExpression && super.equals(other);
    }

    /**
     * Return the expressions left operand.
     */
    public Expression getLeftExpression()
    {
        // The cast assumes child 0 is an Expression.
        return (Expression) getChild(0);
    }

    /**
      * Return the expressions right operand.
      */
    public Expression getRightExpression()
    {
        // The cast assumes child 1 is an Expression.
        return (Expression) getChild(1);
    }

    /**
     * Sets the left operand of this expression.
     *
     */
    public void setLeftExpression(Expression operand)
    {
        setChild(0, operand);
    }

    /**
     * Sets the right operand of this expression.
     *
     */
    public void setRightExpression(Expression operand)
    {
        setChild(1, operand);
    }

    /**
     *
     * For debugging
     */
    public String toString() {
        // Subclasses override this to print their own name in place of this prefix.
        return  "BinaryExpression(" + getLeftExpression() + "," + getRightExpression() + ")";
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
		// Subclasses that do not override visit reach visit(BinaryExpression) through this call.
		return (visitor.visit(this));
	}
}
