/*
 * A binary node for addition with operands held by BinaryExpression. It narrows equals to its own
 * class and routes visitors to visit(PlusExpression).
 */
package com.midaza.rt.jdoql.filter;

public class PlusExpression extends BinaryExpression {

   public PlusExpression() {

      super();
   }

   public PlusExpression(Expression left, Expression right) {

      super(left, right);
   }

   public boolean equals(Object obj) {

      return obj instanceof PlusExpression && super.equals(obj);
   }

   public String toString() {

      return "PlusExpression(" + getLeftExpression() + "," + getRightExpression() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
