package com.midaza.rt.jdoql.filter;

/*
 * A filter expression reprensting 'double' literal Expression
 *
 * 
 */
public class DoubleLiteralExpression extends NumberLiteralExpression{
  /**
   * Default constructor.
   */
  public DoubleLiteralExpression()
  {
  }

  /**
   * Construct an expression with the specified object.
   *
   * @param value  expression value.
   */
  public DoubleLiteralExpression(Double value)
  {
      // The constructor only accepts a Double, so a literal built this way always holds a Double
      // value.
      super(value);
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
      // Equality requires a DoubleLiteralExpression, so a float literal with the same value is not
      // equal.
      return other instanceof DoubleLiteralExpression && super.equals(other);
  }

  /**
   * For debugging
   *
   */
  public String toString()
  {
      return "DoubleLiteralExpression(" + getObject() + ")";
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
		// Selects visit(DoubleLiteralExpression). DefaultFilterVisitor forwards that to the
		// protected number-literal level.
		return (visitor.visit(this));
	}

}
