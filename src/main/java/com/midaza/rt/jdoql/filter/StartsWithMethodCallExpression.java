/*
 * A method-call node for startsWith that uses the MethodCallExpression child layout, with the
 * target at index 0 and the arguments after it. It narrows equals and selects its own visitor
 * overload.
 */
package com.midaza.rt.jdoql.filter;

/**
 * Represents a startsWith method
 */

public class StartsWithMethodCallExpression extends MethodCallExpression {

   public StartsWithMethodCallExpression() {
   }

   public StartsWithMethodCallExpression(Expression target, String methodName, Expression[] args) {
      super(target, methodName, args);
   }

   public boolean equals(Object obj) {

      return obj instanceof StartsWithMethodCallExpression && super.equals(obj);
   }

   public String toString() {

      // Each argument adds one braced entry numbered from 0, so target t with one argument p
      // prints StartsWithMethodCallExpression(t, MethodName: startsWith,{Argument[0]: p}).
      String str = "StartsWithMethodCallExpression(" + getTarget() + ", MethodName: "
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
