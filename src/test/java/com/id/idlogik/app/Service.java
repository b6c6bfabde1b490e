package com.id.idlogik.app;

/**
 * Test fixture: the service interface that IDLogikServiceTestCoverageChecker looks for by name.
 * The application's services, which this tree does not hold, implement it.
 */
public interface Service {
}
