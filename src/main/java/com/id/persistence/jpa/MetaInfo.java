package com.id.persistence.jpa;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One key and value of the meta information a database holds about itself, e.g. SCHEMA_VERSION,
 * LAST_UPDATED and PERSISTENCE_UNIT.
 */
@Entity
@Table(name = "IDMETAINFO")
public class MetaInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "METAKEY", length = 255)
    private String key;

    @Column(name = "METAVALUE", length = 4000)
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
