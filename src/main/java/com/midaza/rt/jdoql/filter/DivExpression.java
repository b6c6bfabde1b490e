package com.midaza.rt.jdoql.filter;

/*
 * A filter expression reprensting A DIVIDEDBY B(/) Expression
 *
 */
public class DivExpression extends BinaryExpression
{

    /**
     *Default constructor
     */
    public DivExpression()
    {
    }

    /**
     * Constructs an expression with the specified Expressions.
     *
     * @param left   Left Expression.
     * @param right  Right Expression.
     */
    public DivExpression(Expression left, Expression right)
    {
        // The dividend becomes child 0 and the divisor child 1.
        super(left,right);
    }

    /**
     * @see com.midaza.rt.jdoql.filter.BinaryExpression#equals(Object)
     *
     */
    public boolean equals(Object other)
    {
        // Equality requires a DivExpression in addition to the checks of BinaryExpression.
        return other instanceof DivExpression && super.equals(other);
    }

    /**
     *
     * For debugging
     */
    public String toString() {
        return "DivExpression(" + getLeftExpression() + "," + getRightExpression() + ")";
    }
    
    /**
     * Use for invoking the visit method.
     * Each FilterVisitor has to call the correct visit method.
     *
     * @param visitor
     * @return the result of the visitor
     */
    public Object visit(FilterVisitor visitor)
    {
        // Selects visit(DivExpression). DefaultFilterVisitor forwards that to
        // visit(BinaryExpression).
        return(visitor.visit(this));
    }
    
}
