package com.id.persistence;

import java.io.Serializable;

/**
 * Interface for DAO that are using queries for hospitals too.
 */
public interface GenericHospitalDao<T extends Object, I extends Serializable> extends GenericDao<T, I> {

    /**
     * Get hospital to use hospital based queries
     * 
     * @return hospital title or null
     */
    public String getHospital();

}
