package com.midaza.rt.util.container;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Used to abstract resources managements
 */

public final class ResourceTable
  { 
    // Maps each resource to its reference count
    private final Map table=new HashMap();

    public int size()
      { return table.size();
      }
      
    /**
     * Add a resource to this table
     * @param resource
     * @return the new references count of this resource or 1 if the object wasn't a resource
     */
    public int add( Object resource )
      { int []i=(int []) table.get(resource);
        
        // Counts sit in a one-element array so they are raised in place without another put.
        // Resources match by equals and hashCode.
        if (i!=null)
          return ++i[0];
        else
          { table.put( resource, new int[]{1} );
            return 1;
          }
      } // add

    /**
     * returns the count of references this resource.
     * @param resource
     * @return the references count of this resource or 0 if this object is not a resource
     */
    public int get( Object resource )
      { int []i=(int []) table.get(resource);
        
        if (i!=null)
          return i[0];
        else
          return 0;
      } // get

    /**
     * removes one reference of a resource from this table
     * @param resource the resource to release
     * @return the remaining references or -1 if this object is not a resource
     */
    public int remove( Object resource )
      { int []i=(int []) table.get(resource);
        
        if (i==null)
          return -1;
          
        // The count is decremented in place before the zero check.
        int tmp= --i[0];
        
        // At zero the resource is dropped, so afterwards get returns 0 and remove returns -1.
        if (tmp==0)
          table.remove( resource );
        
        return tmp;
      } // remove
    
    public Iterator iterator()
      { return table.keySet().iterator();
      }
      
    public void clear()
      { table.clear();
      }
      
    public String toString()
       { String s="";
         
         for (Iterator i=iterator(); i.hasNext(); )
           { Object res=i.next();
             // Writes one line per resource as "resource(count)", in HashMap order, which is
             // unspecified.
             s+=res.toString()+"("+Integer.toString(get(res))+")\n";
           }
         
         return s;
       } // toString
  } // class ResourceTable
