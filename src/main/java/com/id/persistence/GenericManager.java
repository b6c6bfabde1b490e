package com.id.persistence;

import com.id.persistence.bulk.BulkExporter;
import com.id.persistence.bulk.BulkImporter;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Manager for the entities of one type, working through a {@link GenericDao}.
 *
 * @param <T>
 *            der Typ der Entities.
 * @param <ID>
 *            der Typ des PK der Entities.
 */
public interface GenericManager<T, ID extends Serializable> {

    boolean exists(ID id);

    T get(ID pk);

    List<T> get(Collection<ID> pks);

    List<T> getAll();

    void remove(T o);

    T persist(T o);

    BulkExporter getBulkExporter();

    BulkImporter getBulkImporter();
}
