/*
 * Base of the filter tree: each node keeps a parent link, a children array, one payload object (a
 * name or a literal value) and a Type. setChildren and setChild also point each child's parent
 * back at this node, so parent links hold only for children attached through them. Each subclass
 * overrides visit so that the FilterVisitor overload for its own class runs.
 */
package com.midaza.rt.jdoql.filter;

import com.midaza.rt.jdoql.types.Type;
import com.midaza.rt.util.misc.Arrays;

public abstract class FilterTreeNode {

   private FilterTreeNode   parent;
   private FilterTreeNode[] children;
   private Object           object;
   private Type             type;

   public FilterTreeNode() {

   }

   public boolean equals(Object obj) {

      // Payloads must be both null or equal, and both nodes must have a parent or both lack one,
      // without comparing the parents themselves. The children arrays are compared with the
      // project's Arrays.equals.
      return obj instanceof FilterTreeNode
         && (((FilterTreeNode)obj).object == null && object == null || ((FilterTreeNode)obj).object != null
            && object != null && ((FilterTreeNode)obj).object.equals(object))
         && (((FilterTreeNode)obj).parent == null && parent == null || ((FilterTreeNode)obj).parent != null
            && parent != null)
         && Arrays.equals(((FilterTreeNode)obj).children, children);
   }

   public FilterTreeNode getChild(int index) {

      return children[index];
   }

   public int getChildIndex(FilterTreeNode child) {

      // Matches by identity, not equals, and returns -1 when the node is not a child; it throws if
      // children is null.
      for (int i = 0; i < children.length; i++) {
         if (children[i] == child) {
            return i;
         }
      }

      return -1;
   }

   public FilterTreeNode[] getChildren() {

      return children;
   }

   public Object getObject() {

      return object;
   }

   public FilterTreeNode getParent() {

      return parent;
   }

   public Type getType() {

      return type;
   }

   public void setChild(int index, FilterTreeNode child) {

      // The array must already exist and index must be inside it; a null child is stored first and
      // then throws on setParent.
      children[index] = child;
      children[index].setParent(this);
   }

   public void setChildren(FilterTreeNode[] children) {

      // Keeps the caller's array itself, so later writes to that array change this node's
      // children, and getChildren returns the same array.
      this.children = children;

      for (int i = 0; i < this.children.length; i++) {
         this.children[i].setParent(this);
      }
   }

   public void setObject(Object object) {

      this.object = object;
   }

   public void setParent(FilterTreeNode parent) {

      this.parent = parent;
   }

   public void setType(Type type) {

      this.type = type;
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
