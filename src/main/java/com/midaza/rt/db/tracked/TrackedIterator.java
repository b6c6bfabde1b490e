package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.Iterator;

/**
 * Delegates every call. remove() first marks the owning object dirty, so the owner is marked even
 * when the wrapped call then throws, as remove() before next() does.
 */
public final class TrackedIterator implements Iterator
{
  Iterator wrapped;

  TrackedObject wrapper;

  public TrackedIterator(TrackedObject wrapper, Iterator wrapped)
  {
    this.wrapped = wrapped;
    this.wrapper = wrapper;
  }

  public boolean hasNext()
  {
    return wrapped.hasNext();
  }

  public Object next()
  {
    return wrapped.next();
  }

  public void remove()
  {
    wrapper.jdoMakeDirty(null);
    wrapped.remove();
  }

}
