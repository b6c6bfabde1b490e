/*
 * Abstract base for literal nodes that stores the literal value as the payload. No children are
 * set here, so the children array stays null unless a caller sets it.
 */
package com.midaza.rt.jdoql.filter;

public abstract class LiteralExpression extends Expression {

   public LiteralExpression() {

      super();
   }

   public LiteralExpression(Object literal) {

      setObject(literal);
   }

   public boolean equals(Object obj) {

      return obj instanceof LiteralExpression && super.equals(obj);
   }

   public String toString() {

      return "LiteralExpression(" + getObject() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
