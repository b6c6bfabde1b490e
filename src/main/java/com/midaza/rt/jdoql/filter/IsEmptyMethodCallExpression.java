/*
 * A method-call node for isEmpty that reuses the target-then-arguments children of
 * MethodCallExpression. It only changes the type check, the printed label and the visitor
 * overload.
 */
package com.midaza.rt.jdoql.filter;

/**
 * Represents a isEmpty method
 */

public class IsEmptyMethodCallExpression extends MethodCallExpression {

   /**
    * Leaves children null, so toString, getTarget and getArguments throw until children are set.
    */
   public IsEmptyMethodCallExpression() {
   }

   public IsEmptyMethodCallExpression(Expression target, String methodName, Expression[] args) {
      super(target, methodName, args);
   }

   public boolean equals(Object obj) {

      return obj instanceof IsEmptyMethodCallExpression && super.equals(obj);
   }

   public String toString() {

      // With target t and no arguments, the loop adds nothing, giving
      // IsEmptyMethodCallExpression(t, MethodName: isEmpty,).
      String str = "IsEmptyMethodCallExpression(" + getTarget() + ", MethodName: "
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
