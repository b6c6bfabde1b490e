/*
 * Namespaces metadata keys under a fixed, non-null prefix by rewriting the id passed to exists and
 * get. getValue and the typed accessors inherited from MetaInfoDaoJpa therefore look up
 * prefix_key; for example, prefix APP and key SCHEMA_VERSION give APP_SCHEMA_VERSION.
 */
package com.id.persistence.dao;

import com.id.persistence.jpa.MetaInfo;

import java.util.Objects;

public class PrefixedMetaInfoDaoJpa extends MetaInfoDaoJpa {

    private final String prefix;

    public PrefixedMetaInfoDaoJpa(final String schemaVersionKeyPrefix) {

        super(MetaInfo.class);
        Objects.requireNonNull(schemaVersionKeyPrefix);

        this.prefix = schemaVersionKeyPrefix;
    }

    private String keyWithPrefix(String key) {

        return String.format("%s_%s", prefix, key);
    }

    @Override
    public boolean exists(String id) {

        return super.exists(keyWithPrefix(id));
    }

    @Override
    public MetaInfo get(String id) {

        return super.get(keyWithPrefix(id));
    }

    @Override
    public void setValue(String key, String value) {

        super.setValue(keyWithPrefix(key), value);
    }

}
