package com.id.persistence;

import com.id.persistence.bulk.BulkExporter;
import com.id.persistence.bulk.BulkImporter;
import com.id.persistence.dao.DaoFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Generische Schnittstelle für Daos. Diese stellt im JPA-Fall den gleichen Funktionsumfang wie <link>GenericJpaDao</link> bereit.
 * 
 * @param <T>
 *        Class defining the basic type of the DAO
 * @param <ID>
 *        The id type of the entity
 */
public interface GenericDao<T extends Object, ID extends Serializable> {

    /**
     * Gibt das Entity der Klasse mit gegebener ID zurück;
     * 
     * @param id
     *        the primary id
     * @return the entity with the given {@code id} of the specified class (given in the class constructor)
     */
    T get(final ID id);

	/**
	 * Erzeugt eine Liste von T Objekten mit den gegebenen IDs.
	 * 
	 * @param ids
	 *        die IDs der gesuchten Entitäten
	 * @return die Liste der gefundenen Entitäten
	 */
	List<T> get(final Collection<ID> ids);

    /**
     * Gibt eine Liste aller Entities der Klasse (gegeben im Constructor) zurück
     * 
     * @return all entities of the specified class (given in the class constructor)
     */
    List<T> getAll();

    /**
     * Persistiere eine Entität
     * 
     * @param entity
     *        Die Entität, die persistiert werden soll.
     * @return die gegebene Entität, verändert wenn z.B. generierte IDs ergänzt wurden.
     */
    T persist(final T entity);

    /**
     * Lösche eine Entität
     * 
     * @param entity
     *        Entity to remove
     */
	void remove(final T entity);

    /**
     * Überprüft ob ein Objekt mit gegebener ID existiert
     * 
     * @param id
     *        The primary key of the object to check
     * @return true if the object exists
     */
    boolean exists(final ID id);
    
    /**
     * Kopiert alle Änderungen im Persistenzkontext in die Datenbank.
     */
    void flush();

    /**
     * Implementations may leave this empty, as GenericJdoDao does.
     */
    void clear();

	/**
	 * Öffnet eine Transaktion.
	 */
	void begin();

    void commit();

	/**
	 * Reports whether a transaction opened by begin is still running.
	 */
	boolean isActive();

	void rollback();
    
	/**
	 * Stellt sicher, dass die übergebene Entität verwaltet wird und Änderungen an der Entität durch Commit in die Datenbank kopiert werden. Das übergebene Entity kann jedoch von der
	 * zurückgegebenen Entität unterschieden sein.
	 * 
	 * @param entity
	 *        das Entity das verwaltet werden soll
	 * @return die verwaltete Entität
	 */
	public T merge(final T entity);
	
	/**
	 * Implementations may throw UnsupportedOperationException instead, as GenericJdoDao does.
	 */
	public BulkImporter getBulkImporter();
	
	/**
	 * Implementations may throw UnsupportedOperationException instead, as GenericJdoDao does.
	 */
	public BulkExporter getBulkExporter();
	
	/**
	 * Returns null until a factory has been set.
	 */
	public DaoFactory getDaoFactory();

}
