package com.id.idlogik.validation;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Util class for checking test coverage of IDLogik services.
 *
 * Uses a class graph to determine all services.
 */
public class IDLogikServiceTestCoverageChecker {

    private static final Logger LOGGER = Logger.getLogger(IDLogikServiceTestCoverageChecker.class);

    /**
     * Gets a new "default blacklist" (including core services).
     *
     * @return A new "default blacklist" (includes core services).
     */
    public static Set<String> getDefaultBlacklist() {
        // A TreeSet keeps the names sorted. Each call returns a new set, so a caller that adds
        // entries does not change what other callers get.
        final Set<String> blacklist = new TreeSet<>();
        // Find list services
        blacklist.add("com.id.idlogik.app.modules.List");
        return blacklist;
    }

    /**
     * Is the specified class info a test class?
     *
     * @param classInfo A class info.
     * @return If the specified class info is a test class.
     */
    private boolean isTestClass(final ClassInfo classInfo) {
        if (classInfo == null) {
            return false;
        }

        // JUnit 5 annotations are checked first, then JUnit 4. Only methods declared on the class
        // itself are searched for these annotations.
        boolean isTest = classInfo.getDeclaredMethodInfo().filter(mi -> mi.hasAnnotation("org.junit.jupiter.api.Test")).size() > 0;
        if (!isTest) {
            isTest = classInfo.getDeclaredMethodInfo().filter(mi -> mi.hasAnnotation("org.junit.Test")).size() > 0;
            if (!isTest) {
                // Check for JUnit 3
                if (classInfo.extendsSuperclass("junit.framework.TestCase")) {
                    // A JUnit 3 class needs no annotation. It must extend TestCase and have at
                    // least one method whose name starts with "test".
                    isTest = classInfo.getMethodInfo().filter(mi -> mi.getName().startsWith("test")).size() > 0;
                }
            }
        }

        return isTest;
    }

    /**
     * Is the specified class info an IDLogik service? Must be a non-abstract class which extends the default service
     * implementations or implents the service interface directly; and must not be inside a test class.
     *
     * @param classInfo A class info.
     * @return If the specified class in an IDLogik service.
     */
    private boolean isIDLogikService(final ClassInfo classInfo) {
        if (classInfo == null) {
            return false;
        }

        if (classInfo.isAbstract()) {
            // Must not be abstract
            return false;
        }

        boolean isService = false;

        // A class with a superclass counts as a service only through one of the two base classes.
        // Implementing the interface while extending another class is not recognised.
        if (classInfo.getSuperclass() == null) {
            // No superclass => check for the service interface
            isService = classInfo.implementsInterface("com.id.idlogik.app.Service");
        } else {
            isService = classInfo.extendsSuperclass("com.id.idlogik.app.AbstractService")
                        || classInfo.extendsSuperclass("com.id.idlogik.app.AbstractServiceWithJpaAndErrorHandling");
        }

        // Only services nested in a test class are dropped. getOuterClasses covers every enclosing
        // level, so one test class anywhere in the chain is enough.
        if (isService && classInfo.isInnerClass()) {
            // Services can sometimes be implemented as inner classes inside test classes
            // In this case it's not a "real" service and is not required to be tested
            if (classInfo.getOuterClasses().stream().anyMatch(this::isTestClass)) {
                LOGGER.info(String.format("Ignore %s (service implemented as inner class inside a test class)", classInfo.getName()));
                isService = false;
            }
        }

        return isService;
    }

    /**
     * Deletes the blacklist file in "coverage-blacklist.txt" (working directory).
     */
    public void deleteBlacklistFile() {
        final Path filePath = Paths.get("coverage-blacklist.txt");
        // A missing file is not an error. A failed delete is only logged, and the method returns
        // normally.
        if (Files.exists(filePath)) {
            try {
                Files.delete(filePath);
            } catch (IOException ex) {
                LOGGER.error("Could not delete old blacklist file " + filePath.toAbsolutePath().toString());
            }
        }
    }

    /**
     * Writes a new blacklist file "coverage-blacklist.txt" in the working directory.
     *
     * @param serviceClasses A set of service classes not having tests.
     */
    public void writeBlacklistFile(final Set<String> serviceClasses) {
        writeBlacklistFile(serviceClasses, "coverage-blacklist.txt");
    }

