/*
 * Tests FileProperties both as a command-line program, run in a JVM of its own with its standard
 * output captured, and as a reader of property files. The program writes a key with -w, reads it
 * with -r, resolves ${} references on reading and with -e stores a value encrypted; -r without a
 * key prints the usage. The reader tests cover nested ${} references, the $$ escape, unknown and
 * circular references, SERVER_HOME, the variant with a default and the rewrite of a shortened file
 * from its .bck copy.
 */
package com.id.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The property file: the program, ${} references and the restore from the .bck copy.
 */
class FilePropertiesTest {

    @TempDir
    Path dir;

    @Test
    void programWritesReadsAndEncrypts() throws Exception {
        Path file = dir.resolve("app.properties");
        // A successful write prints nothing to standard output.
        assertEquals("", run("-f", file.toString(), "-k", "db.host", "-w", "-v", "localhost"));
        assertEquals("", run("-f", file.toString(), "-k", "db.url", "-w", "-v", "jdbc://${db.host}/x"));
        // Reading resolves the stored reference to db.host, and the output ends with a line feed.
        assertEquals("jdbc://localhost/x\n", run("-f", file.toString(), "-k", "db.url", "-r"));

        // The value holds spaces and an equals sign, so it has to survive both the command line
        // and the file format.
        assertEquals("", run("-f", file.toString(), "-k", "db.password", "-w", "-e", "-v", "s3cret = yes"));
        String stored = new String(Files.readAllBytes(file));
        assertTrue(stored.startsWith("#****\n#**** DIACOS.PROPERTIES"));
        // The file gets a comment banner, and the secret does not appear in it as plain text.
        assertFalse(stored.contains("s3cret"));
        // Reading with -e gives the plain value back, line feed included.
        assertEquals("s3cret = yes\n", run("-f", file.toString(), "-k", "db.password", "-r", "-e"));

        // Without -k the program prints its usage instead of a value.
        String usage = run("-f", file.toString(), "-r");
        assertTrue(usage.contains("Usage:"));
        assertTrue(usage.contains("-k, --key=<value>"));
    }

    @Test
    void substitutesReferences() throws IOException {
        // The lines cover a nested reference (c uses b), the $$ escape, an unknown name, a two-key
        // cycle and SERVER_HOME, which no line defines.
        Path file = write(dir.resolve("s.properties"), "a=${b}/${c}", "b=B", "c=C${b}", "escaped=$${b}",
                "unknown=${nothing}", "loop1=${loop2}", "loop2=${loop1}", "home=${SERVER_HOME}");
        FileProperties p = new FileProperties(file.toString());
        // a resolves to B and C plus B, so references inside referenced values are substituted
        // too.
        assertEquals("B/CB", p.getProperty("a"));
        assertEquals("${b}", p.getProperty("escaped"));
        // An unknown reference stays as written, and in the cycle loop1 comes back as its raw
        // value.
        assertEquals("${nothing}", p.getProperty("unknown"));
        assertEquals("${loop2}", p.getProperty("loop1"));
        // SERVER_HOME falls back to the working directory, written with forward slashes.
        assertEquals(new File("").getAbsolutePath().replace(File.separatorChar, '/'), p.getProperty("home"));
        assertEquals("B/CB", p.get("a"));
        // get with false skips substitution and returns the stored text.
        assertEquals("${b}/${c}", p.get("a", false));
    }

    @Test
    void theVariantWithADefaultKeepsAnEscapedReference() throws IOException {
        Path file = write(dir.resolve("d.properties"), "b=B", "escaped=$${b}");
        FileProperties p = new FileProperties(file.toString());
        assertEquals("${b}", p.getProperty("escaped", "none"));
        // The default of a missing key is substituted like a stored value, ${b} giving B.
        assertEquals("B", p.getProperty("missing", "${b}"));
    }

    @Test
    void restoresTruncatedFileFromBackup() throws IOException {
        Path file = write(dir.resolve("r.properties"), "key=value", "other=1");
        assertEquals("value", new FileProperties(file.toString()).getProperty("key"));
        // The first read leaves a copy with the suffix .bck next to the file.
        assertTrue(Files.exists(dir.resolve("r.properties.bck")));

        // After the file is overwritten with shorter content, the next read takes the values from
        // the .bck copy and writes them back, so k is lost.
        Files.write(file, "k=v".getBytes());
        FileProperties restored = new FileProperties(file.toString());
        assertEquals("value", restored.getProperty("key"));
        assertEquals(null, restored.getProperty("k"));
        assertEquals(Arrays.asList("key=value", "other=1"), Files.readAllLines(file));
    }

    private static Path write(Path file, String... lines) throws IOException {
        return Files.write(file, Arrays.asList(lines));
    }

    /** Runs the program in its own JVM (it ends with System.exit on errors) and returns its output. */
    private String run(String... args) throws IOException, InterruptedException {
        // Uses the java executable of the running JVM and the test's class path, so the program's
        // main method sees the same classes.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), FileProperties.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Standard error is discarded and the working directory is the temporary directory; the
        // output is read in full before waitFor so the child cannot block on a full pipe.
        Process process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }
}
