package com.midaza.rt.util.container;

import java.util.Iterator;

/**
 * This class represents a Hashtable, which uses integers as hashes. It is
 * designed to be much faster than an ordinary Hashtable in cases, it is used
 * with integers to store contents.
 * 
 * @see Hashtable
 */
public final class MapOfIntToObject
  {
    //Default load factor
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;
    // The hash table data.
    private IOEntry[] table;
    // The total number of mappings in the hash table.
    private int count;
    //The second keycache can be filled by put method
    private IOEntry cache;
    // The table is rehashed when its size exceeds this threshold. (The
    // value of this field is (int)(capacity * loadFactor).)
    private int threshold;
    // The load factor for the hashtable.
    private float loadFactor;
    //Reuse free elements
    private IOEntry free;
    
    /**
     * Threshold is truncated. For example, 89 buckets at 0.75 give (int)66.75 = 66, so the 67th
     * distinct key triggers a rehash.
     */
    public MapOfIntToObject( int initialCapacity,float loadFactor )
      {
        if( (initialCapacity <= 0) || (loadFactor <= 0.0) )
          throw new IllegalArgumentException();
    
        this.loadFactor = loadFactor;
        table = new IOEntry[initialCapacity];
        threshold = (int)(initialCapacity * loadFactor);
        free=null;
      }

    public MapOfIntToObject( int initialCapacity )
      { this( initialCapacity, DEFAULT_LOAD_FACTOR );
      }

    public MapOfIntToObject()
      { this( 89, DEFAULT_LOAD_FACTOR );
      }

    public int size()
      { return count;
      }

    public boolean isEmpty()
      { return count == 0;
      }

    /** This Iterator iterates over all values this Map contains */
    public Iterator iterator()
      { return new MapOfIntToObjectIterator( this,table,false );
      } // Iterator

    /**
     * Rebinds the given iterator to the current table in value mode and restarts its bucket scan.
     * The iterator must come from this map class, or the cast throws ClassCastException.
     */
    public void resetIterator( final Iterator iterator )
      { ((MapOfIntToObjectIterator)iterator).init( this,table,false );
      }

    /** This Iterator iterates over all keys this Map contains */
    public Iterator keys()
      { return new MapOfIntToObjectIterator( this,table,true );
      } // Iterator

    /** This Map contains at least one reference to the value? */
    public boolean contains( Object value )
      {
        if( value == null )
          throw new NullPointerException();

        // Scans every bucket, so the cost grows with capacity, not only with size. A hit also
        // fills the cache.
        IOEntry tab[] = table;
        for( int i=tab.length ; i-->0; )
          { for( IOEntry e=tab[i] ; e != null ; e=e.next )
              { if ( e.value.equals( value ) )
                  { cache=e;
                    return true;
                  } // if
              } // for e
          }// for i
          
        return false;
      } // contains

    public boolean containsKey( int hash )
      { IOEntry tab[] = table;
        // Clearing the sign bit keeps the index non-negative. For example, hash -1 becomes
        // 2147483647, which lands in bucket 66 of 89.
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for( IOEntry e=tab[index] ; e != null ; e=e.next )
          { if( e.hash == hash )
              { cache=e;
                return true;
              }
          }
          
        return false;
      }

    public Object get( int hash )
      { if (null!=cache && cache.hash==hash)
          return cache.value;

        IOEntry tab[] = table;
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for( IOEntry e=tab[index] ; e != null ; e=e.next )
          { if( e.hash==hash )
              return e.value;
          }
          
        return null;
      }

    private void rehash()
      { IOEntry tab[] = table;
        int oldCapacity = tab.length;

        // Capacity grows to 2n+1, for example 89 to 179. Entries are relinked, not copied, and the
        // cache is dropped because it may point into the old layout.
        int newCapacity = oldCapacity * 2 + 1;
        IOEntry newTab[] = new IOEntry[newCapacity];

        threshold = (int)(newCapacity * loadFactor);
        table = newTab;
        cache=null;

        for( int i=oldCapacity ; i-- > 0 ; )
          { for( IOEntry old = tab[i] ; old != null ; )
              { int index = (old.hash & 0x7FFFFFFF) % newCapacity;

                IOEntry e=old;
                old = old.next;

                e.next = newTab[index];
                newTab[index] = e;
              } // for old
          } // for
      } // rehash


    /** Inserts a value to the hashtable.
      * A value is not allowed to be null, because the hashtable returns
      * the null-value, if no entry has been found.
      * 
      * @param hash
      * @param value
      * @return The last object which was stored on this position in the hashtable
      */
    public Object put( int hash,Object value )
      {     
        if (value==null)
          throw new NullPointerException("null is no valid value for MapOfIntToObject");

        IOEntry tab[] =  table;
        int index = (hash & 0x7FFFFFFF) % tab.length;
        IOEntry tmp = tab[index];

        if( tmp!=null )
          { for( IOEntry e=tmp ; e!=null ; e=e.next )
              if( e.hash==hash )
                { Object oldValue = e.value;
                  e.value=value;
                  cache=e;
                  return oldValue;
                }
          }

        // Only a new key reaches this check. After growing, put runs again so the bucket index is
        // computed for the larger table.
        if( count >= threshold )
          { rehash();
            return put( hash,value );
          }

        // At most one removed entry is kept, so only the key inserted right after a remove reuses
        // an object.
        if (null==free)
          cache=new IOEntry( hash,value,tmp );
        else
          { cache=free;
            free=null;
            cache.init( hash,value,tmp );
          }
          
        tab[index]=cache;

        count++;

        return null;
      } // put


    /** This method clears the keycache and keeps the removed entry for reuse
    *
    */
    public Object remove( int hash )
      { int index = (hash & 0x7FFFFFFF) % table.length;
        // The cache is cleared before the search, so get cannot return a removed entry that was
        // cached.
        cache=null;

        IOEntry prev=null;
        for( IOEntry e=table[index] ; e != null ; prev=e,e=e.next )
          { if( e.hash==hash )
              { if( prev!= null )
                  prev.next = e.next;
                else
                  table[index] = e.next;

                count--;
                e.next=null;
                Object returnValue =  e.value;
                e.value=null;
                // The emptied entry replaces any entry kept from an earlier remove.
                free=e;
                return returnValue;
              } // if
          } // for

        return null;
      } // remove


    /** This method will clear this Map and deallocate allmost all
    * of its allocated resources. it should be used with caution!
    */
    public void clear()
      { if( count>0 )
          { IOEntry tab[] = table;
            // The bucket array keeps its current capacity; only the chains are dropped.
            for( int i=tab.length ; --i>=0 ; )
              tab[i] = null;
            count=0;
          }
        // Runs even when the map is already empty.
        cache=null; // also clear cache  
      } // clear
  }
