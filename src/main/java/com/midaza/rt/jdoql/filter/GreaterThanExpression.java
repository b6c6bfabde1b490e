/*
 * A binary node for a strict greater-than comparison whose operands come from BinaryExpression. It
 * narrows equals to its own class and dispatches to visit(GreaterThanExpression).
 */
package com.midaza.rt.jdoql.filter;

public class GreaterThanExpression extends BinaryExpression {

   public GreaterThanExpression() {

      super();
   }

   public GreaterThanExpression(Expression left, Expression right) {

      super(left, right);
   }

   public boolean equals(Object obj) {

      return obj instanceof GreaterThanExpression && super.equals(obj);
   }

   public String toString() {

      return "GreaterThanExpression(" + getLeftExpression() + "," + getRightExpression() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
