/*
 * Test implementation of what an application hands to the persistence layer. On each getInstance
 * call, Instantiator builds a new DaoFactory bound to an entity manager and wraps it in an
 * anonymous AbstractManagerFactory, whose schema check compares the stored version with the
 * instantiator's. Instantiator also supplies migration definitions that read their DDL through
 * scripts(). DaoFactory returns a plain meta info DAO, or a PrefixedMetaInfoDaoJpa when a prefix
 * is set.
 */
package com.id.persistence;

import com.id.persistence.dao.JpaDaoFactory;
import com.id.persistence.dao.JpaDaoUtil;
import com.id.persistence.dao.MetaInfoDao;
import com.id.persistence.dao.MetaInfoDaoJpa;
import com.id.persistence.dao.PrefixedMetaInfoDaoJpa;
import com.id.persistence.migration.AbstractDdlScriptProvider;
import com.id.persistence.migration.AbstractMigrationDefinitions;
import com.id.persistence.migration.MigrationDefinitions;
import com.id.persistence.migration.tasks.IndexMaintenance;
import com.id.persistence.migration.tasks.MigrationTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * What an application hands in to the persistence layer: the instantiator of its manager factory
 * (or of a sub-schema's, with a prefix), its DAO factory and its migration definitions with DDL
 * scripts from the class path folder /ddl/.
 */
public final class TestApplication {

    /** The DDL scripts of the class path folder /ddl/. */
    public static AbstractDdlScriptProvider scripts() {
        // Each call creates a new provider; getMigrationDefinitions shares one provider between
        // the definitions and the maintenance task.
        return new AbstractDdlScriptProvider() {
            @Override
            protected String getDdlPath() {
                return "/ddl/";
            }
        };
    }

    private TestApplication() {
    }

    public static class Instantiator implements SubManagerFactoryInstantiator {
        private final String persistenceUnit;
        private final String prefix;
        /**
         * Public and mutable; the schema check and the migration definitions read the field on
         * every call, so changing it also affects factories and definitions that already exist.
         */
        public int schemaVersion;
        private boolean suspended;

        public Instantiator(String persistenceUnit, String prefix, int schemaVersion) {
            this.persistenceUnit = persistenceUnit;
            this.prefix = prefix;
            this.schemaVersion = schemaVersion;
        }

        @Override
        public ManagerFactory getInstance() {
            // The shorter overloads lead here with no sub-schema, write access and no entity
            // manager of the caller's own.
            return getInstance(null);
        }

        @Override
        public ManagerFactory getInstance(String subSchemaName) {
            return getInstance(subSchemaName, false, null);
        }

        @Override
        public ManagerFactory getInstance(String subSchemaName, boolean readOnly, EntityManager entityManager) {
            JpaDaoFactory daoFactory = getJpaDaoFactory();
            // An entity manager passed in is used first; otherwise one is taken from the holder by
            // unit name, with "_readonly" added for read-only access, for example "test" becomes
            // "test_readonly".
            daoFactory.setEntityManager(entityManager != null ? entityManager
                    : EntityManagerHolder.getInstance().getEntityManager(persistenceUnit + (readOnly ? "_readonly" : "")));
            return new AbstractManagerFactory<JpaDaoFactory>() {
                @Override
                public JpaDaoFactory getDaoFactory() {
                    return daoFactory;
                }

                @Override
                public boolean checkCurrentSchemaVersion() {
                    // Passes only when the version stored in meta info equals the instantiator's
                    // current schemaVersion.
                    return getMetaInfoManager().getSchemaVersion() == schemaVersion;
                }
            };
        }

        @Override
        public String getPersistenceUnit() {
            return persistenceUnit;
        }

        @Override
        public String getSubSchemaPrefix() {
            return prefix;
        }

        @Override
        public MigrationDefinitions getMigrationDefinitions() {
            AbstractDdlScriptProvider scripts = scripts();
            return new AbstractMigrationDefinitions(scripts, new HashMap<>(), new HashMap<>()) {
                @Override
                public String getPersistenceUnit() {
                    return persistenceUnit;
                }

                @Override
                public int getSchemaVersion() {
                    return schemaVersion;
                }

                @Override
                public List<? extends MigrationTask> getMigrationsTasksForMaintenance() {
                    // A single maintenance task, index maintenance, which uses the same DDL script
                    // provider as the definitions.
                    return Collections.singletonList(new IndexMaintenance(persistenceUnit, scripts));
                }
            };
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public boolean isSuspended() {
            return suspended;
        }

        @Override
        public void setSuspended(boolean suspended) {
            this.suspended = suspended;
        }

        @Override
        public void dispose() {
        }

        @Override
        public int getSchemaVersion() {
            return schemaVersion;
        }

        @Override
        public JpaDaoFactory getJpaDaoFactory() {
            // A new DaoFactory on each call, so the entity manager set on one factory does not
            // reach another.
            return new DaoFactory(prefix);
        }
    }

    /** Meta info DAOs on the entity manager set last; with a prefix they read prefixed keys. */
    public static class DaoFactory implements JpaDaoFactory {
        private final String prefix;
        private EntityManager entityManager;

        public DaoFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public MetaInfoDao getMetaInfoDao() {
            // Without a prefix, a MetaInfoDaoJpa is built through JpaDaoUtil with the entity
            // manager the factory holds at that moment.
            if (prefix == null) {
                return (MetaInfoDao) JpaDaoUtil.instantiateDao(MetaInfoDaoJpa.class, entityManager, this, null);
            }
            PrefixedMetaInfoDaoJpa dao = new PrefixedMetaInfoDaoJpa(prefix);
            // The prefixed DAO is given the same entity manager and this factory, so it reads and
            // writes prefixed keys through the same connection.
            dao.setEntityManager(entityManager);
            dao.setDaoFactory(this);
            return dao;
        }

        @Override
        public void setEntityManager(EntityManager em) {
            // getMetaInfoDao reads this field when it builds a DAO, so the entity manager must be
            // set before the first DAO is requested.
            this.entityManager = em;
        }

        @Override
        public EntityManager getEntityManager() {
            return entityManager;
        }
    }
}
