package com.id.persistence;

import com.id.persistence.dao.MetaInfoDao;
import com.id.persistence.jpa.MetaInfo;

import java.util.Date;
import java.util.Map;

/**
 * Manages access to the meta info stored in the database that stores some important static values of the database.
 */
public class MetaInfoManager extends AbstractGenericManager<MetaInfo, String> {
    /**
     * Returns the schema version of the database. 
     * @return the schema version of the database
     */
    public int getSchemaVersion() {
        // Opens and closes a transaction only when the caller has none. A caller's transaction is
        // left open for the caller to finish.
        boolean wasActive = isActive();
        try {
            if (!wasActive) {
                begin();
            }
            return ((MetaInfoDao)getDao()).getSchemaVersion();
        } finally {
            if (!wasActive) {
                // Ends its own read-only transaction with rollback, unlike the other readers here,
                // which commit.
                rollback();
            }
        }
    }
    
    /**
     * Sets the schema version of the database.
     * @param schemaVersion the schema version to set
     */
    public void setSchemaVersion(int schemaVersion) {
        // Same ownership rule as getSchemaVersion: only a transaction begun here is committed
        // here. Inside a caller's transaction the write waits for the caller's commit.
        boolean wasActive = isActive();
        boolean succeeded = false;
        try {
            if (!wasActive) {
                begin();
            }
            ((MetaInfoDao)getDao()).setSchemaVersion(schemaVersion);
            succeeded = true;
        } finally {
            if (!wasActive) {
                // Commits only when the DAO call succeeded, otherwise rolls back.
                if (succeeded) {
                    commit();
                } else {
                    rollback();
                }
            }
        }
    }
    
    /**
     * Returns the point in time when the database has been updated successfully the last time.
     * @return the point in time when the database has been updated successfully the last time
     */
    public Date getLastUpdated() {
        // Reads here commit rather than roll back the transaction they opened.
        boolean wasActive = isActive();
        try {
            if (!wasActive) {
                begin();
            }
            return ((MetaInfoDao)getDao()).getLastUpdated();
        } finally {
            if (!wasActive) {
                commit();
            }
        }
    }
    
    /**
     * Sets the date of the last successful database update.
     * @param date the date of the last successful database update to set
     */
    public void setLastUpdated(Date date) {
        boolean wasActive = isActive();
        boolean succeeded = false;
        try {
            if (!wasActive) {
                begin();
            }
            ((MetaInfoDao)getDao()).setLastUpdated(date);
            succeeded = true;
        } finally {
            if (!wasActive) {
                if (succeeded) {
                    commit();
                } else {
                    rollback();
                }
            }
        }
    }
    
    /**
     * Returns the value of the meta info key.
     * @param key the key to get the value for
     * @return the value of the meta info key
     */
    public String getValue(String key) {
        boolean wasActive = isActive();
        try {
            if (!wasActive) {
                begin();
            }
            return ((MetaInfoDao)getDao()).getValue(key);
        } finally {
            if (!wasActive) {
                commit();
            }
        }
    }
    
    /**
     * Sets the value of the meta info key.
     * @param key the key to set the value for
     * @param value the value to set for the provided key
     */
    public void setValue(String key, String value) {
        boolean wasActive = isActive();
        boolean succeeded = false;
        try {
            if (!wasActive) {
                begin();
            }
            ((MetaInfoDao)getDao()).setValue(key, value);
            succeeded = true;
        } finally {
            if (!wasActive) {
                if (succeeded) {
                    commit();
                } else {
                    rollback();
                }
            }
        }
    }
    
    /**
     * Returns all meta infos as map.
     * @return all meta infos as map
     */
    public Map<String, String> getAllAsMap() {
        boolean wasActive = isActive();
        try {
            if (!wasActive) {
                begin();
            }
            return ((MetaInfoDao)getDao()).getAllAsMap();
        } finally {
            if (!wasActive) {
                commit();
            }
        }
    }
}
