package com.midaza.rt.jdoql.collection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * OrderedMap implements a Map where the contents maintain their ordering, using the
 * insertion order (rather than an ordered by the "key").
 */
public class OrderedMap implements Serializable {
    /**
     * Values in insertion order; one entry per put, even for a key already present.
     */
    protected ArrayList list;
    /**
     * Key to value; a repeated key keeps only the latest value here, while the list holds every
     * value put.
     */
    protected HashMap map;

    /**
     * Allocates a new (empty) OrderedMap.
     */
    public OrderedMap() {
        list = new ArrayList();
        map = new HashMap();
    }

    /**
     * Returns a reference to the values, in insertion order.
     * @return a reference to the list.
     */
    public List asList(){
        // Live reference, not a copy: changes made through it are not reflected in the map.
        return list;
    }
    /**
     * Returns a reference to the "key"/value pairs, unordered.
     * @return a reference to the map.
     */
    public Map asMap(){
        return map;
    }
    public boolean containsKey(String key){
        return map.containsKey(key);
    }
    public Object get(Object key){
        return map.get(key);
    }
    /**
     * Returns an iterator over the underlying collection (in the order the entries were added
     * to the OrderedMap).
     *
     * @return an iterator over the underlying collection (in order).
     */
    public Iterator iterator(){
        // The iterator walks the list, so modifying it while iterating fails the usual ArrayList
        // way.
        return new Itr();
    }

    public void put(Object key, Object value){
          list.add(value);
          map.put(key, value);
    }
    public int size(){
        return list.size();
    }
    public String toString(){
        return list.toString();
    }

    /**
     * Private iterator class used to iterate over the list of values in insertion order.
     * We use an inner class so that it has access to the list (and can return to the outer class as the iterator).
     */
    @SuppressWarnings({ "unchecked", "unchecked" }) // justification: this is an Iterator, not Iterator&lt;Type&gt;.
    private class Itr implements Iterator {
        // We use the List's iterator as our actual iterator so we'll be sure to maintain insertion order.
	    private Iterator iter;
        private Object    current;

        Itr() {
            iter = list.iterator();
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public Object next() {
	        current = iter.next();
	        return current;
        }
        public void remove() {
            // Removal is refused so the list and map cannot drift apart through the iterator.
            throw new UnsupportedOperationException();
        }
    }
}
