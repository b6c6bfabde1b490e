/*
 * A literal node whose payload is a Float. The numeric getters come from NumberLiteralExpression,
 * and visitors are routed to visit(FloatLiteralExpression).
 */
package com.midaza.rt.jdoql.filter;

/**
 * Represents a literal float
 */

public class FloatLiteralExpression extends NumberLiteralExpression {

   /**
    * Leaves the payload null, so the numeric getters throw until setObject supplies a Number.
    */
   public FloatLiteralExpression() {

      super();
   }

   public FloatLiteralExpression(Float f) {

      super(f);
   }

   public boolean equals(Object obj) {

      return obj instanceof FloatLiteralExpression && super.equals(obj);
   }

   public String toString() {

      return "FloatLiteralExpression(" + getObject() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
