package com.id.persistence;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.spi.PersistenceUnitTransactionType;

import org.apache.log4j.Logger;
import org.hibernate.cfg.EJB3DTDEntityResolver;
import org.hibernate.ejb.packaging.JarVisitorFactory;
import org.hibernate.ejb.packaging.PersistenceMetadata;
import org.hibernate.ejb.packaging.PersistenceXmlLoader;

/**
 * Helpers around JPA entities and the entity classes of persistence units.
 * <p>
 * The entity classes of a unit are those its {@code META-INF/persistence.xml} lists, plus those
 * found in the unit's root unless the unit excludes unlisted classes. The tables of a sub-schema
 * carry its prefix, as its meta info keys do: an entity of sub-schema "core" has a table named
 * "CORE_...". Sub-schema entities lie in the unit's root and are not listed by the unit.
 * </p>
 */
public final class JPAUtils {

    private static final Logger logger = Logger.getLogger(JPAUtils.class);

    private static final String PERSISTENCE_XML = "META-INF/persistence.xml";

    private JPAUtils() {
    }

    /**
     * Without a prefix, the entity classes of the unit and of its registered sub-schemas; with a
     * prefix, the entity classes of that sub-schema. Null when no persistence.xml defines the unit.
     */
    public static List<Class<?>> getPersistentClassesForPrefix(String persistenceUnit, String prefix) {
        UnitClasses unit = findUnit(persistenceUnit);
        if (unit == null) {
            logger.error(String.format("Persistence unit '%s' is not defined in any %s.", persistenceUnit, PERSISTENCE_XML));
            return null;
        }
        Set<Class<?>> res = new LinkedHashSet<>();
        if (prefix == null || prefix.isEmpty()) {
            res.addAll(unit.classes);
            res.addAll(subSchemaClasses(unit, ManagerFactories.getSubSchemaPrefixes(persistenceUnit)));
        } else {
            res.addAll(subSchemaClasses(unit, Collections.singleton(prefix)));
        }
        return new ArrayList<>(res);
    }

    /**
     * The entity classes of the sub-schemas registered for the unit (see
     * {@link ManagerFactories#registerSubManagerFactory}), which the unit does not hold itself.
     */
    public static Collection<Class<?>> getSubSchemaPersistentClasses(String persistenceUnit) {
        UnitClasses unit = findUnit(persistenceUnit);
        if (unit == null) {
            return Collections.emptyList();
        }
        Collection<Class<?>> res = subSchemaClasses(unit, ManagerFactories.getSubSchemaPrefixes(persistenceUnit));
        res.removeAll(unit.classes);
        return res;
    }

    private static Collection<Class<?>> subSchemaClasses(UnitClasses unit, Collection<String> prefixes) {
        List<Class<?>> res = new ArrayList<>();
        if (prefixes.isEmpty()) {
            return res;
        }
        for (Class<?> c : new IdClassScanner().getClassesInJar(unit.root, Collections.singleton(Entity.class))) {
            Table table = c.getAnnotation(Table.class);
            String tableName = (table != null && !table.name().isEmpty() ? table.name() : c.getSimpleName()).toUpperCase(Locale.ROOT);
            for (String prefix : prefixes) {
                if (tableName.startsWith(prefix.toUpperCase(Locale.ROOT) + "_")) {
                    res.add(c);
                    break;
                }
            }
        }
        return res;
    }

    /**
     * The first unit of that name among the persistence.xml files on the class path.
     */
    private static UnitClasses findUnit(String persistenceUnit) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (Enumeration<URL> urls = loader.getResources(PERSISTENCE_XML); urls.hasMoreElements();) {
                URL url = urls.nextElement();
                for (PersistenceMetadata metadata : PersistenceXmlLoader.deploy(url, Collections.emptyMap(),
                        EJB3DTDEntityResolver.INSTANCE, PersistenceUnitTransactionType.RESOURCE_LOCAL)) {
                    if (persistenceUnit.equals(metadata.getName())) {
                        URL root = JarVisitorFactory.getJarURLFromURLEntry(url, "/" + PERSISTENCE_XML);
                        Set<Class<?>> classes = new LinkedHashSet<>();
                        for (String className : metadata.getClasses()) {
                            classes.add(Class.forName(className, false, loader));
                        }
                        if (!metadata.getExcludeUnlistedClasses()) {
                            classes.addAll(new IdClassScanner().getClassesInJar(root, Collections.singleton(Entity.class)));
                        }
                        return new UnitClasses(root, classes);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Cannot read the entity classes of persistence unit '%s'.", persistenceUnit), e);
        }
        return null;
    }

    public static boolean isEntity(Class<?> cls) {
        return cls != null && cls.isAnnotationPresent(Entity.class);
    }

    /**
     * The type of the field annotated with {@link Id}, searched up the class hierarchy; null when
     * there is none.
     */
    public static Class<?> getIdType(Class<?> cls) {
        Field field = getIdField(cls);
        return field != null ? field.getType() : null;
    }

    /**
     * The value of the entity's {@link Id} field.
     */
    public static Object getIdValue(Object entity) {
        Field field = getIdField(entity.getClass());
        if (field == null) {
            throw new IllegalArgumentException("No @Id field in " + entity.getClass().getName());
        }
        try {
            field.setAccessible(true);
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field getIdField(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Id.class)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The field of that name declared by the class or a superclass; null when there is none.
     */
    public static Field getField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static class UnitClasses {
        final URL root;
        final Set<Class<?>> classes;

        UnitClasses(URL root, Set<Class<?>> classes) {
            this.root = root;
            this.classes = classes;
        }
    }
}
