package com.midaza.rt.jdoql.filter;

/**
 * A filter expression reprensting an access to a class by name.
 *
 */
public class ClassAccessExpression extends IdentifierExpression
{
	/**
	 * Construct an empty ClassAccessExpression.
	 */
	public ClassAccessExpression()
	{
	}

	/**
	* Constructs a ClassAccessExpression with the specified name.
	* 
	* @param fieldName the name which is accessed.
	*/
	public ClassAccessExpression(String fieldName)
	{
        // The class name is stored as the object of the IdentifierExpression.
        super(fieldName);
	}
	
    /**
     * Compares this object against the specified object.
     *
     * @param other the object to compare to
     * @return true if the objects are the same; false otherwise.
     */
    public boolean equals(Object other)
    {
        // Equality requires a ClassAccessExpression in addition to the checks of
        // IdentifierExpression.
        return other instanceof ClassAccessExpression && super.equals(other);
    }

    /**
     * For debugging
     *
     */
    public String toString()
    {
        return "ClassAccessExpression(Name: " + getObject() + ")";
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
		// Selects visit(ClassAccessExpression). DefaultFilterVisitor forwards that to
		// visit(IdentifierExpression).
		return (visitor.visit(this));
	}
}
