/*
 * A literal node whose payload is an Integer. Typed numeric getters are inherited from
 * NumberLiteralExpression, and visitors receive visit(IntegerLiteralExpression).
 */
package com.midaza.rt.jdoql.filter;

/**
 * Represents a literal int
 */

public class IntegerLiteralExpression extends NumberLiteralExpression {

   public IntegerLiteralExpression() {

      super();
   }

   public IntegerLiteralExpression(Integer integer) {

      super(integer);
   }

   public boolean equals(Object obj) {

      return obj instanceof IntegerLiteralExpression && super.equals(obj);
   }

   public String toString() {

      return "IntegerLiteralExpression(" + getObject() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
