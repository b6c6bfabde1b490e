/*
 * Abstract DAO factory base that holds a hospital identifier and reports it through Hospital; only
 * subclasses or same-package code can set it.
 */
package com.id.persistence.dao;

import com.id.persistence.Hospital;

public abstract class HospitalDaoFactory implements DaoFactory, Hospital {

    protected String hospital;

    @Override
    public String getHospital() {
        return hospital;
    }

    protected void setHospital(String hospital) {

        this.hospital = hospital;
    }

}
