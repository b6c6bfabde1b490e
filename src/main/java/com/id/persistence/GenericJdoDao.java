/*
 * Implements the generic DAO contract on a JDO PersistenceManager, which setPersistenceManager
 * must inject before any data or transaction method runs. Reading all entities, persisting,
 * deleting and transaction control delegate to that manager and its current transaction. The
 * entity class comes from the subclass's type argument.
 */
package com.id.persistence;

import com.id.persistence.bulk.BulkExporter;
import com.id.persistence.bulk.BulkImporter;
import com.id.persistence.dao.DaoFactory;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;

import org.apache.log4j.Logger;

public class GenericJdoDao<T extends Object, ID extends Serializable> implements GenericDao<T, ID> {

	private static final Logger logger = Logger.getLogger(GenericJdoDao.class);

	private Class<T> persistentClass;

	private PersistenceManager persistenceManager;

	@SuppressWarnings("unchecked")
	public GenericJdoDao() {
		// Reads the first type argument of the direct superclass, so the DAO must be a subclass
		// naming a concrete entity type, e.g. "class ADao extends GenericJdoDao<A, Long>"; created
		// directly, getGenericSuperclass returns a plain Class and the cast throws.
		this.persistentClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	public Class<T> getPersistentClass() {
		return persistentClass;
	}

	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	public void setPersistenceManager(PersistenceManager persistenceManager) {
		this.persistenceManager = persistenceManager;
	}

	@Override
	public T get(ID id) {
		return null;
	}

	@Override
	public List<T> get(Collection<ID> ids) {
		return new ArrayList<T>();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<T> getAll() {

		// The second argument true includes subclasses of the entity class; all elements are
		// copied into a list, and closeAll in finally releases the extent's iterators even if
		// iteration throws.
		Extent<T> extent = persistenceManager.getExtent(getPersistentClass(), true);
		List<T> res = new ArrayList<T>();
		try {
			for (Iterator<T> iterator = extent.iterator(); iterator.hasNext();) {
				T t = iterator.next();
				res.add(t);
			}
		} finally {
			extent.closeAll();
		}
		return res;
	}

	@Override
	public T persist(T entity) {
		this.persistenceManager.makePersistent(entity);
		return entity;
	}

	@Override
	public void remove(T entity) {
		persistenceManager.deletePersistent(entity);
	}

	@Override
	public void flush() {
	}

    @Override
    public void clear() {
    }

	@Override
	public boolean exists(ID id) {
		return false;
	}

	@Override
	public void begin() {
		persistenceManager.currentTransaction().begin();
	}

	@Override
	public void commit() {
		persistenceManager.currentTransaction().commit();

	}

	@Override
	public boolean isActive() {
		return persistenceManager.currentTransaction().isActive();
	}

	@Override
	public void rollback() {
		persistenceManager.currentTransaction().rollback();
	}

	@Override
	public T merge(T entity) {
		// Makes the given instance transactional and returns that same instance rather than a
		// managed copy.
		this.persistenceManager.makeTransactional(entity);
		return entity;
	}

	@Override
	public BulkExporter getBulkExporter() {
		throw new UnsupportedOperationException("Bulk-Exports von JDO-Klassen derzeit nicht implementiert.");
	}

	@Override
	public BulkImporter getBulkImporter() {
		throw new UnsupportedOperationException("Bulk-Imports von JDO-Klassen derzeit nicht implementiert.");
	}

	private DaoFactory daoFactory = null;

	/**
	 * Accepts a factory once; any second call throws, even with the same factory.
	 */
	public void setDaoFactory(DaoFactory daoFactory) {
		if(this.daoFactory == null) {
			this.daoFactory = daoFactory;
		}
		else {
			throw new IllegalStateException("DaoFactory was already set.");
		}
	}
	
	@Override
	public DaoFactory getDaoFactory() {
		return daoFactory;
	}

}
