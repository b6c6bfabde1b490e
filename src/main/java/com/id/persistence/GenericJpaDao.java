package com.id.persistence;

import com.id.persistence.bulk.BulkExporter;
import com.id.persistence.bulk.BulkImporter;
import com.id.persistence.bulk.JpaBulkExporter;
import com.id.persistence.bulk.JpaBulkImporter;
import com.id.persistence.dao.DaoFactory;
import com.id.persistence.dao.JpaDaoFactory;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * JPA implementation of {@link GenericDao} on one entity manager.
 *
 * @param <T>
 *        the entity type
 * @param <ID>
 *        the id type of the entity
 */
public class GenericJpaDao<T extends Object, ID extends Serializable> implements GenericDao<T, ID>, EntityManagerBasedDao {

    protected static final Logger logger = Logger.getLogger(GenericJpaDao.class);

    private Class<T> persistentClass;

    /**
     * Must be set before any data or transaction method is called.
     */
    private EntityManager entityManager;

    private JpaDaoFactory daoFactory = null;

    /**
     * T is read from the generic superclass, so this works in a subclass with concrete type
     * arguments, e.g. {@code MetaInfoDaoJpa extends GenericJpaDao<MetaInfo, String>}.
     */
    @SuppressWarnings("unchecked")
    public GenericJpaDao() {
        this.persistentClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public GenericJpaDao(Class<T> persistentClass) {
        this.persistentClass = persistentClass;
    }

    public Class<T> getPersistentClass() {
        return persistentClass;
    }

    @Override
    public EntityManager getEntityManager() {
        return entityManager;
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public T get(ID id) {
        return entityManager.find(persistentClass, id);
    }

    @Override
    public List<T> get(Collection<ID> ids) {
        // Ids without an entity are left out.
        List<T> res = new ArrayList<T>(ids.size());
        for (ID id : ids) {
            T entity = get(id);
            if (entity != null) {
                res.add(entity);
            }
        }
        return res;
    }

    @Override
    public List<T> getAll() {
        return entityManager.createQuery("select e from " + persistentClass.getName() + " e", persistentClass).getResultList();
    }

    @Override
    public T persist(T entity) {
        entityManager.persist(entity);
        return entity;
    }

    @Override
    public void remove(T entity) {
        // A detached entity is merged first, because only managed entities can be removed.
        entityManager.remove(entityManager.contains(entity) ? entity : entityManager.merge(entity));
    }

    @Override
    public boolean exists(ID id) {
        return entityManager.find(persistentClass, id) != null;
    }

    @Override
    public void flush() {
        entityManager.flush();
    }

    @Override
    public void clear() {
        entityManager.clear();
    }

    @Override
    public void begin() {
        entityManager.getTransaction().begin();
    }

    @Override
    public void commit() {
        entityManager.getTransaction().commit();
    }

    @Override
    public boolean isActive() {
        return entityManager.getTransaction().isActive();
    }

    @Override
    public void rollback() {
        entityManager.getTransaction().rollback();
    }

    @Override
    public T merge(T entity) {
        return entityManager.merge(entity);
    }

    @Override
    public BulkImporter getBulkImporter() {
        return new JpaBulkImporter(persistentClass, entityManager);
    }

    @Override
    public BulkExporter getBulkExporter() {
        return new JpaBulkExporter(persistentClass, entityManager);
    }

    /**
     * Set once only, as in GenericJdoDao: a second call throws.
     */
    public void setDaoFactory(JpaDaoFactory daoFactory) {
        if (this.daoFactory == null) {
            this.daoFactory = daoFactory;
        } else {
            throw new IllegalStateException("DaoFactory was already set.");
        }
    }

    @Override
    public DaoFactory getDaoFactory() {
        return daoFactory;
    }
}
