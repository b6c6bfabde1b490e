package com.midaza.rt.jdoql.filter;

/*
 * A filter expression representing a bitwise not (~) Expression
 */
public class BitwiseNotExpression extends UnaryExpression
{
    /**
     * Default constructor of an invalid expression.
     */
    public BitwiseNotExpression()
    {
    }

    /**
     *
     * Creates a not expression with the specified operand.
     *
     * @param expression  operand of this expression.
     */
    public BitwiseNotExpression(Expression expression)
    {
        // The single operand is stored by UnaryExpression.
        super(expression);
    }

    /**
     * Compares this expression to the specified object. The result is true if
     * and only if the argument is not null, and is an Expression object that
     * represents the same expression. This method satisfies the general
     * contract of the equals method according to the specification in Object
     * @see Object#equals(Object)
     */
    public boolean equals(Object other)
    {
        // Equality requires a BitwiseNotExpression in addition to the checks of UnaryExpression.
        return other instanceof BitwiseNotExpression && super.equals(other);
    }

    /**
     *
     * For debugging
     */
    public String toString() {
        return "BinaryExpression(" + getExpression() + ")";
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
		// Selects visit(BitwiseNotExpression). DefaultFilterVisitor forwards that to
		// visit(UnaryExpression).
		return (visitor.visit(this));
	}

}
