/*
 * Gives entity managers a default implementation in which every read and write goes through one
 * GenericDao, which must be injected with setDao before any other call. The CRUD methods share one
 * pattern: they ask the DAO whether a transaction is running, open one only if none is, and end
 * only a transaction they opened themselves, so a caller that began its own transaction keeps
 * control of commit and rollback. Failures are logged and rethrown wrapped in RuntimeException,
 * while transaction control and bulk import and export are plain pass-throughs to the same DAO.
 */
package com.id.persistence;

import com.id.persistence.bulk.BulkExporter;
import com.id.persistence.bulk.BulkImporter;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityNotFoundException;

import org.apache.log4j.Logger;

/**
 * Default implementiertung der Funktionen des {@link GenericManager}.
 * 
 * @param <T>
 *            der Typ der Entities.
 * @param <ID>
 *            der Typ des PK der Entities.
 */
public abstract class AbstractGenericManager<T, ID extends Serializable> implements
        GenericManager<T, ID> {
    /** Logger. */
    protected static final Logger logger = Logger.getLogger(AbstractGenericManager.class);

    /**
     * Shared by every method; if it is null, isActive throws a NullPointerException before any try
     * block is entered, so that error is neither logged nor wrapped.
     */
    private GenericDao<T, ID> dao;

    /**
     * @return das DAO.
     */
    public GenericDao<T, ID> getDao() {
        return dao;
    }

    /**
     * @param dao
     *            das DAO.
     */
    public void setDao(GenericDao<T, ID> dao) {
        this.dao = dao;
    }

    @Override
    public boolean exists(ID codeID) {
        // Recorded before begin so the finally block knows whether this call owns the transaction.
        // Example: a caller that began a transaction and then calls exists, get and persist sees
        // none of them commit or roll back, and the caller's own commit covers all three.
        boolean transantionActive = isActive();
        try {
            if (!transantionActive) {
                begin();
            }
            // EntityNotFoundException is caught ahead of the general handler, so a missing entity
            // yields false instead of an exception.
            return dao.exists(codeID);
        } catch (EntityNotFoundException e) {
            return false;
        } catch (Exception e) {
            logger.error("Laufzeitfehler", e);
            throw new RuntimeException(e);
        } finally {
            if (!transantionActive) {
                // A check never needs to keep changes, so a transaction opened here is always
                // rolled back, whether the lookup succeeded or failed.
                rollback();
            }
        }
    }

    @Override
    public T get(ID pk) {
        boolean transantionActive = isActive();
        try {
            if (!transantionActive) {
                begin();
            }
            return dao.get(pk);
        } catch (Exception e) {
            logger.error("Laufzeitfehler", e);
            throw new RuntimeException(e);
        } finally {
            if (!transantionActive) {
                // The finally block also runs on the failure path, so a transaction opened here is
                // committed even when the DAO call threw.
                commit();
            }
        }
    }

    @Override
    public List<T> get(Collection<ID> pks) {
        boolean transantionActive = isActive();
        try {
            if (!transantionActive) {
                begin();
            }
            return dao.get(pks);
        } catch (Exception e) {
            logger.error("Laufzeitfehler", e);
            throw new RuntimeException(e);
        } finally {
            if (!transantionActive) {
                commit();
            }
        }
    }

    @Override
    public List<T> getAll() {
        boolean transantionActive = isActive();
        try {
            if (!transantionActive) {
                begin();
            }
            return dao.getAll();
        } catch (Exception e) {
            logger.error("Laufzeitfehler", e);
            throw new RuntimeException(e);
        } finally {
            if (!transantionActive) {
                commit();
            }
        }
    }

    @Override
    public void remove(T o) {
        boolean transantionActive = isActive();
        // Set only after the DAO call returns, so the finally block commits on success and rolls
        // back when the removal threw.
        boolean success = false;
        try {
            if (!transantionActive) {
                begin();
            }
            dao.remove(o);
            success = true;
        } catch (Exception e) {
            logger.error("Laufzeitfehler", e);
            throw new RuntimeException(e);
        } finally {
            if (!transantionActive) {
                if (success) {
                    commit();
                } else {
                    rollback();
                }
            }
        }
    }

    @Override
    public T persist(T o) {
        boolean transantionActive = isActive();
        boolean success = false;
        try {
            if (!transantionActive) {
                begin();
            }
            T result = dao.persist(o);
            // Same rule as in remove: success is set before the result is returned, and a failure
            // rolls back the transaction this call opened.
            success = true;
            return result;
        } catch (Exception e) {
            logger.error("Laufzeitfehler", e);
            throw new RuntimeException(e);
        } finally {
            if (!transantionActive) {
                if (success) {
                    commit();
                } else {
                    rollback();
                }
            }
        }
    }

    /**
     * Startet eine neue Transaktion.
     */
    public void begin() {
        dao.begin();
    }

    /**
     * Führt ein Commit aus.
     */
    public void commit() {
        dao.commit();
    }

    /**
     * Prüft, ob derzeit eine aktive Transaktion vorhanden ist.
     * 
     * @return ob derzeit eine aktive Transaktion vorhanden ist.
     */
    public boolean isActive() {
        return dao.isActive();
    }

    /**
     * Führt einRollback aus.
     */
    public void rollback() {
        dao.rollback();
    }

    /**
     * Führt ein Merge über das DAO aus.
     */
    public T merge(T o) {
        // Unlike persist and remove, merge opens no transaction of its own; it runs in whatever
        // transaction the caller holds, and its exceptions are neither logged nor wrapped.
        return dao.merge(o);
    }

    @Override
    public BulkExporter getBulkExporter() {
        return dao.getBulkExporter();
    }

    @Override
    public BulkImporter getBulkImporter() {
        return dao.getBulkImporter();
    }

}
