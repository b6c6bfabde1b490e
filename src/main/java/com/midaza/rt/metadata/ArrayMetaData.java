package com.midaza.rt.metadata;

import com.midaza.jdo.Time;

/** This class represents an array type of a base component type.
  * 
  * <p>Array type ids are the item type's id with bit <code>0x100</code> set.</p>
  */
public class ArrayMetaData extends TypeMetaData {
   private TypeMetaData myItemType;

   /** Create a new array type with the given item type.
     * 
     * @param itemType the array's item type
     */
   ArrayMetaData(TypeMetaData itemType) {
      // The name gets a "[]" suffix and the id gets bit 0x100 OR-ed into the item's id. OR-ing is
      // idempotent, so an array of arrays gets the same id as its item array.
      super(itemType.getName() + "[]", itemType.getId() | 0x100);
      setItemType(itemType);
   }

   /** Get an array of basic type corresponding to the given type id.
     * 
     * @param typeId the basic array type id
     * @return a zero length array of basic type <code>typeID</code> or <code>null</code> if such a type does not exist.
     */
   public static Object createArrayOfBasicType(int typeId) {
      // Cases are array type ids as built in the constructor. Each yields an empty array of that
      // element type. Any other id, including a plain item id without bit 0x100, yields null.
      switch (typeId) {
         case 266:
            return new boolean[0];
         case 259:
            return new char[0];
         case 258:
            return new byte[0];
         case 261:
            return new short[0];
         case 260:
            return new int[0];
         case 262:
            return new long[0];
         case 264:
            return new float[0];
         case 265:
            return new double[0];
         case 263:
            return new String[0];

         case 267:
            return new java.util.Date[0];
         case 280:
            return new Time[0];
         case 281:
            return new com.midaza.jdo.Date[0];

         case 275:
            return new java.math.BigDecimal[0];
         case 276:
            return new java.math.BigInteger[0];

         case 277:
            return new java.util.Locale[0];

         default:
            return null;
      }
   }

   /** {@inheritDoc}.
     */
   public boolean isArray() {
      return true;
   }

   /** {@inheritDoc}.
     */
   public boolean isPersistenceCapableType() {
      // An array counts as persistence capable only if its item type is, and only if the item is
      // not itself an array.
      return myItemType.isPersistenceCapableType() && !myItemType.isArray();
   }

   private void setItemType(TypeMetaData itemType) {
      myItemType = itemType;
   }

   /** Get the array's item type.
     * 
     * @return the array's item type
     */
   public final TypeMetaData getItemType() {
      return myItemType;
   }
}
