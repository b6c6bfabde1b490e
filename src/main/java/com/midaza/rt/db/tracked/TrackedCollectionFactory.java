/*
 * Returns an empty tracked counterpart for a plain JDK collection, map or BitSet of an exact JDK
 * class, using a factory implementation picked once, at class load, from the running Java version.
 * The static initializer fills the shared instance that getInstance returns. Callers enter through
 * broad methods such as createCollection or createMap, which narrow by instanceof and hand off to
 * more specific methods until one finds an exact JDK class and constructs its tracked twin. Inputs
 * that are already tracked, subclasses, and types with no tracked form come back unchanged, so a
 * caller must compare the result with the input to know whether a new container was made.
 */
package com.midaza.rt.db.tracked;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractSequentialList;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * This factory creates Collection instances based on the flavor of incoming
 * collection.
 */
public class TrackedCollectionFactory {
   /**
    * Assigned only by the static initializer below and never reassigned, so every getInstance call
    * returns the same object; its class is either this one or one of the subclasses loaded there
    * by name.
    */
   private static TrackedCollectionFactory theInstance;

   static {
      // The java.version system property picks the implementation: a value starting with 1.5, 1.6,
      // 1.7 or 1.8 loads the matching class by name, so a value beginning 1.8 gets the jdk18
      // class.
      String ver = System.getProperty("java.version");
      if (ver != null) {
         if (ver.startsWith("1.5")) {
            try {
               Class c;
               c = Class.forName("com.midaza.rt.db.tracked.jdk15.TrackedCollectionFactory15");
               Constructor ctor = c.getConstructor(new Class[0]);
               // The loaded class needs a public no-argument constructor and must extend this
               // factory; otherwise the cast throws ClassCastException, which none of the catch
               // blocks handle.
               theInstance = (TrackedCollectionFactory)ctor.newInstance(new Object[0]);
            } catch (ClassNotFoundException e) {
               // Reflection failures are rethrown as a RuntimeException that carries only the
               // message, here and in the later branches. Because this runs in a static
               // initializer, the JVM wraps the exception in ExceptionInInitializerError, and
               // later uses of the class fail with NoClassDefFoundError.
               throw new RuntimeException(e.getMessage());
            } catch (NoSuchMethodException e) {
               throw new RuntimeException(e.getMessage());
            } catch (IllegalAccessException e) {
               throw new RuntimeException(e.getMessage());
            } catch (InvocationTargetException e) {
               throw new RuntimeException(e.getMessage());
            } catch (InstantiationException e) {
               throw new RuntimeException(e.getMessage());
            }
         } else if (ver.startsWith("1.6")) {
            try {
               Class c;
               c = Class.forName("com.midaza.rt.db.tracked.jdk16.TrackedCollectionFactory16");
               Constructor ctor = c.getConstructor(new Class[0]);
               theInstance = (TrackedCollectionFactory)ctor.newInstance(new Object[0]);
            } catch (ClassNotFoundException e) {
               throw new RuntimeException(e.getMessage());
            } catch (NoSuchMethodException e) {
               throw new RuntimeException(e.getMessage());
            } catch (IllegalAccessException e) {
               throw new RuntimeException(e.getMessage());
            } catch (InvocationTargetException e) {
               throw new RuntimeException(e.getMessage());
            } catch (InstantiationException e) {
               throw new RuntimeException(e.getMessage());
            }
         } else if (ver.startsWith("1.7")) {
            try {
               Class c;
               c = Class.forName("com.midaza.rt.db.tracked.jdk17.TrackedCollectionFactory17");
               Constructor ctor = c.getConstructor(new Class[0]);
               theInstance = (TrackedCollectionFactory)ctor.newInstance(new Object[0]);
            } catch (ClassNotFoundException e) {
               throw new RuntimeException(e.getMessage());
            } catch (NoSuchMethodException e) {
               throw new RuntimeException(e.getMessage());
            } catch (IllegalAccessException e) {
               throw new RuntimeException(e.getMessage());
            } catch (InvocationTargetException e) {
               throw new RuntimeException(e.getMessage());
            } catch (InstantiationException e) {
               throw new RuntimeException(e.getMessage());
            }
         } else if (ver.startsWith("1.8")) {
            try {
               Class c;
               c = Class.forName("com.midaza.rt.db.tracked.jdk18.TrackedCollectionFactory18");
               Constructor ctor = c.getConstructor(new Class[0]);
               theInstance = (TrackedCollectionFactory)ctor.newInstance(new Object[0]);
            } catch (ClassNotFoundException e) {
               throw new RuntimeException(e.getMessage());
            } catch (NoSuchMethodException e) {
               throw new RuntimeException(e.getMessage());
            } catch (IllegalAccessException e) {
               throw new RuntimeException(e.getMessage());
            } catch (InvocationTargetException e) {
               throw new RuntimeException(e.getMessage());
            } catch (InstantiationException e) {
               throw new RuntimeException(e.getMessage());
            }
         } else {
            // A version outside the four listed prefixes falls back to this base factory rather
            // than failing.
            theInstance = new TrackedCollectionFactory();
         }
      } else {
         // System.getProperty returns null when the property is absent, which also selects the
         // base factory.
         theInstance = new TrackedCollectionFactory();
      }
   }

