/*
 * A literal node whose payload is null from construction, with visitors routed to
 * visit(NullLiteralExpression).
 */
package com.midaza.rt.jdoql.filter;

/**
 * Represents a literal null
 */

public class NullLiteralExpression extends LiteralExpression {

   public NullLiteralExpression() {

      // super(null) resolves to LiteralExpression(Object), the only one-argument constructor
      // there.
      super(null);
   }

   public boolean equals(Object obj) {

      return obj instanceof NullLiteralExpression && super.equals(obj);
   }

   public String toString() {

      return "NullLiteralExpression(" + getObject() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
