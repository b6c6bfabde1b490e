/*
 * First-in first-out queue of linked nodes whose first node is always an empty head: put appends
 * after last, and take returns the element after first and makes that node the new head. Nodes
 * released by take are kept in a second list for createNode to reuse.
 */
package com.midaza.rt.util.container;

public class Queue
  { protected Node first,last,unusedFirst,unusedLast;
    
    
    public Queue()
      { Node v=new Node( null );
        first=last=v;
        v=new Node( null );
        unusedFirst=unusedLast=v;
      }
      
    public final Object take()
      { Node next=first.next;
        
        // An empty queue gives null rather than throwing.
        if( next==null )
          return null;
        else
          { disposeNode( first );
            first=next;
            Object tmp=next.obj;
            next.obj=null;
            
            return tmp;
          }
      }

    public void put( Object o )
      { last=last.next=createNode( o );
      }

    // Takes the given number of elements from the queue
    public final Object[] toArray( int count )
      { Object o[]=new Object[count];
        
        // Always takes exactly count elements, so any slots left after the queue empties hold
        // null.
        for( int i=0; i < count; )
          o[i++]=take();
        
        return o;
      }
      
    private Node createNode( Object o )
      { Node next=unusedFirst.next;
        Node newNext;
        
        // The free list never gives up its last node, so disposeNode can always append after
        // unusedLast.
        if( next==null )
          newNext=new Node( o );
        else
          { newNext=unusedFirst;
            newNext.init_( o );
            unusedFirst=next;
          }
        
        return newNext;
      }
      
    
    private void disposeNode( Node n )
      { n.clear_();
        unusedLast.next=n;
        unusedLast=n;
      }
    
    protected static final class Node
      { public Object obj;
        public Node next;
        
        
        public Node( Object obj )
          { this.obj=obj;
          }
          
        public void init_( Object obj )
          { this.obj=obj;
            next=null;
          }
          
        public void clear_()
          { obj=null;
            next=null;
          }
      }
  }
