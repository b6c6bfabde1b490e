/*
 * Exposes the metadata DAO that every DAO factory has to supply.
 */
package com.id.persistence.dao;

public interface DaoFactory {

    MetaInfoDao getMetaInfoDao();

}
