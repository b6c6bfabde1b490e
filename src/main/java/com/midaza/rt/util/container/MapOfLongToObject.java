package com.midaza.rt.util.container;

import java.util.Iterator;

/**
 * This class represents a Hashtable, which uses long hashes.
 * 
 * @see MapOfIntToObject
 * @see Hashtable
 */
public final class MapOfLongToObject
  { // Default load factor
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;
    /**
     * Masks the sign bit of a long key so the remainder used as a bucket index is never negative.
     */
    private static final long MAX_POSITIV=0x7FFFFFFFFFFFFFFFL;
    // The hash table data.
    private LOEntry [] table;
    // The total number of mappings in the hash table.
    private int count;
    //The second keycache can be filled by put method
    private LOEntry cache;
    // The table is rehashed when its size exceeds this threshold. 
    private int threshold;
    // The load factor for the hashtable.
    private float loadFactor;

    public MapOfLongToObject( int initialCapacity,float loadFactor )
      { if( (initialCapacity <= 0) || (loadFactor <= 0.0) )
          throw new IllegalArgumentException();

        this.loadFactor = loadFactor;
        table = new LOEntry[initialCapacity];
        // As in the int map, threshold is truncated: 89 buckets at 0.75 allow 66 entries before
        // the next new key grows the table.
        threshold = (int)(initialCapacity * loadFactor);
      }

    public MapOfLongToObject( int initialCapacity )
      { this( initialCapacity, DEFAULT_LOAD_FACTOR );
      }

    public MapOfLongToObject()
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
      { return new MapOfLongToObjectIterator( this,table,false );
      } // Iterator

    /**
     * Rebinds the iterator to the current table in value mode. Any other iterator type fails the
     * cast.
     */
    public void resetIterator( final Iterator iterator )
      { ((MapOfLongToObjectIterator)iterator).init( this,table,false );
      }

    /** This Iterator iterates over all keys this Map contains */
    public Iterator keys()
      { return new MapOfLongToObjectIterator( this,table,true );
      } // Iterator

    /** This Map contains at least one reference to the value? */
    public boolean contains( Object value )
      {
        if( value == null )
          throw new NullPointerException();

        // Scans every bucket and calls equals on each stored value. A hit fills the cache.
        LOEntry tab[] = table;
        for( int i=tab.length ; i-->0; )
          { for( LOEntry e=tab[i] ; e != null ; e=e.next )
              { if ( e.value.equals( value ) )
                  { cache=e;
                    return true;
                  } // if
              } // for e
          }// for i
          
        return false;
      } // contains

    public boolean containsKey( long hash )
      { LOEntry tab[] = table;
        // The remainder is below tab.length, so the cast to int loses nothing. For example, -1L
        // becomes Long.MAX_VALUE before the modulo.
        int index = (int) ( (hash & MAX_POSITIV) % tab.length);

        for( LOEntry e=tab[index] ; e != null ; e=e.next )
          { if( e.hash == hash )
              { cache=e;
                return true;
              }
          }
          
        return false;
      } // containsKey

    public Object get( long hash )
      { if (null!=cache && cache.hash==hash)
          return cache.value;

        LOEntry tab[] = table;
        int index = (int) ( (hash & MAX_POSITIV) % tab.length);

        for( LOEntry e=tab[index] ; e != null ; e=e.next )
          { if( e.hash==hash )
              return e.value;
          }
          
        return null;
      }


    private void rehash()
      { LOEntry tab[] = table;
        int oldCapacity = tab.length;

        // Capacity grows to 2n+1. Unlike the int map, the cache is kept; it still refers to a live
        // entry, since entries are moved rather than copied.
        int newCapacity = oldCapacity * 2 + 1;
        LOEntry newTab[] = new LOEntry[newCapacity];

        threshold = (int)(newCapacity * loadFactor);
        table = newTab;

        for( int i=oldCapacity ; i-- > 0 ; )
          { for( LOEntry old = tab[i] ; old != null ; )
              { int index = (int)( (old.hash & MAX_POSITIV) % newCapacity);

                LOEntry e=old;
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
    public Object put( long hash,Object value )
      {     
        if (value==null)
          throw new NullPointerException("null is not a valid value for MapOfLongToObject");

        LOEntry tab[] =  table;
        int index =  (int)( (hash & MAX_POSITIV) % tab.length);
        LOEntry tmp = tab[index];

        if( null!=tmp )
          { for( LOEntry e=tmp ; e!=null ; e=e.next )
              if( e.hash==hash )
                { Object oldValue = e.value;
                  e.value=value;
                  cache=e;
                  return oldValue;
                }
          }

        // Reached only for new keys. After growing, the insert restarts so the index fits the new
        // capacity.
        if (count >= threshold)
          { rehash();
            return put( hash,value );
          } // if
      
        // A fresh entry is always allocated here, because removed entries are not recycled. The
        // new entry heads its chain and becomes the cache.
        tab[index]= cache=new LOEntry( hash,value,tmp );
        count++;
        return null;
      } // put


    /** This method clears the keycache
    *
    */
    public Object remove( long hash )
      { cache=null; // also clear cache
        
        // The cache was cleared first, even when the key turns out to be absent.
        int index = (int)( (hash & MAX_POSITIV) % table.length);
        LOEntry prev=null;
        
        for( LOEntry e=table[index] ; e != null ; prev=e,e=e.next )
          { if( e.hash==hash )
              { if( prev!= null )
                  prev.next = e.next;
                else
                  table[index] = e.next;

                count--;
                e.next=null;
                Object returnValue =  e.value;
                e.value=null;
                return returnValue;
              } // if
          } // for

        return null;
      } // remove

    // Removes the entry only if the key maps to exactly this object (identity)
    public Object remove( long hash,Object o )
      { cache=null; // also clear cache
        
        // Only the entry with this key is checked. If its value is a different object, null is
        // returned and nothing changes, exactly as for an absent key. The cache is cleared in both
        // cases.
        int index = (int)( (hash & MAX_POSITIV) % table.length);
        LOEntry prev=null;
        
        for( LOEntry e=table[index] ; e != null ; prev=e,e=e.next )
          { if( e.hash==hash )
              { if( e.value!=o )
                  return null;
                
                if( prev!= null )
                  prev.next = e.next;
                else
                  table[index] = e.next;

                count--;
                e.next=null;
                Object returnValue =  e.value;
                e.value=null;
                return returnValue;
              } // if
          } // for
          
        return null;
      } // remove


    /** This method will clear this Map and deallocate allmost all
    * of its allocated resources. it should be used with caution!
    */
    public void clear()
      { if( count!=0 )
          { LOEntry tab[] = table;
            // The cache is cleared only when the map held entries.
            cache=null;
            for( int i=tab.length ; --i>=0 ; )
              tab[i] = null;
            // The bucket array keeps its capacity.
            count=0;
          }
      } // clear
  }
