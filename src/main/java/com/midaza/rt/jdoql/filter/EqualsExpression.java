/*
 * A binary node for an equality comparison. The operands are held by BinaryExpression, and this
 * class only narrows equals, labels the printed form and routes visitors to
 * visit(EqualsExpression).
 */
package com.midaza.rt.jdoql.filter;

public class EqualsExpression extends BinaryExpression {

   public EqualsExpression() {

      super();
   }

   public EqualsExpression(Expression left, Expression right) {

      super(left, right);
   }

   public boolean equals(Object obj) {

      return obj instanceof EqualsExpression && super.equals(obj);
   }

   public String toString() {

      return "EqualsExpression(" + getLeftExpression() + "," + getRightExpression() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
