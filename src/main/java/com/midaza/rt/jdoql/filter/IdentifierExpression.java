/*
 * A named node that stores its name string as the payload object and can carry a MetaData
 * reference set by callers through setMetadata.
 */
package com.midaza.rt.jdoql.filter;

import com.midaza.rt.metadata.MetaData;

/**
 * Represents an identifier such as a field name, or a variable
 */
public class IdentifierExpression extends Expression {

   /**
    * Not part of equals, so two identifiers with the same name but different metadata compare
    * equal.
    */
   private MetaData meta;

   public IdentifierExpression() {

      super();
   }

   public IdentifierExpression(String name) {

      setObject(name);
   }

   public boolean equals(Object obj) {

      return obj instanceof IdentifierExpression && super.equals(obj);
   }

   public MetaData getMetadata() {

      return meta;
   }

   public String getName() {

      // Casts the payload, so a non-String stored through setObject throws ClassCastException
      // here.
      return (String)getObject();
   }

   public void setMetadata(MetaData meta) {

      this.meta = meta;
   }

   public void setName(String name) {

      setObject(name);
   }

   public String toString() {

      return "IdentifierExpression(Name: " + getObject() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }

}
