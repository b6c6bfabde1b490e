package com.id.persistence;

import com.id.persistence.dao.DaoFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Abstrakte Implementierung der {@link ManagerFactory}. Verfügt über eine Factory für die benötigten DAOs.
 * 
 * @param <K> Factory, mit der die notwendigen DAOs erzeugt werden können.
 */
public abstract class AbstractManagerFactory<K extends DaoFactory> implements ManagerFactory {

    /** Logger. */
    protected final static Logger logger = Logger.getLogger(AbstractManagerFactory.class);

    @Override
    public MetaInfoManager getMetaInfoManager() {
        // Each call builds a new MetaInfoManager, with a DAO taken from getDaoFactory().
        MetaInfoManager retval = new MetaInfoManager();
        retval.setDao(getDaoFactory().getMetaInfoDao());
        return retval;
    }

    /**
     * Erzeugt und liefert die Instanz der Factory für DAOs.
     * 
     * @return die Instanz der Factory.
     */
    public abstract K getDaoFactory();

    @Override
    public List<GenericManager> getAll() {
        final List<GenericManager> retval = new ArrayList<>();

        // getMethods returns all public methods, including inherited ones, in no fixed order.
        // Every one that returns a GenericManager is called with no arguments.
        for (final Method method : this.getClass().getMethods()) {
            if (method.getReturnType() != null && GenericManager.class.isAssignableFrom(method.getReturnType())) {
                try {
                    retval.add((GenericManager) method.invoke(this));
                } catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
                    // A matching method that needs parameters makes invoke throw
                    // IllegalArgumentException, which ends up here.
                    throw new RuntimeException(e);
                }
            }
        }

        return retval;
    }
}
