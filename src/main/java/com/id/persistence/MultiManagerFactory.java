package com.id.persistence;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A {@link ManagerFactory} that is composed of multiple decorated {@link ManagerFactory}s.
 */
public class MultiManagerFactory extends AbstractManagerFactoryDecorator {
    /**
     * Holds the caller's collection reference without copying it, so later changes the caller
     * makes to it show up in getAll, checks and unwrap.
     */
    private final Collection<ManagerFactory> subManagerFactories;
    
    /**
     * Instantiates a new ManagerFactory that is composed of multiple decorated ManagerFactories.
     * @param managerFactory the managerFactory to be decorated
     * @param subManagerFactories the sub ManagerFactories to be decorated
     */
    public MultiManagerFactory(ManagerFactory managerFactory, Collection<ManagerFactory> subManagerFactories) {
        super(managerFactory);
        
        Objects.requireNonNull(subManagerFactories);
        this.subManagerFactories = subManagerFactories;
    }
    
    @Override
    public List<GenericManager> getAll() {
        // Keeps every manager of the decorated factory. Each sub factory's MetaInfoManager, or
        // subclass of it, is dropped, so sub meta info managers never appear in the combined list.
        return Stream
        .concat(
            super.getAll().stream(),
            subManagerFactories.stream()
            .flatMap(m -> m.getAll().stream())
            .filter(m -> !MetaInfoManager.class.isAssignableFrom(m.getClass()))
        )
        .collect(Collectors.toList());
    }
    
    @Override
    public boolean checkCurrentSchemaVersion() {
        // Checks the sub factories first and stops at the first mismatch, so the decorated factory
        // is not checked then. No sub factories means only the decorated factory decides.
        return subManagerFactories.stream().allMatch(ManagerFactory::checkCurrentSchemaVersion) && super.checkCurrentSchemaVersion();
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public <K extends ManagerFactory> K unwrap(Class<K> type) {
        // Search order is the decorated factory, then sub factories in iteration order. The first
        // whose class type is assignable to wins.
        if (type.isAssignableFrom(managerFactory.getClass())) {
            return (K) managerFactory;
        }
        for (ManagerFactory subManagerFactory : subManagerFactories) {
            if (type.isAssignableFrom(subManagerFactory.getClass())) {
                return (K) subManagerFactory;
            }
        }
        return super.unwrap(type);
    }
}
