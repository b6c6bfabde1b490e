/*
 * Wraps a ListIterator so that add, set and remove first call the owner's jdoMakeDirty(null),
 * while navigation passes straight through. Marking happens before the delegate acts, so a call
 * the delegate rejects still leaves the owner marked. One example is remove without a prior next.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.ListIterator;

public final class TrackedListIterator implements ListIterator
{
  ListIterator wrapped;

  TrackedObject wrapper;

  TrackedListIterator(TrackedObject wrapper, ListIterator wrapped)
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

  public int nextIndex()
  {
    return wrapped.nextIndex();
  }

  public boolean hasPrevious()
  {
    return wrapped.hasPrevious();
  }

  public Object previous()
  {
    return wrapped.previous();
  }

  public int previousIndex()
  {
    return wrapped.previousIndex();
  }

  public void add(Object element)
  {
    wrapper.jdoMakeDirty(null);
    wrapped.add(element);
  }

  public void set(Object element)
  {
    wrapper.jdoMakeDirty(null);
    wrapped.set(element);
  }

  public void remove()
  {
    wrapper.jdoMakeDirty(null);
    wrapped.remove();
  }

}
