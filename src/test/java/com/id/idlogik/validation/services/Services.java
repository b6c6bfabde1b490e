/*
 * Fixture classes, all nested in Services, for the coverage checker: a covered service and its
 * test, an uncovered service, a service whose ...UT class has no test method, a service to
 * blacklist, an abstract base, and a service nested inside a test class. The checker test asserts
 * which of these are reported.
 */
package com.id.idlogik.validation.services;

import com.id.idlogik.app.Service;

import org.junit.jupiter.api.Test;

/**
 * Test fixture: services for IDLogikServiceTestCoverageChecker, and their tests (named ...UT, so
 * that Surefire does not run them).
 */
public class Services {

    public static class CoveredService implements Service {
    }

    public static class CoveredServiceUT {
        @Test
        void works() {
        }
    }

    public static class UncoveredService implements Service {
    }

    public static class NamedOnlyService implements Service {
    }

    public static class NamedOnlyServiceUT {
    }

    public static class BlacklistedService implements Service {
    }

    public abstract static class AbstractBaseService implements Service {
    }

    public static class HelperUT {
        @Test
        void works() {
        }

        public static class ServiceInsideATest implements Service {
        }
    }
}
