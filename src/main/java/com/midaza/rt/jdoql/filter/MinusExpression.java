/*
 * A binary node for subtraction whose left and right operands come from BinaryExpression. It
 * narrows equals and dispatches visitors to visit(MinusExpression).
 */
package com.midaza.rt.jdoql.filter;

public class MinusExpression extends BinaryExpression {

   public MinusExpression() {

      super();
   }

   public MinusExpression(Expression left, Expression right) {

      super(left, right);
   }

   public boolean equals(Object obj) {

      return obj instanceof MinusExpression && super.equals(obj);
   }

   public String toString() {

      return "MinusExpression(" + getLeftExpression() + "," + getRightExpression() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