   /**
    * Return the factory instance
    *
    * @return the single instace of this Factory
    */
   public static TrackedCollectionFactory getInstance() {
      // Never null once the class has loaded, since every path through the static block either
      // assigns the field or throws.
      return theInstance;
   }

    /**
     * Get a TrackedCollection of the same flavor of incoming Collection
     *
     * @param items  the input items
     *
     * @return an empty TrackedCollection of the same flavor, or the input
     *         itself if it is already tracked or has no tracked flavor
     */
   public Collection createCollection(Collection items) {
      Collection result;
      // The tracked check comes first, so an already-tracked list or set is returned as is instead
      // of being swapped for a fresh one. Example: a LinkedHashSet goes from Set to createSet,
      // createHashSet and createLinkedHashSet, and comes back as a new TrackedLinkedHashSet; null
      // matches no test and is returned as null.
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items instanceof List) {
         result = createList((List)items);
      } else if (items instanceof Set) {
         result = createSet((Set)items);
      } else {
         // Collections that are neither a List nor a Set pass through unchanged.
         result = items;
      }
      return result;
   }

    /**
     * Get a TrackedCollection of the same flavor of incoming Collection
     *
     * @param items  the input items
     *
     * @return an empty TrackedCollection of the same flavor, or the input
     *         itself if it is already tracked or has no tracked flavor
     */
   public AbstractCollection createAbstractCollection(AbstractCollection items) {
      AbstractCollection result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items instanceof AbstractList) {
         result = createAbstractList((AbstractList)items);
      } else if (items instanceof AbstractSet) {
         result = createAbstractSet((AbstractSet)items);
      } else {
         result = items;
      }
      return result;
   }

    /**
     * Get a TrackedCollection of the same flavor of incoming List
     *
     * @param items  the input items
     *
     * @return an empty TrackedCollection of the same flavor, or the input
     *         itself if it is already tracked or has no tracked flavor
     */
   public List createList(List items) {
      List result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items instanceof ArrayList) {
         result = createArrayList((ArrayList)items);
      } else if (items instanceof LinkedList) {
         result = createLinkedList((LinkedList)items);
      } else if (items instanceof Vector) {
         result = createVector((Vector)items);
      } else {
         result = items;
      }
      return result;
   }

   /**
    * Mirrors createList for callers holding an AbstractList; ArrayList, LinkedList and Vector all
    * extend AbstractList, so the same three branches apply.
    */
   public AbstractList createAbstractList(AbstractList items) {
      AbstractList result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items instanceof ArrayList) {
         result = createArrayList((ArrayList)items);
      } else if (items instanceof LinkedList) {
         result = createLinkedList((LinkedList)items);
      } else if (items instanceof Vector) {
         result = createVector((Vector)items);
      } else {
         result = items;
      }
      return result;
   }

   /**
    * Builds a TrackedArrayList only when the runtime class is exactly ArrayList, so an anonymous
    * or named subclass keeps its own class and behaviour and is returned unchanged. A null
    * argument fails the instanceof test and then throws NullPointerException at getClass.
    */
   public ArrayList createArrayList(ArrayList items) {
      ArrayList result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items.getClass() == ArrayList.class) {
         // Built with the no-argument constructor and given nothing from the input, so callers
         // copy the elements themselves.
         result = new TrackedArrayList();
      } else {
         result = items;
      }
      return result;
   }

   /**
    * Only LinkedList has a branch here; any other sequential list is returned as given.
    */
   public AbstractSequentialList createAbstractSequentialList(AbstractSequentialList items) {
      AbstractSequentialList result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items instanceof LinkedList) {
         result = createLinkedList((LinkedList)items);
      } else {
         result = items;
      }
      return result;
   }

   public LinkedList createLinkedList(LinkedList items) {
      LinkedList result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items.getClass() == LinkedList.class) {
         result = new TrackedLinkedList();
      } else {
         result = items;
      }
      return result;
   }

   /**
    * Stack extends Vector, so it is tested before the exact-class check; otherwise a Stack would
    * fail getClass() == Vector.class and come back untracked instead of as a TrackedStack.
    */
   public Vector createVector(Vector items) {
      Vector result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items instanceof Stack) {
         result = createStack((Stack)items);
      } else if (items.getClass() == Vector.class) {
         result = new TrackedVector();
      } else {
         result = items;
      }
      return result;
   }

   public Stack createStack(Stack items) {
      Stack result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items.getClass() == Stack.class) {
         result = new TrackedStack();
      } else {
         result = items;
      }
      return result;
   }

   /**
    * LinkedHashSet is reached through createHashSet; any other Set class passes through.
    */
   public Set createSet(Set items) {
      Set result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items instanceof HashSet) {
         result = createHashSet((HashSet)items);
      } else if (items instanceof TreeSet) {
         result = createTreeSet((TreeSet)items);
      } else {
         result = items;
      }
      return result;
   }

   public AbstractSet createAbstractSet(AbstractSet items) {
      AbstractSet result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items instanceof HashSet) {
         result = createHashSet((HashSet)items);
      } else if (items instanceof TreeSet) {
         result = createTreeSet((TreeSet)items);
      } else {
         result = items;
      }
      return result;
   }

   /**
    * Only TreeSet has a tracked sorted form; other SortedSet classes are returned as given.
    */
   public SortedSet createSortedSet(SortedSet items) {
      SortedSet result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items instanceof TreeSet) {
         result = createTreeSet((TreeSet)items);
      } else {
         result = items;
      }
      return result;
   }

   public HashSet createHashSet(HashSet items) {
      HashSet result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items instanceof LinkedHashSet) {
         result = createLinkedHashSet((LinkedHashSet)items);
      } else if (items.getClass() == HashSet.class) {
         result = new TrackedHashSet();
      } else {
         result = items;
      }
      return result;
   }

   public LinkedHashSet createLinkedHashSet(LinkedHashSet items) {
      LinkedHashSet result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items.getClass() == LinkedHashSet.class) {
         result = new TrackedLinkedHashSet();
      } else {
         result = items;
      }
      return result;
   }

   public TreeSet createTreeSet(TreeSet items) {
      TreeSet result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items.getClass() == TreeSet.class) {
         result = new TrackedTreeSet();
      } else {
         result = items;
      }
      return result;
   }

   /**
    * Hashtable and HashMap are unrelated classes, so their order is free; Properties and
    * LinkedHashMap are reached through createHashtable and createHashMap. Example: a Properties
    * object goes through createHashtable to createProperties and comes back as a new
    * TrackedProperties.
    */
   public Map createMap(Map items) {
      Map result;
      if (items instanceof TrackedJavaMap) {
         result = items;
      } else if (items instanceof Hashtable) {
         result = createHashtable((Hashtable)items);
      } else if (items instanceof HashMap) {
         result = createHashMap((HashMap)items);
      } else if (items instanceof TreeMap) {
         result = createTreeMap((TreeMap)items);
      } else {
         result = items;
      }
      return result;
   }

   public AbstractMap createAbstractMap(AbstractMap items) {
      AbstractMap result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items instanceof HashMap) {
         result = createHashMap((HashMap)items);
      } else if (items instanceof TreeMap) {
         result = createTreeMap((TreeMap)items);
      } else {
         result = items;
      }
      return result;
   }

   public SortedMap createSortedMap(SortedMap items) {
      SortedMap result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items instanceof TreeMap) {
         result = createTreeMap((TreeMap)items);
      } else {
         result = items;
      }
      return result;
   }

   /**
    * Hashtable is the only Dictionary type with a branch; other Dictionary types pass through.
    */
   public Dictionary createDictionary(Dictionary items) {
      Dictionary result;
      if (items instanceof TrackedJavaMap) {
         result = items;
      } else if (items instanceof Hashtable) {
         result = createHashtable((Hashtable)items);
      } else {
         result = items;
      }
      return result;
   }

   public Hashtable createHashtable(Hashtable items) {
      Hashtable result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items instanceof Properties) {
         result = createProperties((Properties)items);
      } else if (items.getClass() == Hashtable.class) {
         result = new TrackedHashtable();
      } else {
         result = items;
      }
      return result;
   }

   public HashMap createHashMap(HashMap items) {
      HashMap result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items instanceof LinkedHashMap) {
         result = createLinkedHashMap((LinkedHashMap)items);
      } else if (items.getClass() == HashMap.class) {
         result = new TrackedHashMap();
      } else {
         result = items;
      }
      return result;
   }

   public LinkedHashMap createLinkedHashMap(LinkedHashMap items) {
      LinkedHashMap result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items.getClass() == LinkedHashMap.class) {
         result = new TrackedLinkedHashMap();
      } else {
         result = items;
      }
      return result;
   }

   public TreeMap createTreeMap(TreeMap items) {
      TreeMap result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items.getClass() == TreeMap.class) {
         result = new TrackedTreeMap();
      } else {
         result = items;
      }
      return result;
   }

   public Properties createProperties(Properties items) {
      Properties result;
      if (items instanceof TrackedJavaCollection) {
         result = items;
      } else if (items.getClass() == Properties.class) {
         result = new TrackedProperties();
      } else {
         result = items;
      }
      return result;
   }

   /**
    * BitSet is not a Collection, so the already-tracked test uses TrackedJavaBitSet instead. An
    * exact BitSet gets a new TrackedBitSet, a subclass is kept, and null throws
    * NullPointerException at getClass.
    */
   public BitSet createBitSet(BitSet items) {
      BitSet result;
      if (items instanceof TrackedJavaBitSet) {
         result = items;
      } else if (items.getClass() == BitSet.class) {
         result = new TrackedBitSet();
      } else {
         result = items;
      }
      return result;
   }
}