    /**
     * Writes a new blacklist file.
     *
     * @param serviceClasses A set of service classes not having tests.
     * @param filename The name of the file to write.
     */
    public void writeBlacklistFile(final Set<String> serviceClasses, final String filename) {
        // The blank-name check comes before the empty check, so a blank name throws even when
        // there is nothing to write.
        if (StringUtils.isBlank(filename)) {
            throw new IllegalArgumentException("The filename may not be blank");
        }

        // With nothing to write, no file is created and an existing file keeps its old content.
        if (serviceClasses == null || serviceClasses.isEmpty()) {
            return;
        }

        // Overwrite the destination file
        try (final PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(filename)))) {
            for (final String serviceClassName : serviceClasses) {
                // Each line is a Java statement ending in CRLF on every platform. For example,
                // a.b.FooService is written as BLACKLIST.add("a.b.FooService");
                writer.printf("BLACKLIST.add(\"%s\");\r\n", serviceClassName);
            }

            writer.flush();
        } catch (IOException ex) {
            // IO errors are logged, not thrown, so the caller cannot tell whether the file was
            // written.
            LOGGER.error("Could not write blacklist");
            return;
        }
    }

    /**
     * Checks the test coverage on all service implementation classes.
     *
     * @param blacklist A custom blacklist.
     * @return The names of the services without test.
     */
    public Set<String> check(final Set<String> blacklist) {
        // acceptPackages also takes in subpackages, so every package under this root is scanned.
        return check("com.id.idlogik.app", blacklist);
    }

    /**
     * Checks the test coverage on all service implementation classes.
     *
     * @param packageName The start package name.
     * @param blacklist A custom blacklist.
     * @return The names of the services without test.
     */
    public Set<String> check(final String packageName, final Set<String> blacklist) {
        // Tree set for natural order
        final Set<String> servicesWithoutTest = new TreeSet<>();
        // Collect stats
        long stats = 0;

        // enableAllInfo is needed for method annotations and for superclass and interface data.
        // The ScanResult is closed on exit, and only plain class names leave this block.
        try (ScanResult result = new ClassGraph()
                .enableAllInfo()
                .acceptPackages(packageName)
                .scan()) {
            // getAllStandardClasses leaves out interfaces and annotations.
            for (final ClassInfo service : result.getAllStandardClasses().filter(this::isIDLogikService)) {
                // The blacklist must not be null. It is read for each service and again in the
                // final log line.
                if (blacklist.contains(service.getName())) {
                    // Member of blacklist => ignore
                    LOGGER.warn(String.format("%s is blacklisted - check skipped", service.getName()));
                    continue;
                }

                final String simpleName = service.getSimpleName();
                final String packageName2 = service.getPackageName();
                // For service p.FooService, the names looked for are p.FooServiceTest or
                // p.FooServiceUT.
                final String expectedTestName = simpleName.concat("Test");
                final String expectedNtegrationTestName = simpleName.concat("UT");

                // Find the test class in the same package
                final ClassInfoList matches = result.getAllClasses().filter(classInfo -> (classInfo.getSimpleName().equals(expectedTestName)
                        || classInfo.getSimpleName().equals(expectedNtegrationTestName)) && classInfo.getPackageName().equals(packageName2));
                if (matches.size() == 0 || matches.stream().allMatch(Objects::isNull)) {
                    // Could not find any match => report complete absence
                    LOGGER.error(String.format("No test class found for %s (inner class: %s)", service.getName(), service.isInnerClass()));
                    servicesWithoutTest.add(service.getName());
                } else {
                    // Compile stats (must be at least one test class and if, it must match the expected test)
                    final ClassInfo maybeTestClass = matches.stream().filter(Objects::nonNull).findFirst().orElse(null);
                    if (maybeTestClass != null) {
                        if (isTestClass(maybeTestClass)) {
                            // Is probably the real test
                            stats++;
                        } else {
                            // Matches name, but it's not a test. Probably false positive => report
                            LOGGER.error(String.format("%s seems to be a JUnit test class but has no test methods", maybeTestClass.getName()));
                            servicesWithoutTest.add(service.getName());
                        }
                    }
                }
            }
        }

        // "blacklisted" is the size of the blacklist, not the number of services skipped. It also
        // counts entries that match no scanned class.
        LOGGER.info(String.format("Services with test: %d, without test: %d, blacklisted: %d",
                stats,
                servicesWithoutTest.size(),
                blacklist.size()));
        return servicesWithoutTest;
    }
}
