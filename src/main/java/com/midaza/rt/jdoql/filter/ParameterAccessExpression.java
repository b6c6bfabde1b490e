/*
 * An identifier node for a declared parameter that keeps the parameter name as its payload. Only
 * its type check, printed label and visitor overload differ from IdentifierExpression.
 */
package com.midaza.rt.jdoql.filter;

/**
 * Represents a method parameter such as 'someMethod(String test1, List test2)'
 */

public class ParameterAccessExpression extends IdentifierExpression {

   public ParameterAccessExpression() {

      super();
   }

   public ParameterAccessExpression(String name) {

      super(name);
   }

   public boolean equals(Object obj) {

      return obj instanceof ParameterAccessExpression && super.equals(obj);
   }

   public String toString() {

      return "ParameterAccessExpression(Name: " + getObject() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
