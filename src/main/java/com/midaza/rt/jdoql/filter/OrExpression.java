/*
 * A binary node for an or operation. The operands come from BinaryExpression, and this class
 * narrows equals and dispatches to visit(OrExpression).
 */
package com.midaza.rt.jdoql.filter;

public class OrExpression extends BinaryExpression {

   public OrExpression() {

      super();
   }

   public OrExpression(Expression left, Expression right) {

      super(left, right);
   }

   public boolean equals(Object obj) {

      return obj instanceof OrExpression && super.equals(obj);
   }

   public String toString() {

      return "OrExpression(" + getLeftExpression() + "," + getRightExpression() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
