package com.midaza.rt.jdoql.filter;

/**
 * A boolean literal expression.
 *
 */
public class BooleanLiteralExpression extends LiteralExpression
{

    /**
     * Constructs an empty BooleanLiteralExpression.
     *
     *
     */
    public BooleanLiteralExpression()
    {
        //nothing
    }

    /**
     * Constructs an BooleanLiteralExpression with the given value.
     *
     * @param value  The value.
     *
     */
    public BooleanLiteralExpression(Object value)
    {
        // The value is stored as given, without a type check. getBoolean needs it to be a Boolean.
        super(value);
    }


    /**
     * Compares this object against the specified object.
     *
     * @param other the object to compare to
     * @return true if the objects are the same; false otherwise.
     */
    public boolean equals(Object other)
    {
        // Equality requires a BooleanLiteralExpression in addition to the checks of
        // LiteralExpression.
        return other instanceof BooleanLiteralExpression && super.equals(other);
    }

    public boolean getBoolean()
    {
        // If the stored value is not a Boolean this throws ClassCastException; if it is null it
        // throws NullPointerException.
        return ((Boolean) getObject()).booleanValue();
    }

    /**
     * For debugging
     *
     */
    public String toString()
    {
        return "BooleanLiteralExpression(" + getObject() + ")";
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
		// Selects the visit(BooleanLiteralExpression) overload.
		return (visitor.visit(this));
	}

}
