/*
 * Keeps metadata as MetaInfo rows keyed by String through the generic JPA DAO. Each typed accessor
 * converts its value to or from text and delegates to getValue or setValue under a fixed key.
 * getValue reads through exists and get, and setValue writes through merge. getAllAsMap copies
 * every row from getAll into a map.
 */
package com.id.persistence.dao;

import com.id.persistence.GenericJpaDao;
import com.id.persistence.jpa.MetaInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MetaInfoDaoJpa extends GenericJpaDao<MetaInfo, String> implements MetaInfoDao {

    /**
     * Minute precision, so seconds and milliseconds are lost when a date is stored and read back.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");

    private static final Logger logger = Logger.getLogger(MetaInfoDaoJpa.class);

    public MetaInfoDaoJpa() {

        super();
    }

    public MetaInfoDaoJpa(Class<MetaInfo> clazz) {
        
        super(clazz);
    }

    @Override
    public int getSchemaVersion() {

        // A missing key yields null, and parseInt then throws NumberFormatException, as it does
        // for non-numeric text.
        return Integer.parseInt(getValue("SCHEMA_VERSION"));
    }

    @Override
    public void setSchemaVersion(int schemaVersion) {

        setValue("SCHEMA_VERSION", Integer.toString(schemaVersion));
    }

    @Override
    public Date getLastUpdated() {

        String value = getValue("LAST_UPDATED");

        try {

            // A missing key or text not in the yyyyMMddHHmm pattern lands in the catch and yields
            // null instead of an exception.
            return dateFormat.parse(value);

        } catch (Exception e) {

            return null;
        }
    }

    @Override
    public void setLastUpdated(Date date) {

        setValue("LAST_UPDATED", dateFormat.format(date));
    }

    @Override
    public String getPersistenceUnit() {

        return getValue("PERSISTENCE_UNIT");
    }

    @Override
    public void setPersistenceUnit(String persistenceUnit) {

        setValue("PERSISTENCE_UNIT", persistenceUnit);
    }

    @Override
    public Map<String, String> getAllAsMap() {

        Map<String, String> res = new LinkedHashMap<>();
        for (MetaInfo metaInfo : getAll()) {
            res.put(metaInfo.getKey(), metaInfo.getValue());
        }
        return res;
    }

    @Override
    public String getValue(String key) {

        // An absent key returns null rather than failing in get.
        return exists(key) ? get(key).getValue() : null;
    }

    @Override
    public void setValue(String key, String value) {

        MetaInfo metaInfo;

        if (exists(key)) {
            metaInfo = get(key);
        } else {
            metaInfo = new MetaInfo();
            metaInfo.setKey(key);
        }

        metaInfo.setValue(value);

        // merge inserts the new MetaInfo or updates the existing row, so one call covers both
        // cases.
        merge(metaInfo);
    }

}
