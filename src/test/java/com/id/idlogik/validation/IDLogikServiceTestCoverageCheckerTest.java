/*
 * Runs the coverage checker over the fixture package com.id.idlogik.validation.services, using the
 * default blacklist plus one fixture service. It then writes the result to a blacklist file in the
 * working directory and deletes that file again.
 */
package com.id.idlogik.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The coverage check over the fixture services, and the blacklist file it writes and deletes in
 * the working directory.
 */
class IDLogikServiceTestCoverageCheckerTest {

    /**
     * Nested classes have binary names with '$', and the checker reports them in that form, for
     * example Services$UncoveredService.
     */
    private static final String SERVICES = "com.id.idlogik.validation.services.Services$";

    @Test
    void reportsServicesWithoutTestAndKeepsTheBlacklistFile() throws IOException {
        IDLogikServiceTestCoverageChecker checker = new IDLogikServiceTestCoverageChecker();
        Set<String> blacklist = IDLogikServiceTestCoverageChecker.getDefaultBlacklist();
        blacklist.add(SERVICES + "BlacklistedService");

        Set<String> withoutTest = checker.check("com.id.idlogik.validation.services", blacklist);
        // NamedOnlyService counts as untested even though NamedOnlyServiceUT exists, because that
        // class has no test method; BlacklistedService, the abstract base and the service nested
        // in HelperUT are not in the result.
        assertEquals(new TreeSet<>(Arrays.asList(SERVICES + "NamedOnlyService", SERVICES + "UncoveredService")), withoutTest);

        Path file = Paths.get("coverage-blacklist.txt");
        try {
            checker.writeBlacklistFile(withoutTest);
            // The file has one BLACKLIST.add statement per service, in sorted order, each ending
            // in CRLF.
            assertEquals("BLACKLIST.add(\"" + SERVICES + "NamedOnlyService\");\r\n"
                    + "BLACKLIST.add(\"" + SERVICES + "UncoveredService\");\r\n", Files.readString(file));
            checker.deleteBlacklistFile();
            assertFalse(Files.exists(file));
        } finally {
            // Removes the file even when an assertion fails before deleteBlacklistFile runs, so
            // that no file is left in the working directory.
            Files.deleteIfExists(file);
        }
    }
}
