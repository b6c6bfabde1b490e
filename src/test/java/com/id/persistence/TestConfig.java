package com.id.persistence;

import com.id.shared.FileProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a diacos.properties for embedded Derby databases under a test's directory and makes it
 * the current file. Call before EntityManagerHolder is first used: it reads the file once.
 */
public final class TestConfig {

    private TestConfig() {
    }

    public static Path write(Path dir, String... lines) throws IOException {
        Path file = dir.resolve("diacos.properties");
        Files.write(file, Arrays.asList(lines));
        FileProperties.setFileName(file.toString());
        return file;
    }

    /** The settings of one unit on the Derby database dir/db/database (user "diacos"). */
    public static List<String> derbyUnit(Path dir, String unit, String database) {
        List<String> lines = new ArrayList<>();
        lines.add(unit + ".persistence.hibernate.connection.driver_class=org.apache.derby.jdbc.EmbeddedDriver");
        lines.add(unit + ".persistence.hibernate.connection.url=jdbc:derby:" + dir.resolve("db").resolve(database) + ";create=true");
        lines.add(unit + ".persistence.hibernate.connection.username=diacos");
        lines.add(unit + ".persistence.hibernate.connection.password=diacos");
        lines.add(unit + ".persistence.hibernate.dialect=com.id.persistence.dialects.IdDerbyDialect");
        return lines;
    }

    /** OFF mode with each unit on its own database named like the unit. */
    public static Path writeOffMode(Path dir, String... unitsAndExtraLines) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("persistence.multi_tenancy_mode=OFF");
        for (String s : unitsAndExtraLines) {
            if (s.contains("=")) {
                lines.add(s);
            } else {
                lines.addAll(derbyUnit(dir, s, s));
            }
        }
        return write(dir, lines.toArray(new String[0]));
    }
}
