/*
 * A literal node for string values. The constructor takes any Object and stores it as the payload
 * without checking that it is a String.
 */
package com.midaza.rt.jdoql.filter;

/**
 * Represents a literal String
 */

public class StringLiteralExpression extends LiteralExpression {

   public StringLiteralExpression() {

      super();
   }

   public StringLiteralExpression(Object str) {

      super(str);
   }

   public boolean equals(Object obj) {

      return obj instanceof StringLiteralExpression && super.equals(obj);
   }

   public String toString() {

      return "StringLiteralExpression(" + getObject() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
