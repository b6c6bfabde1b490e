/*
 * A binary node for a greater-than-or-equal comparison. The operand storage comes from
 * BinaryExpression, and here only equals, the printed label and the visitor overload are narrowed.
 */
package com.midaza.rt.jdoql.filter;

public class GreaterThanEqualExpression extends BinaryExpression {

   public GreaterThanEqualExpression() {

      super();
   }

   public GreaterThanEqualExpression(Expression left, Expression right) {

      super(left, right);
   }

   public boolean equals(Object obj) {

      return obj instanceof GreaterThanEqualExpression && super.equals(obj);
   }

   public String toString() {

      return "GreaterThanEqualExpression(" + getLeftExpression() + "," + getRightExpression() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
