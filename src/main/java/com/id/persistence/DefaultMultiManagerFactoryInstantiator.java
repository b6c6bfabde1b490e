/*
 * Combines one main manager factory instantiator with any number of sub instantiators keyed by
 * their sub schema prefix. Calls that take no prefix go through the base class to the decorated
 * main instantiator, while the prefix-based lookups go to the matching sub instantiator and fail
 * for unknown prefixes. Each getInstance variant asks the main instantiator for its factory,
 * builds one factory per registered sub instantiator and wraps all of them in a
 * MultiManagerFactory. A sub instantiator is therefore included only if it was registered before
 * the factory is requested.
 */
package com.id.persistence;

import com.id.persistence.dao.JpaDaoFactory;
import com.id.persistence.migration.MigrationDefinitions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

/**
 * Implementierung der {@link MultiManagerFactoryInstantiator}-Schnittstelle.
 * <p>
 * Um eine {@link ManagerFactory} zu instanziieren, wird der Aufruf an die verdeckte {@link ManagerFactoryInstantiator}
 * delegiert.
 *
 */
public class DefaultMultiManagerFactoryInstantiator extends AbstractManagerFactoryInstantiatorDecorator
        implements MultiManagerFactoryInstantiator {

    /**
     * Stringtemplate, mit dem eine Ausnahme wegen einer nicht registrierten Sub-Instantiator geworfen werden soll.
     */
    private static final String MSG_NOT_REGISTERED = "Sub schema '%s' was not registered.";
    /**
     * Stringtemplate, mit dem eine Ausnahme wegen einer bereits registrierten Sub-Instantiator geworfen werden soll.
     */
    private static final String MSG_ALREADY_REGISTERED =
            "Manager factory instantiator for sub schema '%s' was already registered.";

    /**
     * Map der Sub-Instantiatoren, je Sub-Schema-Präfix.
     */
    private final Map<String, SubManagerFactoryInstantiator> managerFactoryInstantiators = new HashMap<>();

    /**
     * Erzeugt eine neue Instanz der {@link DefaultMultiManagerFactoryInstantiator}-Klasse.
     *
     * @param managerFactoryInstantiator
     *         die {@link ManagerFactoryInstantiator} zum Instanziieren der {@link ManagerFactory}, die die einzelnen
     *         Krankenhausspezifischen {@link ManagerFactory} delegiert.
     */
    public DefaultMultiManagerFactoryInstantiator(ManagerFactoryInstantiator managerFactoryInstantiator) {
        super(managerFactoryInstantiator);
    }

    @Override
    public Collection<String> getSubSchemaPrefixes() {
        // A read-only view of the key set, so prefixes registered or removed later show up in it.
        return Collections.unmodifiableCollection(this.managerFactoryInstantiators.keySet());
    }

    @Override
    public MigrationDefinitions getMigrationDefinitions(final String subSchemaPrefix) {
        // Throws IllegalArgumentException when no sub instantiator is registered under the prefix,
        // as the other prefix-based getters do.
        return getSubManagerFactoryInstantiator(subSchemaPrefix).getMigrationDefinitions();
    }

    @Override
    public int getSchemaVersion(final String subSchemaPrefix) {
        return getSubManagerFactoryInstantiator(subSchemaPrefix).getSchemaVersion();
    }

    @Override
    public JpaDaoFactory getJpaDaoFactory(final String subSchemaPrefix) {
        return getSubManagerFactoryInstantiator(subSchemaPrefix).getJpaDaoFactory();
    }

    @Override
    public void registerSubManagerFactoryInstantiator(final SubManagerFactoryInstantiator managerFactoryInstantiator) {
        Objects.requireNonNull(managerFactoryInstantiator);
        final String subSchemaPrefix = managerFactoryInstantiator.getSubSchemaPrefix();
        // putIfAbsent keeps the first registration: a second instantiator with the same prefix is
        // rejected with IllegalArgumentException and the map stays unchanged.
        if (this.managerFactoryInstantiators.putIfAbsent(subSchemaPrefix, managerFactoryInstantiator) != null) {
            throw new IllegalArgumentException(String.format(MSG_ALREADY_REGISTERED, subSchemaPrefix));
        }
    }

    @Override
    public void unregisterSubManagerFactoryInstantiator(final SubManagerFactoryInstantiator managerFactoryInstantiator) {
        Objects.requireNonNull(managerFactoryInstantiator);
        final String subSchemaPrefix = managerFactoryInstantiator.getSubSchemaPrefix();
        // Removal goes by prefix only, so whatever instantiator is registered under that prefix is
        // dropped, even a different instance; an unknown prefix is ignored.
        this.managerFactoryInstantiators.remove(subSchemaPrefix);
    }

    @Override
    public SubManagerFactoryInstantiator getSubManagerFactoryInstantiator(final String subSchemaPrefix) {
        Objects.requireNonNull(subSchemaPrefix);

        // A null prefix fails at once with NullPointerException; an unregistered one yields
        // IllegalArgumentException carrying the prefix in its message.
        return Optional.ofNullable(this.managerFactoryInstantiators.get(subSchemaPrefix))
                .orElseThrow(() -> new IllegalArgumentException(String.format(MSG_NOT_REGISTERED, subSchemaPrefix)));
    }

    private Collection<ManagerFactory> getSubManagerFactories(final String excludePatientEntiyGroupSchemaPrefix) {
        // Calls the no-argument getInstance of each sub instantiator; the order of the result
        // follows HashMap iteration and is not defined.
        Collection<ManagerFactory> retval = managerFactoryInstantiators.values().stream()
                .map(SubManagerFactoryInstantiator::getInstance)
                .collect(Collectors.toList());

        return retval;
    }

    @Override
    public ManagerFactory getInstance() {
        // Passes null as the schema, so the decorated instantiator's one-argument getInstance is
        // used rather than its no-argument one.
        return getInstance(null);
    }

    @Override
    public ManagerFactory getInstance(String entityGroupSchema) {
        return new MultiManagerFactory(super.getInstance(entityGroupSchema), getSubManagerFactories(entityGroupSchema));
    }

    @Override
    public ManagerFactory getInstance(String entityGroupSchema, boolean local, EntityManager emf) {
        // Same composition as above; the local flag and entity manager reach only the main
        // instantiator, and the sub factories are still created through their no-argument
        // getInstance.
        return new MultiManagerFactory(super.getInstance(entityGroupSchema, local, emf), getSubManagerFactories(entityGroupSchema));
    }
}
