/*
 * Runs CreateDDL.main with different options against an off-mode configuration written to a
 * temporary directory, and checks the printed DDL, the DDL written to a file and the usage text.
 * run captures System.out only while main runs, restores it in a finally block, and turns CRLF
 * into LF so the assertions hold on any platform. A second test checks which entities are picked
 * by sub-schema prefix.
 */
package com.id.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program that prints the DDL of a unit's entities.
 */
class CreateDDLTest {

    @TempDir
    Path dir;

    @Test
    void printsDdl() throws Exception {
        TestConfig.writeOffMode(dir, "scorer");
        assertTrue(run("-u", "scorer", "--create").contains(
                "create table IDMETAINFO (METAKEY varchar(255) not null, METAVALUE varchar(4000), primary key (METAKEY))"));
        // -f formats the output: each column goes on its own indented line below the create table
        // line.
        assertTrue(run("-u", "scorer", "--create", "-f").contains("    create table IDMETAINFO (\n        METAKEY varchar(255) not null,"));
        // --update compares with the (empty) database.
        assertTrue(run("--unit=scorer", "--update").contains("create table IDMETAINFO"));
        Path file = dir.resolve("drop.sql");
        // --file= sends the drop statements to the given path, which is then read back.
        run("-u", "scorer", "--drop", "--file=" + file);
        assertTrue(new String(Files.readAllBytes(file)).contains("drop table IDMETAINFO"));

        // Without --unit, main prints a missing-parameter message and the option list instead of
        // DDL.
        String usage = run("--create");
        assertTrue(usage.contains("Fehlender Parameter --unit="));
        assertTrue(usage.contains("-u, --unit=<value>"));
    }

    /** An entity of the sub-schema SUB in the test unit "bulk". */
    @Entity
    @Table(name = "SUB_PART")
    public static class SubPart {
        @Id
        @Column(name = "ID")
        private String id;
    }

    @Test
    void aPrefixTakesTheEntitiesOfItsSubSchema() {
        // For unit "bulk" and prefix "SUB", the result is exactly one entity, SubPart.
        assertEquals(List.of(SubPart.class), JPAUtils.getPersistentClassesForPrefix("bulk", "SUB"));
    }

    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            CreateDDL.main(args);
        } finally {
            System.setOut(out);
        }
        // Line endings are made the same so the multi-line expectation above matches on every
        // platform.
        return buffer.toString().replace("\r\n", "\n");
    }
}
