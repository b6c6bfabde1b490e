package com.id.persistence.dao;

import com.id.persistence.GenericDao;
import com.id.persistence.GenericHospitalJpaDao;
import com.id.persistence.GenericJpaDao;

import java.util.Objects;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Utility class for DAO instances
 */
public final class JpaDaoUtil {

    private static final Logger LOGGER = Logger.getLogger(JpaDaoUtil.class);

    private JpaDaoUtil() {

    }

    /**
     * Instantiates a DAO.
     *
     * @param daoClass the class of the DAO
     * @param entityManager the entity manager
     * @param daoFactory the DAO factory to be set; {@code null} if not needed
     * @param hospital the hospital ID; {@code null} if not needed
     * @return the instantiated DAO
     */
    public static GenericDao instantiateDao(
            final Class daoClass,
            final EntityManager entityManager,
            final JpaDaoFactory daoFactory,
            final String hospital) {

        // A null class fails here with NullPointerException, before the catch below can wrap it.
        Objects.requireNonNull(daoClass);

        GenericJpaDao dao;

        try {

            // Check whether DAO is hospital-dependent or not
            if (GenericHospitalJpaDao.class.isAssignableFrom(daoClass)) {
                // Hospital-dependent DAOs need a public constructor taking the hospital ID as a
                // String; a null hospital is passed through.
                dao = (GenericHospitalJpaDao) daoClass.getConstructor(
                        String.class).newInstance(hospital);
            } else {
                // Other DAOs need a public no-argument constructor.
                dao = (GenericJpaDao) daoClass.newInstance();
            }

            dao.setEntityManager(entityManager);
            dao.setDaoFactory(daoFactory);

            return dao;

        } catch (Exception e) {

            // Any reflection, cast or setter failure is logged and rethrown unchecked, with the
            // cause kept.
            LOGGER.error(String.format("Error while instantiating class '%s'.",
                    daoClass.getName()), e);

            throw new RuntimeException(
                    "Data transfer object cannot be initialized: "
                            + daoClass, e); //NOPMD
        }
    }
}
