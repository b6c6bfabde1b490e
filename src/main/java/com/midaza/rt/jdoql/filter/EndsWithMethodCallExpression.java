/*
 * A method-call node for endsWith that keeps the target-then-arguments child layout of
 * MethodCallExpression. It changes only the type check in equals, the printed label and which
 * visitor overload runs.
 */
package com.midaza.rt.jdoql.filter;

/**
 * Represents a endsWith method
 */

public class EndsWithMethodCallExpression extends MethodCallExpression {

   public EndsWithMethodCallExpression() {
   }

   public EndsWithMethodCallExpression(Expression target, String methodName, Expression[] args) {
      super(target, methodName, args);
   }

   public boolean equals(Object obj) {

      return obj instanceof EndsWithMethodCallExpression && super.equals(obj);
   }

   public String toString() {

      // With target t, name endsWith and one argument x, the result is
      // EndsWithMethodCallExpression(t, MethodName: endsWith,{Argument[0]: x}).
      String str = "EndsWithMethodCallExpression(" + getTarget() + ", MethodName: "
         + getMethodName() + ",";
      Expression[] args = getArguments();

      for (int i = 0; i < args.length; i++) {
         str += "{Argument[" + i + "]: " + args[i].toString() + "}";
      }

      return str + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
