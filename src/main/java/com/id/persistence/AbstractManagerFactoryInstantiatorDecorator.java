package com.id.persistence;

import com.id.persistence.dao.JpaDaoFactory;
import com.id.persistence.migration.MigrationDefinitions;

import javax.persistence.EntityManager;

/**
 * Abstrakte Implementierung der {@link ManagerFactoryInstantiatorDecorator}. Verfügt über eine Instanz der von dieser
 * Klasse zu dekorierenden Instanz und ist selbst wiederum eine :{@link ManagerFactoryInstantiator}.
 * 
 */
public abstract class AbstractManagerFactoryInstantiatorDecorator implements ManagerFactoryInstantiator {

    /** Die Instanz der von dieser Klasse zu dekorierenden Instanz. */
    protected ManagerFactoryInstantiator managerFactoryInstantiator;

    /**
     * Konstruktor, der eine Instanz des zu dekorierenden Objekts erwartet.
     * 
     * @param managerFactoryInstantiator
     *            das zu dekorierende Objekt.
     */
    protected AbstractManagerFactoryInstantiatorDecorator(ManagerFactoryInstantiator managerFactoryInstantiator) {
        super();
        // There is no null check here. A null delegate fails only on the first forwarded call.
        this.managerFactoryInstantiator = managerFactoryInstantiator;
    }

    @Override
    public ManagerFactory getInstance() {
        // Every method forwards to the wrapped instantiator unchanged. Subclasses override a
        // method to change its behaviour.
        return managerFactoryInstantiator.getInstance();
    }

    @Override
    public ManagerFactory getInstance(String schema) {
        return managerFactoryInstantiator.getInstance(schema);
    }

    @Override
    public ManagerFactory getInstance(String schema, boolean local, EntityManager emf) {
        return managerFactoryInstantiator.getInstance(schema, local, emf);
    }

    @Override
    public boolean isAvailable() {
        return managerFactoryInstantiator.isAvailable();
    }

    @Override
    public boolean isSuspended() {
        return managerFactoryInstantiator.isSuspended();

    }

    @Override
    public void setSuspended(boolean suspended) {
        // The suspended flag lives in the wrapped instance, so isSuspended always returns what the
        // wrapped instance holds.
        managerFactoryInstantiator.setSuspended(suspended);

    }

    @Override
    public void dispose() {
        // Disposing this decorator disposes the wrapped instantiator.
        managerFactoryInstantiator.dispose();

    }

    @Override
    public int getSchemaVersion() {
        return managerFactoryInstantiator.getSchemaVersion();
    }

    @Override
    public JpaDaoFactory getJpaDaoFactory() {
        return managerFactoryInstantiator.getJpaDaoFactory();
    }

    @Override
    public String getPersistenceUnit() {
        return managerFactoryInstantiator.getPersistenceUnit();
    }

    @Override
    public MigrationDefinitions getMigrationDefinitions() {
        return managerFactoryInstantiator.getMigrationDefinitions();
    }
}
