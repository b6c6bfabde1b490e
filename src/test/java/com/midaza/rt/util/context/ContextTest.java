package com.midaza.rt.util.context;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.rt.util.misc.Message;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The rules of the config format that the server reads. */
class ContextTest {

    /**
     * The text is read as ISO-8859-1 bytes, with "test" as the source name.
     */
    static Context read(String text) throws Exception {
        Context ctx = Context.create();
        ctx.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), "test");
        return ctx;
    }

    @Test
    void sectionsCommentsQuotesListsAndVariables() throws Exception {
        Context ctx = read(
              "top=1\n"
            + "[services/mplx] ; a comment\n"
            + "protocols = pccs, ping   # another\n"
            + "/* block\n comment */ transports=\"ppjc pmtc\"\n"
            + "[a\\b]\n"
            + "quoted=\"x ; y = z\"\n"
            + "path=$(home)/bin\n"
            + "[variables]\n"
            + "home=/opt\n");
        // A key given before any section is looked up with a null section path.
        assertEquals("1", ctx.get(null, "top", null));
        assertArrayEquals(new String[] {"pccs", "ping"}, ctx.getStrings(new String[] {"services", "mplx"}, "protocols", null));
        // The quoted value splits on its space like an unquoted comma list, and section and key
        // names match regardless of case.
        assertArrayEquals(new String[] {"ppjc", "pmtc"}, ctx.getStrings(new String[] {"SERVICES", "Mplx"}, "TRANSPORTS", null));
        // Inside quotes, ; and = are plain text.
        assertEquals("x ; y = z", ctx.get(new String[] {"a", "b"}, "quoted", null));
        // [variables] comes after the use of $(home), and getEvaluate still resolves it to
        // /opt/bin, so the reference is resolved at lookup.
        assertEquals("/opt/bin", ctx.getEvaluate(new String[] {"a", "b"}, "path", null));
        assertNull(ctx.get(new String[] {"a", "b"}, "missing", null));
        // A line with no = in a section is a SyntaxException.
        assertThrows(SyntaxException.class, () -> read("[a/b]\nkey value\n"));
    }

    @Test
    void weakAssignmentIsReplacedWithoutWarningAndDoublesWarn() throws Exception {
        File f = File.createTempFile("ctx", ".opt");
        // Lines are [s] 1, weak=~1 2, weak=2 3, hard=1 4 and hard=2 5. The ~ marks a weak value
        // that a later one replaces silently; a hard repeat also takes the later value but warns
        // once.
        Files.write(f.toPath(), ("[s]\nweak=~1\nweak=2\nhard=1\nhard=2\n").getBytes(StandardCharsets.ISO_8859_1));
        Context ctx = Context.create();
        try (FileInputStream in = new FileInputStream(f)) {
            // Passing the File as source lets the warning name that file in its location.
            ctx.read(in, f);
        }
        assertEquals("2", ctx.get(new String[] {"s"}, "weak", null));
        assertEquals("2", ctx.get(new String[] {"s"}, "hard", null));
        List<?> warnings = ctx.getParseWarnings();
        assertEquals(1, warnings.size());
        Message warning = (Message) warnings.get(0);
        // The message names the key and the line of its first assignment, 4, while the location
        // gives the line of the repeat, 5.
        assertTrue(warning.getMessage().contains("'hard'") && warning.getMessage().contains("in line 4"), warning.getMessage());
        assertEquals(f, warning.getFileLocation().getFile());
        assertEquals(5, warning.getFileLocation().getLineNumber());
    }

    @Test
    void printParsableReadsBackCommentAndAssignmentCharacters() throws Exception {
        // Values holding ;, # and = must be printed in a form that reads back to the same text.
        Context ctx = read("[s]\na=\"x;y\"\nb=\"p#q=r\"\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ctx.printParsable(new PrintStream(out, true, "ISO-8859-1"));
        Context back = read(out.toString("ISO-8859-1"));
        assertEquals("x;y", back.get(new String[] {"s"}, "a", null));
        assertEquals("p#q=r", back.get(new String[] {"s"}, "b", null));
    }

    @Test
    void subContextWorksOnItsSectionAndChainPrefersTheParent() throws Exception {
        Context ctx = read("[app/db]\nname=base\n[app/db/pool]\nsize=4\n");
        // In the subcontext a null section is app/db and "pool" is app/db/pool. The value written
        // through it appears in ctx, and its URL path ends with the section.
        Context sub = ctx.getSubContext(new String[] {"app", "db"});
        assertEquals("base", sub.get(null, "name", null));
        assertEquals(4, sub.getInteger(new String[] {"pool"}, "size", 0));
        sub.set(new String[] {"pool"}, "max", "8");
        assertEquals("8", ctx.get(new String[] {"app", "db", "pool"}, "max", null));
        assertTrue(sub.getURL().getPath().endsWith("?section=\\app\\db"), sub.getURL().getPath());

        // chain takes the parent first: a key in both gives the parent's value, and a key only in
        // the second context gives that context's value.
        Context chained = Context.chain(read("[x]\na=parent\n"), read("[x]\na=sub\nb=sub\n"));
        assertEquals("parent", chained.get(new String[] {"x"}, "a", null));
        assertEquals("sub", chained.get(new String[] {"x"}, "b", null));
    }
}
