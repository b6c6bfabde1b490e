package com.id.persistence;

/**
 * Something that works for one hospital.
 */
public interface Hospital {

    /**
     * @return the hospital's short name, or null for none
     */
    String getHospital();
}
