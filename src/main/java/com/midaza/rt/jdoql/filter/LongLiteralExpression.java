/*
 * A literal node whose payload is a Long. It inherits the converting getters of
 * NumberLiteralExpression and dispatches to visit(LongLiteralExpression).
 */
package com.midaza.rt.jdoql.filter;

/**
 * Represents a literal long
 */

public class LongLiteralExpression extends NumberLiteralExpression {

   public LongLiteralExpression() {

      super();
   }

   public LongLiteralExpression(Long lng) {

      super(lng);
   }

   public boolean equals(Object obj) {

      return obj instanceof LongLiteralExpression && super.equals(obj);
   }

   public String toString() {

      return "LongLiteralExpression(" + getObject() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
