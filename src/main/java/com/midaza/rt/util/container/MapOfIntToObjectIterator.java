package com.midaza.rt.util.container;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** This class is used to iterate over all objects of the
  * Hashtable. The Iterator supports the remove method.
  *
  * @see MapOfIntToObject
  */
class MapOfIntToObjectIterator implements Iterator
  { boolean keys;
    int index;
    boolean mayRemove=false;
    /**
     * The table array is captured at creation or reset. Buckets are visited from the last index
     * down, and each chain from its head.
     */
    IOEntry table[],current,entry;
    MapOfIntToObject map;
    
    MapOfIntToObjectIterator( MapOfIntToObject map,IOEntry table[],boolean keys )
      { init( map,table,keys );
      } // MapOfIntToObjectIterator


    final void init( MapOfIntToObject map,IOEntry table[],boolean keys )
      { this.table=table;
        this.keys=keys;
        index=table.length;
        entry=current=null;
        mayRemove=false;
        this.map=map;
      }

    /** Are more Objects availiable?
    */
    public boolean hasNext()
      { if (entry!=null)
          return true;

        for (;index-->0;)
          { if( (entry=table[index])!=null )
              return true;
          } // for

        return false;
      }

    /** Get the next Object. At the end, this throws a NoSuchElementException
    */
    private static final String classname="MapOfIntToObjectIterator";
    public  Object next()
      { if (null==entry)
          for (;index-->0;)
            if( (entry=table[index])!=null )
              break;

        if( null!=entry )
          { current=entry;
            // The successor is saved before returning, because removing current through the map
            // sets its next link to null.
            entry=current.next;
            mayRemove=true;
            // In key mode each key is boxed into a new Integer.
            return (keys)?(new Integer( current.hash )):current.value;
          } // if
          
        throw new NoSuchElementException( classname );
      }

    /** Remove the current Object The map of this Iterator will also be changed
    *
    */
    public void remove()
      { if (!mayRemove)
           throw new IllegalStateException( classname );

        mayRemove=false;
        // Removal goes through the map by key, so count and the map's cache are updated too.
        map.remove(current.hash);
      } // remove
  }
