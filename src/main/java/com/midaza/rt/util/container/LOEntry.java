package com.midaza.rt.util.container;

/** Entry, which is used for the MapOfLongToObject
  *
  * @see MapOfLongToObject
  */
class LOEntry
  { long hash;
    Object value;
    LOEntry next;
   
    LOEntry(){}
    
    LOEntry(long hash,Object value,LOEntry next)
      { this.hash=hash;
        this.value=value;
        this.next=next;
      }
     
    /**
     * Recursively copies every following link of the chain; the value objects are shared.
     */
    public Object clone()
      { return  new LOEntry( hash,value,next==null?null:(LOEntry)next.clone() );
      }
  }
