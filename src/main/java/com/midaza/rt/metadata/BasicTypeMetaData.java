package com.midaza.rt.metadata;

import java.util.HashMap;
import java.util.Map;

/** This class represents basic types. Every instance registers itself
  * by class name so that it can be found with <code>get</code>.
  */
public class BasicTypeMetaData extends TypeMetaData {

   /**
    * Shared by all instances and filled from the constructors. A later registration under the same
    * class name replaces the earlier entry.
    */
   static final Map className2MetaType = new HashMap();

   protected BasicTypeMetaData(String name, int id) {
      this(name, id, name);
   }

   /**
    * The parameter order differs from the (name, id, className) constructor. This one registers
    * the instance twice: under name by the delegated call, then under className.
    */
   protected BasicTypeMetaData(String className, String name, int id) {
      this(name, id, name);
      className2MetaType.put(className, this);
   }

   /**
    * The class name, not the display name, becomes the TypeMetaData name and the map key.
    */
   protected BasicTypeMetaData(String name, int id, String className) {
      super(className, id);
      className2MetaType.put(className, this);
   }

   static class Immutable extends BasicTypeMetaData {
      Immutable(String name, int id) {
         super(name, id);
      }

      Immutable(String className, String name, int id) {
         super(className, name, id);
      }

      /** Basic types are supposed to be immutable.
        * 
        * @return <code>false</code>
        */
      final public boolean isMutable() {
         return false;
      }
   }

   /** Find the basic type instance by means of its class.
     * 
     * @param clazz the class
     * @return the <code>TypeMetaData</code> instance or <code>null</code> if not found
     */
   public static BasicTypeMetaData get(Class clazz) {
      // A null class throws NullPointerException.
      return get(clazz.getName());
   }

   /** Find the basic type instance by means of its class name.
     * 
     * @param className the class name
     * @return the <code>TypeMetaData</code> instance or <code>null</code> if not found
     */
   public static BasicTypeMetaData get(String className) {
      // Unregistered names return null.
      return (BasicTypeMetaData)className2MetaType.get(className);
   }

   /** Basic types are built in.
     * 
     * @return <code>true</code>
     */
   public boolean isBuiltIn() {
      return true;
   }

   static BasicTypeMetaData immutable(String name, int id) {
      return new BasicTypeMetaData.Immutable(name, id);
   }

   static BasicTypeMetaData immutable(String className, String name, int id) {
      return new BasicTypeMetaData.Immutable(className, name, id);
   }
}
