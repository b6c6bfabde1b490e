/*
 * Describes a built-in class with no extent, no fields and no verification, and creates instances
 * of its implementing class on demand. Class id, collection or map id and the two flags are set
 * after construction; newInstance loads the implementing class once and reuses it.
 */
package com.midaza.rt.metadata;

public class BuiltInClassMetaData extends ClassMetaData {
   /**
    * -1 marks a class not yet given an id, which isRegisteredInSchema tests for.
    */
   private int myClassId = -1;
   private Class myClass;
   private boolean trackedJavaCollection = false;
   private boolean isPc = true;

   BuiltInClassMetaData(GlobalMetaData globalConf, String className) {
      super(globalConf, className);

      setHasExtent(false);
      setFieldMetaData(new FieldMetaData[0]);
      setVerifiable(false);
   }

   /** {@inheritDoc}.
     */
   public final boolean isBuiltIn() {
      return true;
   }

   /** {@inheritDoc}.
     */
   public final boolean isPersistenceCapableType() {
      return isPc;
   }

   public final void setPersistenceCapableType(boolean pc) {
      isPc = pc;
   }

   /** Get the class id.
     * 
     * @return the class id
     */
   public final int getClassId() {
      return myClassId;
   }

   final void setClassId(int classId) {
      myClassId = classId;
   }

   public final boolean isRegisteredInSchema() {
      return myClassId != -1;
   }

   final void setCollection(boolean isCollection) {
      // setMap also writes the id, so a later setMap(false) turns a collection's 17 back to 1.
      setId(isCollection ? 17 : 1);
   }

   final void setMap(boolean isMap) {
      setId(isMap ? 22 : 1);
   }

   private Class getInstantiationClass() {
      if (myClass != null) {
         return myClass;
      }

      // The second null check stops a thread that waited on the lock from loading the class again.
      synchronized (this) {
         try {
            if (myClass == null) {
               // Loads the implementator's class, though errors report this type's name.
               myClass = Class.forName(getImplementator().getName());
            }
            return myClass;
         }
         catch (ClassNotFoundException e) {
            throw bindingSupport().internal("Could not find class " + getName(), e).Throw();
         }
      }
   }

   /** Create a new instance of the implementing class.
     */
   public final Object newInstance() {
      try {
         // Any failure here is rethrown as an internal binding error.
         return getInstantiationClass().newInstance();
      }
      catch (Exception e) {
         throw bindingSupport().internal("Could not instantiate class " + getName(), e).Throw();
      }
   }

   /** {@inheritDoc}.
     */
   public final boolean isTrackedJavaCollection() {
      return trackedJavaCollection;
   }

   public final void setTrackedJavaCollection(boolean trackedJavaCollection) {
      this.trackedJavaCollection = trackedJavaCollection;
   }
}
