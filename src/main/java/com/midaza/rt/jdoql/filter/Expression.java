/*
 * Abstract base for expression nodes; a subclass that does not override visit dispatches to
 * visit(Expression).
 */
package com.midaza.rt.jdoql.filter;

public abstract class Expression extends FilterTreeNode {

   public Expression() {

      super();
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
