/*
 * Checks how .jdo XML becomes GlobalMetaData, in two ways. run starts MetaDataDocumentHandler's
 * main in a child JVM and returns its printed dump or error. read calls
 * MetaDataDocumentHandler.read directly and then propagateValues. SHOP is the shared document: one
 * class with a plain field, a non-persistent field, a collection with an element type, an embedded
 * array and a vendor extension that declares an index. Refused documents must raise
 * SAXParseException with the line at fault.
 */
package com.midaza.rt.jdoxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

/** The metadata dump program and the rules by which a .jdo file becomes metadata. */
class MetaDataDocumentHandlerTest {
    static final String SHOP = String.join("\n",
        "<?xml version=\"1.0\"?>",
        "<jdo>",
        "  <package name=\"com.example.shop\">",
        "    <class name=\"Customer\">",
        "      <field name=\"name\"/>",
        "      <field name=\"cache\" persistence-modifier=\"none\"/>",
        "      <field name=\"orders\">",
        "        <collection element-type=\"com.example.shop.Order\"/>",
        "      </field>",
        "      <field name=\"lines\">",
        "        <array embedded-element=\"true\"/>",
        "      </field>",
        "      <extension vendor-name=\"" + JdoMetaDataConstants.FASTOBJECTS + "\" key=\"index\" value=\"byName\">",
        "        <extension vendor-name=\"" + JdoMetaDataConstants.FASTOBJECTS + "\" key=\"member\" value=\"name\"/>",
        "      </extension>",
        "    </class>",
        "  </package>",
        "</jdo>");

    /** Runs the program in its own process, since it ends with System.exit on a parse error. */
    static String run(String document) throws Exception {
        // The child uses the same java.home and class path, so it loads the same classes. Its
        // standard error is merged into standard output so a parse error is captured too.
        File file = File.createTempFile("meta", ".jdo");
        Files.write(file.toPath(), document.getBytes(StandardCharsets.UTF_8));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), MetaDataDocumentHandler.class.getName(), file.getPath())
            .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe; exit code 0
        // is expected even for the error document, with the output as the failure message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    static GlobalMetaData read(String document, String sourceName) throws Exception {
        // initialize returns the object itself, so it can be chained. sourceName is null here or a
        // resource path, which the placement check in the last test compares with the package.
        GlobalMetaData global = new GlobalMetaData(BindingSupport.getBindingSupport()).initialize();
        MetaDataDocumentHandler.read(global, new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)), sourceName);
        // The tests read field and class values only after propagateValues has run on the whole
        // document.
        global.propagateValues();
        return global;
    }

    @Test
    void programPrintsTheDumpOrTheParseErrorWithItsLine() throws Exception {
        String dump = run(SHOP);
        assertTrue(dump.contains("(Class: com.example.shop.Customer"), dump);
        assertTrue(dump.contains("orders (props:  itemtype: com.example.shop.Order)"), dump);
        assertTrue(dump.contains("(Index: byName ( name) (members: [name]))"), dump);

        String error = run("<?xml version=\"1.0\"?>\n<jdo>\n  <package name=\"a\">\n    <class name=\"B\">\n  </package>\n</jdo>\n");
        assertTrue(error.trim().endsWith("SAXParseException: 5"), error);
        assertFalse(error.contains("(Class: a.B"), error);
    }

    @Test
    void fieldsTakeTheirOptionsFromTheDocument() throws Exception {
        ClassMetaData customer = read(SHOP, null).getClassMetaData("com.example.shop.Customer");
        assertNotNull(customer);
        FieldMetaData orders = customer.getFieldMetaData("orders");
        assertEquals("com.example.shop.Order", orders.getItemType().getName());
        // embedded-element is set explicitly, so the default flag is false. cache's modifier
        // "none" reads as 0, and name, which sets no modifier, keeps the default.
        assertTrue(customer.getFieldMetaData("lines").getItemsEmbedded());
        assertFalse(customer.getFieldMetaData("lines").getItemsEmbeddedIsDefault());
        assertEquals(0, customer.getFieldMetaData("cache").getPersistenceModifier());
        assertTrue(customer.getFieldMetaData("name").getPersistenceModifierIsDefault());
        // The index members come from the nested member extension.
        assertEquals(Arrays.asList("name"), Arrays.asList(customer.getUsedIndex("byName").getMembers()));
    }

    @Test
    void cdataEndingInABracketEndsAtItsTerminator() throws Exception {
        // The CDATA content ends in a bracket, so the input holds three brackets before the >; the
        // reader must still find the terminator there and go on to the class.
        String document = SHOP.replace("<jdo>", "<jdo><![CDATA[a[0]]]>");
        assertNotNull(read(document, null).getClassMetaData("com.example.shop.Customer"));
    }

    @Test
    void malformedAndMisplacedDocumentsAreRefusedWithTheirLine() {
        SAXParseException wrongRoot = assertThrows(SAXParseException.class,
            () -> read("<?xml version=\"1.0\"?>\n<package name=\"a\"/>\n", null));
        assertTrue(wrongRoot.getMessage().contains("Expected element 'jdo'"), wrongRoot.getMessage());
        assertEquals(2, wrongRoot.getLineNumber());

        SAXParseException badValue = assertThrows(SAXParseException.class, () -> read(SHOP.replace(
            "persistence-modifier=\"none\"", "persistence-modifier=\"sometimes\""), null));
        assertEquals(6, badValue.getLineNumber());

        // a class described in the file of another package
        SAXParseException misplaced = assertThrows(SAXParseException.class,
            () -> read(SHOP, "com/example/other/package.jdo"));
        // The same document read with a null source name is accepted, so the refusal comes from
        // the source path naming a package other than com.example.shop.
        assertTrue(misplaced.getMessage().contains("in wrong file"), misplaced.getMessage());
    }
}
