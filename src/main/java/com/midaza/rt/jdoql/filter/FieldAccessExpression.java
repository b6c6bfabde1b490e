/*
 * A field access node whose payload object is the field name and whose single child, at index 0,
 * is the expression the field is read from.
 */
package com.midaza.rt.jdoql.filter;

public class FieldAccessExpression extends IdentifierExpression {

   public FieldAccessExpression() {

      super();
   }

   public FieldAccessExpression(Expression target, String fieldName) {

      // Stores the name before wiring the child; a null target throws NullPointerException when
      // setChildren sets its parent.
      super(fieldName);
      setChildren(new Expression[] { target });
   }

   public boolean equals(Object obj) {

      return obj instanceof FieldAccessExpression && super.equals(obj);
   }

   /**
    * After the no-argument constructor, children is still null, so this and setTarget throw until
    * children are set.
    */
   public Expression getTarget() {

      return (Expression)getChild(0);
   }

   public void setTarget(Expression target) {

      setChild(0, target);
   }

   public String toString() {

      return "FieldAccessExpression(" + getTarget() + ", FieldName: " + getObject() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
