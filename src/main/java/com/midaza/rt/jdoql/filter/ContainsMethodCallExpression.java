package com.midaza.rt.jdoql.filter;

/**
 * A method call expression for contains().
 *
 */
public class ContainsMethodCallExpression extends MethodCallExpression
{
    /**
     * Constructor
     */
    public ContainsMethodCallExpression()
    {
    }

    /**
    * Constructor.
    *
    * @param target Target object on which method is to be executed
    * @param methodName Name of the method to call
    * @param arguments Arguments
    */
    public ContainsMethodCallExpression(Expression target, String methodName, Expression[] arguments)
    {
        // The target, method name and arguments are all stored by MethodCallExpression.
        super(target, methodName, arguments);
    }
    
    /**
     * Compares this object against the specified object.
     *
     * @param other the object to compare to
     * @return true if the objects are the same; false otherwise.
     */
    public boolean equals(Object other)
    {
        // Equality requires a ContainsMethodCallExpression in addition to the checks of
        // MethodCallExpression.
        return other instanceof ContainsMethodCallExpression && super.equals(other);
    }    
    
    /**
     * For debugging
	 *
     */
    public String toString()
    {
        String string = "ContainsMethodCallExpression(" + getTarget() + ", " + "MethodName: " + getMethodName() + ",";
        Expression[] arguments = getArguments();
        // Each argument is printed with its index. An empty argument array prints only the target
        // and the method name.
        for (int n = 0; n < arguments.length; n++)
        {
            string += "{" + "Argument[" + n + "]: " + arguments[n].toString() + "}";
        }
        string += ")"; 
        return string; 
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
		// Selects visit(ContainsMethodCallExpression). DefaultFilterVisitor forwards that to
		// visit(MethodCallExpression).
		return (visitor.visit(this));
	}
}
