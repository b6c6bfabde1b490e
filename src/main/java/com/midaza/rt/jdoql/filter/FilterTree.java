/*
 * Root of a parsed filter that holds the top expression as its only child, so traversal can start
 * at visit(FilterTree).
 */
package com.midaza.rt.jdoql.filter;

public class FilterTree extends FilterTreeNode {

   /**
    * Leaves children null, so getFilter and setFilter throw until a children array is supplied.
    */
   public FilterTree() {

      super();
   }

   public FilterTree(Expression filter) {

      setChildren(new FilterTreeNode[] { filter });
   }

   public Expression getFilter() {

      return (Expression)getChild(0);
   }

   public void setFilter(Expression filter) {

      setChild(0, filter);
   }

   public String toString() {

      return "FilterTree: " + getFilter();
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
