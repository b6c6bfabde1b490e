/*
 * Walks a native process list by position and wraps each element handle in a `POETClientInfo`. The
 * element count is read once at construction, and `close` releases the native list.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.ServerAdminMethods;

import java.util.Iterator;
import java.util.NoSuchElementException;

class POETClientInfoIterator implements Iterator {
  
  private long  clientIterHdl  = 0;
  private int   numElems = 0;
  private int   currentPos = 0;
  
  POETClientInfoIterator(long clientIterHdl) {
    this.clientIterHdl = clientIterHdl;
    // The count is taken once here; `hasNext` and `next` compare against this snapshot.
    numElems = ServerAdminMethods._numGet(this.clientIterHdl);    
  }
  
  void close() {
    if (clientIterHdl != 0) {
      ServerAdminMethods._disposeProcessList(clientIterHdl);
      // Zeroing the handle makes a second `close` do nothing.
      clientIterHdl = 0;
    }
  }
  
  public boolean hasNext() {
    return (currentPos < numElems);
  }
  
  public Object next() {
    Object element = null;
    
    if(hasNext()) {
      //read in the next element and increment position
      long elementHdl = ServerAdminMethods._elementByPos(clientIterHdl, currentPos);
      element = new POETClientInfo(elementHdl);
      // The position advances only after the element has been built, so a failing native call
      // leaves it unchanged.
      currentPos++;
    } else {
      throw new NoSuchElementException();
    }
    
    return element;
  }
  
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
