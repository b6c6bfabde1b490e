/*
 * Extends the standard JDO PersistenceManager with lookups by reference and identifier, liveness
 * checks, awakening instances singly or from an iterator, replacing one instance with another,
 * reuse control, an event sink, and access to its adapter factory.
 */
package com.midaza.rt.db;

import java.util.Iterator;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;

public interface PersistenceManagerAdapter extends PersistenceManager {
  PersistenceCapable getObject(Referencable referencable);

  boolean isAlive(Identifiable identifiable);

  PersistenceCapable retrieve(Identifiable identifiable);

  void awake(Object o);

  void awakeAll(Iterator iterator);

  void replace(PersistenceCapable persistenceCapable,
                      PersistenceCapable persistenceCapable1);

  void reuseObjects();

  boolean isReusable();

  EventSink getEventSink();

  void setEventSink(EventSink sink);

  public AdapterFactory getAdapterFactory();
}
