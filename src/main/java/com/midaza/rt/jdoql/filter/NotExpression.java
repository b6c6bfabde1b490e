/*
 * A unary node for logical negation. The operand is held by UnaryExpression, and this class
 * narrows equals and routes visitors to visit(NotExpression).
 */
package com.midaza.rt.jdoql.filter;

public class NotExpression extends UnaryExpression {

   public NotExpression() {

      super();
   }

   public NotExpression(Expression value) {

      super(value);
   }

   public boolean equals(Object obj) {

      return obj instanceof NotExpression && super.equals(obj);
   }

   public String toString() {

      return "NotExpression(" + getExpression() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
