package com.id.persistence;

import java.util.List;
import java.util.Objects;

/**
 * Abstrakte Implementierung der {@link ManagerFactoryDecorator}. Verfügt über eine Instanz der von dieser Klasse zu
 * dekorierenden Instanz und ist selbst wiederum eine :{@link ManagerFactory}.
 * 
 */
public abstract class AbstractManagerFactoryDecorator implements ManagerFactory {

    /** Die Instanz der von dieser Klasse zu dekorierenden Instanz. */
    protected ManagerFactory managerFactory;

    /**
     * Konstruktor, der eine Instanz des zu dekorierenden Objekts erwartet.
     * 
     * @param managerFactory
     *            das zu dekorierende Objekt.
     */
    protected AbstractManagerFactoryDecorator(ManagerFactory managerFactory) {
        super();
        // A null delegate is rejected at construction, so the forwarding methods never meet a null
        // target.
        Objects.requireNonNull(managerFactory);
        this.managerFactory = managerFactory;
    }

    @Override
    public MetaInfoManager getMetaInfoManager() {
        // All three methods forward unchanged. Subclasses override a method to change its
        // behaviour.
        return managerFactory.getMetaInfoManager();
    }

    @Override
    public List<GenericManager> getAll() {
        return managerFactory.getAll();
    }

    @Override
    public boolean checkCurrentSchemaVersion() {
        return managerFactory.checkCurrentSchemaVersion();
    }
}
