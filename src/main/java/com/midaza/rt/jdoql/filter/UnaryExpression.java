package com.midaza.rt.jdoql.filter;

/**
 * Base for nodes with exactly one operand, which is kept as child 0.
 */
public abstract class UnaryExpression
extends Expression
{

	/**
	* Constructor for UnaryExpression
	*/	
	public UnaryExpression()
	{
	    super();
	}
	
	/**
	* Constructor for UnaryExpression
	*
	* @param expression expression within brackets
	*/	
	public UnaryExpression(Expression expression)
	{
        // The operand becomes child 0; getExpression and setExpression both work on that slot.
        setChildren(new Expression[] { expression });
	}
	
	/**
	* Compares UnaryExpression
	* 
	* @param obj other UnaryExpression
	* @return true if both are equal
	*/
	public boolean equals(Object obj)
	{
	    // Any two UnaryExpression subclasses pass this test; each subclass adds its own class test
	    // to tell them apart.
	    return ((obj instanceof UnaryExpression) && super.equals(obj));
	}
	
	/**
	* Returns expression within brackets
	*
    * @return expression within brackets
	*/
    public Expression getExpression()
	{
	    return (Expression) getChild(0);
	}
	
	/**
	* Sets expression within brackets
	*
    * @param expression expression within brackets
	*/
    public void setExpression(Expression expression)
	{
        setChild(0, expression);
    }

	/**
	* Visitor pattern for tree-walking.
	* 
	* @param filter visitor
	*/
    public Object visit(FilterVisitor filter)
	{
        return filter.visit(this);
    }
}
