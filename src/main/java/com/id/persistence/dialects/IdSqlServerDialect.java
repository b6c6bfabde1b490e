package com.id.persistence.dialects;

import java.sql.Types;

import org.hibernate.Hibernate;
import org.hibernate.dialect.SQLServerDialect;

public class IdSqlServerDialect extends SQLServerDialect {

    /**
     * Registered at construction, so every instance of this dialect carries these type mappings.
     */
    public IdSqlServerDialect() {

        // Map long and national character types to Hibernate text and string types
        this.registerHibernateType(Types.LONGVARCHAR, Hibernate.TEXT.getName());
        this.registerHibernateType(Types.LONGNVARCHAR, Hibernate.TEXT.getName());
        this.registerHibernateType(Types.NVARCHAR, Hibernate.STRING.getName());
    }

}
