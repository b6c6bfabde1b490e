/*
 * A binary node for a strict less-than comparison. It relies on BinaryExpression for its operands
 * and routes visitors to visit(LessThanExpression).
 */
package com.midaza.rt.jdoql.filter;

public class LessThanExpression extends BinaryExpression {

   public LessThanExpression() {

      super();
   }

   public LessThanExpression(Expression left, Expression right) {

      super(left, right);
   }

   public boolean equals(Object obj) {

      return obj instanceof LessThanExpression && super.equals(obj);
   }

   public String toString() {

      return "LessThanExpression(" + getLeftExpression() + "," + getRightExpression() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
