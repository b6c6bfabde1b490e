/*
 * Wraps a map entry so that setValue marks the owning tracked object dirty before the value
 * changes. getKey, getValue, equals and hashCode go straight to the wrapped entry.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.Map;

public class TrackedMapEntry implements Map.Entry
{
  private Map.Entry mapEntry;

  TrackedObject wrapper;

  public TrackedMapEntry(TrackedObject wrapper, Map.Entry mapEntry)
  {
    this.mapEntry = mapEntry;
    this.wrapper = wrapper;
  }

  public Object getKey()
  {
    return mapEntry.getKey();
  }

  public Object getValue()
  {
    return mapEntry.getValue();
  }

  public Object setValue(Object value)
  {
    wrapper.jdoMakeDirty(null);
    return mapEntry.setValue(value);
  }

  public boolean equals(Object other)
  {
    return mapEntry.equals(other);
  }

  public int hashCode()
  {
    return mapEntry.hashCode();
  }
}
