/*
 * A binary node for a less-than-or-equal comparison. Operands are held by BinaryExpression, and
 * this class narrows equals, sets the printed label and selects visit(LessThanEqualExpression).
 */
package com.midaza.rt.jdoql.filter;

public class LessThanEqualExpression extends BinaryExpression {

   public LessThanEqualExpression() {

      super();
   }

   public LessThanEqualExpression(Expression left, Expression right) {

      super(left, right);
   }

   public boolean equals(Object obj) {

      return obj instanceof LessThanEqualExpression && super.equals(obj);
   }

   public String toString() {

      return "LessThanEqualExpression(" + getLeftExpression() + "," + getRightExpression() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
