package com.midaza.rt.jdoql.filter;

/**
 * A filter expression reprensting a cast expression.
 *
 */
public class CastExpression extends IdentifierExpression
{
    /**
     * Construct an empty CastExpression.
     */
    public CastExpression()
    {
    }
    
    /**
    * Constructs a CastExpression of the given expression to the given type.
    * 
    * @param typeName the name of the type to cast to.
    * @param anExpr the Expression which is casted.
    */
    public CastExpression(String typeName, Expression anExpr)
    {
        // The cast operand is the only child, at index 0. The type name is stored as the object,
        // so getObject returns the name and not the operand.
        Expression[] children = {anExpr};
        setChildren(children);
        setObject(typeName);
    }
    
    /**
     * Compares this object against the specified object.
     *
     * @param other the object to compare to
     * @return true if the objects are the same; false otherwise.
     */
    public boolean equals(Object other)
    {
        // Equality requires a CastExpression in addition to the checks of IdentifierExpression.
        return other instanceof CastExpression && super.equals(other);
    }

    /**
     * Get the expression which will be casted.
     * @return expression which is casted.
     */
    public Expression getExpression()
    {
        // The cast assumes child 0 is an Expression.
        return (Expression) getChild(0);
    }
    
	/**
	 * Get the type name to which the expression will be casted to.
	 * @return type name to which the expression is casted to.
	 */
	public String getTypeName()
	{
		// The cast assumes the stored object is the String set by the constructor or by
		// setTypeName.
		return (String) getObject();
	}

    /**
     * Sets the expression which has to be casted
     *
     * @param operand  expression to be casted.
     */
    public void setExpression(Expression operand)
    {
        // Replaces the operand at index 0, the position read by getExpression.
        setChild(0, operand);
    }

	/**
	 * Sets the name of the Type.
	 * 
	 * @param typeName  The name of the type to cast to.
	 */
	public void setTypeName(String typeName)
	{
		// Replaces only the type name; the operand child stays as it is.
		setObject(typeName);
	}

    /**
     * For debugging
     *
     */
    public String toString()
    {
        return "CastExpression(Type: " + getObject() + "," + getExpression()+ ")";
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
		// Selects visit(CastExpression). DefaultFilterVisitor forwards that straight to
		// visit(Expression).
		return (visitor.visit(this));
	}
}
