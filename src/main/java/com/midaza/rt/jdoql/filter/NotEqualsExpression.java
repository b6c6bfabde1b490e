/*
 * A binary node for an inequality comparison. The operands come from BinaryExpression, and equals,
 * the printed label and the visitor call to visit(NotEqualsExpression) are specific to it.
 */
package com.midaza.rt.jdoql.filter;

public class NotEqualsExpression extends BinaryExpression {

   public NotEqualsExpression() {

      super();
   }

   public NotEqualsExpression(Expression left, Expression right) {

      super(left, right);
   }

   public boolean equals(Object obj) {

      return obj instanceof NotEqualsExpression && super.equals(obj);
   }

   public String toString() {

      return "NotEqualsExpression(" + getLeftExpression() + "," + getRightExpression() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
