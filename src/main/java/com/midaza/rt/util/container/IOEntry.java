/*
 * Bucket node for MapOfIntToObject, holding an int key, its value and the next entry in the same
 * bucket's singly linked chain.
 */
package com.midaza.rt.util.container;

/** Entry, which is used for the MapOfIntToObject
  *
  * @see MapOfIntToObject
  */
class IOEntry
  { int hash;
    Object value;
    IOEntry next;
    
    IOEntry(){}
    
    IOEntry(int hash,Object value,IOEntry next)
      { init( hash,value,next );
      }
      
    void init(int hash,Object value,IOEntry next)
      { this.hash=hash;
        this.value=value;
        this.next=next;
      }
      
    /**
     * Copies the rest of the chain recursively but shares the value references.
     */
    public Object clone()
      { return  new IOEntry( hash,value,next==null?null:(IOEntry)next.clone() );
      }
  }
