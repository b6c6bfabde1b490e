/*
 * A binary node for the remainder operator. Operands live in BinaryExpression, and this class only
 * adds its own equals check, label and visitor overload.
 */
package com.midaza.rt.jdoql.filter;

public class ModExpression extends BinaryExpression {

   public ModExpression() {

      super();
   }

   public ModExpression(Expression left, Expression right) {

      super(left, right);
   }

   public boolean equals(Object obj) {

      return obj instanceof ModExpression && super.equals(obj);
   }

   public String toString() {

      return "ModExpression(" + getLeftExpression() + "," + getRightExpression() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
