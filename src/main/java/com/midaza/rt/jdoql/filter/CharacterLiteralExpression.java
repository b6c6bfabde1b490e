package com.midaza.rt.jdoql.filter;

/**
 * A character literal expression.
 *
 */
public class CharacterLiteralExpression extends LiteralExpression
{

    /**
     * Constructs an empty CharacterLiteralExpression.
     *
     *
     */
    public CharacterLiteralExpression()
    {
        //nothing
    }
    
    /**
     * Constructs an CharacterLiteralExpression with the given value.
     *
     * @param value  The value.
     *
     */
    public CharacterLiteralExpression(Object value)
    {
        // The value is stored as given, without a type check. getChar needs it to be a Character.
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
        // Equality requires a CharacterLiteralExpression in addition to the checks of
        // LiteralExpression.
        return other instanceof CharacterLiteralExpression && super.equals(other);
    }

    public char getChar()
    {
        // If the stored value is not a Character this throws ClassCastException; if it is null it
        // throws NullPointerException.
        return ((Character) getObject()).charValue();
    }	
    
    /**
     * For debugging
     *
     */
    public String toString()
    {
        return "CharacterLiteralExpression(" + getObject() + ")";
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
		// Selects the visit(CharacterLiteralExpression) overload.
		return (visitor.visit(this));
	}

}
