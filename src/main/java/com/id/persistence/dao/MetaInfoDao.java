/*
 * Declares a key/value metadata store over MetaInfo entities with String ids, with typed accessors
 * for schema version, last-update date and persistence unit, plus raw and whole-table access.
 */
package com.id.persistence.dao;

import com.id.persistence.GenericDao;
import com.id.persistence.jpa.MetaInfo;

import java.util.Date;
import java.util.Map;

public interface MetaInfoDao extends GenericDao<MetaInfo, String> {

    int getSchemaVersion();

    void setSchemaVersion(int currentSchemaVersion);

    Date getLastUpdated();

    void setLastUpdated(Date lastUpdated);

    String getPersistenceUnit();

    void setPersistenceUnit(String persistenceUnit);

    String getValue(String key);

    void setValue(String key, String value);

    Map<String, String> getAllAsMap();

}
