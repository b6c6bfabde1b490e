package com.id.persistence;

import java.io.Serializable;

/**
 * Generischer Manager basierend auf einem Hospitalkürzel.
 * 
 * @param <T>
 *            der Typ der Entities.
 * @param <ID>
 *            der Typ des PK.
 */
public class AbstractGenericHospitalManager<T, ID extends Serializable> extends
        AbstractGenericManager<T, ID> {

    /**
     * Set once in the constructor and never changed, with no setter and no null check.
     */
    private String hospital;

    /**
     * Konstruktor für einen generischen Manager.
     * 
     * @param hospital
     *            das Kürzel des Krankenhauses, für welches der Manager arbeiten soll.
     */
    public AbstractGenericHospitalManager(String hospital) {
        super();
        this.hospital = hospital;
    }

    /**
     * @return das Hospitalkürzel.
     */
    public String getHospital() {
        return hospital;
    }
}
