package com.midaza.rt.jdoql.filter;

/**
 * A filter expression reprensting a class field access expression.
 *
 */
public class ClassFieldAccessExpression extends FieldAccessExpression
{
	/**
	 * Construct an empty ClassFieldAccessExpression.
	 */
	public ClassFieldAccessExpression()
	{
	}

	/**
	* Constructs a ClassFieldAccessExpression with the specified field name.
	* 
	* @param expr the Expression whose field is acceced.
	* @param fieldName the name of the field to access for the expression.
	*/
	public ClassFieldAccessExpression(Expression expr, String fieldName)
	{
		// The target expression and the field name are stored by FieldAccessExpression; the name
		// is kept as the object.
		super(expr, fieldName);
	}

    /**
     * Compares this object against the specified object.
     *
     * @param other the object to compare to
     * @return true if the objects are the same; false otherwise.
     */
    public boolean equals(Object other)
    {
        // Equality requires a ClassFieldAccessExpression in addition to the checks of
        // FieldAccessExpression.
        return other instanceof ClassFieldAccessExpression && super.equals(other);
    }

    /**
     * For debugging
     *
     */
    public String toString()
    {
        return "FieldAccessExpression(" + getTarget() + ", " + "FieldName: " + getObject() + ")";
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
		// Selects visit(ClassFieldAccessExpression). DefaultFilterVisitor forwards that to
		// visit(FieldAccessExpression).
		return (visitor.visit(this));
	}
}
