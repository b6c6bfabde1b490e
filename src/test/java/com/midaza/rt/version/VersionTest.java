/*
 * Checks that the release number agrees in three places: what Version.main prints, what
 * PersistenceManagerFactories.getVersion returns, and the first line of the properties file that
 * Product.main writes. It then checks that the file's jar-name entries match what Product.get()
 * reports.
 */
package com.midaza.rt.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.jdo.PersistenceManagerFactories;
import com.midaza.product.Product;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** The programs Version and Product, and the version the factories report. */
class VersionTest {

    @Test
    void versionProgramProductPropertiesAndFactoryAgree() throws Exception {
        // System.out is swapped for a buffer so the printed version can be read. It is restored in
        // finally so that a failing main does not leave later output going into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim removes the surrounding whitespace, such as the line end after the printed number.
        String version = buf.toString().trim();
        assertTrue(version.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"), version);
        assertEquals(version, PersistenceManagerFactories.getVersion());

        File file = new File(Files.createTempDirectory("product").toFile(), "product.properties");
        Product.main(new String[] {file.getPath()});
        // The version must sit on a "#" line, which Properties.load skips as a comment, so it
        // never becomes a key.
        assertTrue(Files.readAllLines(file.toPath()).get(0).equals("#" + version));
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        Product product = Product.get();
        String shortName = product.getShortName();
        // Keys are built from the short name: for short name "x" this reads "name.x.jdo.jar".
        assertEquals(product.getJDORuntimeJar(), props.getProperty("name." + shortName + ".jdo.jar"));
        assertEquals(product.getODMG_MSRuntimeJar(), props.getProperty("name." + shortName + "ms.odmg.jar"));
        // The adapter jar is compared without ".rar", so "a.rar" must match a property value of
        // "a".
        assertEquals(product.getJDOAdapterJar().replace(".rar", ""), props.getProperty("jar.name." + shortName + ".jdo_adapter"));
    }
}
