package com.id.persistence;

import java.io.Serializable;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Generic DAO supporting hospitals.
 */
public class GenericHospitalJpaDao<T extends Object, I extends Serializable> extends GenericJpaDao<T, I> implements GenericHospitalDao<T, I> {

    /**
     * Null or empty means plain named queries are used.
     */
    private String hospital;

    /**
     * Constructor with needed hospital context
     * 
     * @param hospital hospital or null
     */
    public GenericHospitalJpaDao(String hospital) {
        super();
        this.hospital = hospital;
    }

    @Override
    public String getHospital() {
        return this.hospital;
    }

    /**
     * Get Hospital named query. Will try to use "namedQueryHospital" and set parameter with hospital. If not exists will fall back to "namedQuery".
     * 
     * @param queryName original query name.
     * @return created JPA query
     */
    protected Query getNamedQuery(String queryName) {
        // For query "findAll" this tries "findAllHospital" bound to the hospital. An
        // IllegalArgumentException, from a missing query or a missing "hospital" parameter, falls
        // back to the plain query.
        Query query = null;
        if ((this.getHospital() != null) && (!this.getHospital().isEmpty())) {
            try {
                query = this.getEntityManager().createNamedQuery(queryName + "Hospital");
                query.setParameter("hospital", this.getHospital());
            } catch (IllegalArgumentException e) {
                logger.debug("Illegal argument exception", e);
                query = null;
            }
        }
        if (query == null) {
            query = this.getEntityManager().createNamedQuery(queryName);
        }
        return query;
    }

    /**
     * Get Hospital typed named query. Will try to use "namedQueryHospital" and set parameter with hospital. If not exists will fall back to "namedQuery".
     * 
     * @param queryName   original query name.
     * @param resultClass Resulting typed class.
     * @return created JPA query
     */
    protected <K> TypedQuery<K> getTypedNamedQuery(String queryName, Class<K> resultClass) {
        // Same fallback as getNamedQuery. A result type that does not match the hospital query
        // also raises IllegalArgumentException and falls back.
        TypedQuery<K> query = null;
        if ((this.getHospital() != null) && (!this.getHospital().isEmpty())) {
            try {
                query = this.getEntityManager().createNamedQuery(queryName + "Hospital", resultClass);
                query.setParameter("hospital", this.getHospital());
            } catch (IllegalArgumentException e) {
                logger.debug("Illegal argument exception", e);
                query = null;
            }
        }
        if (query == null) {
            query = this.getEntityManager().createNamedQuery(queryName, resultClass);
        }
        return query;
    }

}
