package com.id.persistence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.hibernate.ejb.packaging.NamedInputStream;
import org.hibernate.ejb.packaging.NativeScanner;

/**
 * Resource scanner that Hibernate uses for the root of a persistence unit (set by
 * EntityManagerHolder as "hibernate.ejb.resource_scanner"). It finds annotated classes, packages
 * and mapping files without Hibernate's javassist-based class file reader: a class file is a
 * candidate when its bytes name one of the annotations, and a candidate is kept when its loaded
 * (not initialized) class carries one.
 */
public class IdClassScanner extends NativeScanner {

    private static final Logger logger = Logger.getLogger(IdClassScanner.class);

    private static final String PACKAGE_INFO = "package-info";

    @Override
    public Set<Class<?>> getClassesInJar(URL jarToScan, Set<Class<? extends Annotation>> annotationsToLookFor) {
        Set<Class<?>> res = new HashSet<>();
        for (Class<?> c : findAnnotated(jarToScan, annotationsToLookFor)) {
            if (!c.getName().endsWith(PACKAGE_INFO)) {
                res.add(c);
            }
        }
        return res;
    }

    @Override
    public Set<Package> getPackagesInJar(URL jarToScan, Set<Class<? extends Annotation>> annotationsToLookFor) {
        Set<Package> res = new HashSet<>();
        for (Class<?> c : findAnnotated(jarToScan, annotationsToLookFor)) {
            if (c.getName().endsWith(PACKAGE_INFO)) {
                res.add(c.getPackage());
            }
        }
        return res;
    }

    /**
     * The classes of a directory or jar root that carry one of the annotations; an empty set of
     * annotations finds none.
     */
    private static List<Class<?>> findAnnotated(URL root, Set<Class<? extends Annotation>> annotations) {
        List<Class<?>> res = new ArrayList<>();
        if (annotations.isEmpty()) {
            return res;
        }
        List<String> descriptors = annotations.stream()
                .map(a -> "L" + a.getName().replace('.', '/') + ";")
                .collect(Collectors.toList());
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String name : classFilesContaining(root, descriptors)) {
            String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
            try {
                Class<?> c = Class.forName(className, false, loader);
                for (Class<? extends Annotation> annotation : annotations) {
                    if (c.isAnnotationPresent(annotation)) {
                        res.add(c);
                        break;
                    }
                }
            } catch (ClassNotFoundException | LinkageError e) {
                logger.debug(String.format("Skipping class '%s'", className), e);
            }
        }
        return res;
    }

    // Files of the root matching a pattern: one like "**/*.hbm.xml" matches every name with the
    // ending after its last star, any other pattern one path such as "META-INF/orm.xml".
    @Override
    public Set<NamedInputStream> getFilesInJar(URL jarToScan, Set<String> filePatterns) {
        Set<NamedInputStream> res = new HashSet<>();
        Predicate<String> wanted = name -> filePatterns.stream().anyMatch(pattern -> pattern.startsWith("**/*")
                ? name.endsWith(pattern.substring("**/*".length())) : name.equals(pattern));
        visit(jarToScan, wanted, (name, bytes) -> res.add(new NamedInputStream(name, new ByteArrayInputStream(bytes))));
        return res;
    }

    /**
     * Names ("a/b/C.class") of the class files under root whose bytes contain one of the strings.
     */
    private static List<String> classFilesContaining(URL root, List<String> strings) {
        List<String> res = new ArrayList<>();
        visit(root, name -> name.endsWith(".class"), (name, bytes) -> {
            if (containsAny(bytes, strings)) {
                res.add(name);
            }
        });
        return res;
    }

    /**
     * Hands each wanted file of a directory or jar root to the visitor with its name relative to
     * the root and its content.
     */
    private static void visit(URL root, Predicate<String> wanted, BiConsumer<String, byte[]> visitor) {
        try {
            if ("file".equals(root.getProtocol()) && new File(root.toURI()).isDirectory()) {
                Path dir = new File(root.toURI()).toPath();
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String name = dir.relativize(file).toString().replace(File.separatorChar, '/');
                        if (Files.isRegularFile(file) && wanted.test(name)) {
                            visitor.accept(name, Files.readAllBytes(file));
                        }
                    }
                }
            } else {
                String path = "jar".equals(root.getProtocol()) ? new File(new URI(root.getPath().replaceAll("!/.*$", ""))).getPath() : new File(root.toURI()).getPath();
                try (JarFile jar = new JarFile(path)) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                        JarEntry entry = entries.nextElement();
                        if (!entry.isDirectory() && wanted.test(entry.getName())) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                visitor.accept(entry.getName(), in.readAllBytes());
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            logger.warn(String.format("Cannot scan '%s'", root), e);
        }
    }

    private static boolean containsAny(byte[] classFile, List<String> strings) {
        // Class files keep names in modified UTF-8, which is plain ASCII for these names.
        String text = new String(classFile, StandardCharsets.ISO_8859_1);
        return strings.stream().anyMatch(text::contains);
    }
}
