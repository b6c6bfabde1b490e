/*
 * A method call node that packs the receiver and the arguments into one child array: index 0 is
 * the target and the arguments follow from index 1. The method name is the payload object.
 */
package com.midaza.rt.jdoql.filter;

public class MethodCallExpression extends Expression {

   public MethodCallExpression() {

      super();
   }

   public MethodCallExpression(Expression target, String name, Expression[] arguments) {

      // For target t and arguments [a, b], the children become [t, a, b]. A null target or
      // argument throws NullPointerException when setChildren sets parents.
      Expression[] tmp = new Expression[arguments.length + 1];
      tmp[0] = target;
      System.arraycopy(arguments, 0, tmp, 1, arguments.length);
      setChildren(tmp);
      setObject(name);
   }

   public boolean equals(Object obj) {

      return obj instanceof MethodCallExpression && super.equals(obj);
   }

   public Expression[] getArguments() {

      // Builds a fresh copy, so writing into the result leaves the children unchanged; children
      // [t, a, b] give [a, b].
      Expression[] arguments = new Expression[getChildren().length - 1];
      System.arraycopy(getChildren(), 1, arguments, 0, getChildren().length - 1);

      return arguments;
   }

   public String getMethodName() {

      return (String)getObject();
   }

   public Expression getTarget() {

      return (Expression)getChild(0);
   }

   public void setArguments(Expression[] arguments) {

      Expression[] tmp = new Expression[arguments.length + 1];
      // Keeps the current target in slot 0 and replaces all of the old arguments with the new
      // ones.
      tmp[0] = getTarget();
      System.arraycopy(arguments, 0, tmp, 1, arguments.length);
      setChildren(tmp);
   }

   public void setMethodName(String name) {

      setObject(name);
   }

   public void setTarget(Expression target) {

      setChild(0, target);
   }

   public String toString() {

      String str = "MethodCallExpression(" + getTarget() + ", MethodName: " + getMethodName() + ",";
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
