/*
 * Abstract base for numeric literals whose payload is a Number. Its typed getters convert the
 * payload through the standard Number methods.
 */
package com.midaza.rt.jdoql.filter;

/**
 * Represents a literal of a subclass of java.lang.Number
 */
public abstract class NumberLiteralExpression extends LiteralExpression {

   public NumberLiteralExpression() {

      super();
   }

   public NumberLiteralExpression(Number num) {

      super(num);
   }

   public boolean equals(Object obj) {

      return obj instanceof NumberLiteralExpression && super.equals(obj);
   }

   public byte getByte() {

      // Narrowing follows Number rules: a payload of 300 gives 44 here because only the low eight
      // bits are kept. A null payload or one that is not a Number throws.
      return ((Number)getObject()).byteValue();
   }

   public double getDouble() {

      return ((Number)getObject()).doubleValue();
   }

   public float getFloat() {

      return ((Number)getObject()).floatValue();
   }

   public int getInt() {

      return ((Number)getObject()).intValue();
   }

   public long getLong() {

      return ((Number)getObject()).longValue();
   }

   public short getShort() {

      return ((Number)getObject()).shortValue();
   }

   public String toString() {

      return "NumberLiteralExpression(" + getObject() + ")";
   }

   public Object visit(FilterVisitor visitor) {

      return visitor.visit(this);
   }
}
