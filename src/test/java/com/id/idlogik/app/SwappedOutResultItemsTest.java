/*
 * Exercises SwappedOutResultItems, a list that keeps ResultItem trees in a temporary file whose
 * name starts with "idlogik". One test runs the class's own main. The main test builds twenty
 * nested trees, reads them back out of insertion order and checks each name, value, attribute, raw
 * byte and level; it then checks that an add after the reads fails and that clear deletes the
 * file. The last test checks clear on a list of two items.
 */
package com.id.idlogik.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.id.shared.app.RawData;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The swap file of result items: the program's self-check, and whole item trees written and read
 * back in any order.
 */
class SwappedOutResultItemsTest {

    @Test
    void programSelfCheckPasses() {
        SwappedOutResultItems.main(new String[0]);
    }

    @Test
    void storesTreesAndReadsThemInAnyOrder() {
        // The temporary directory is listed before and after construction, and the difference must
        // be exactly one name, so the constructor creates its swap file straight away.
        Set<String> before = tempFiles();
        SwappedOutResultItems list = new SwappedOutResultItems();
        Set<String> created = tempFiles();
        created.removeAll(before);
        assertEquals(1, created.size());
        File file = new File(System.getProperty("java.io.tmpdir"), created.iterator().next());

        for (int i = 0; i < 20; i++) {
            ResultItem root = new ResultItem("root" + i, "value " + i);
            root.setAttribute("INDEX", String.valueOf(i));
            root.setAttribute("formula", "a=b");
            ResultItem child = root.addSubElement();
            child.setName("child");
            // The bytes include -1 and the loop index, so negative bytes must survive the round
            // trip and every tree carries its own raw value.
            child.setValue(new RawData(new byte[] {10, -1, (byte) i}));
            child.addSubElement().setValue("grandchild");
            // Non-ASCII text checks that the characters survive being written and read back.
            root.addSubElement(new ResultItem("sibling", "äöü µ"));
            list.add(root);
        }
        assertEquals(20, list.size());

        // The indices are out of order and 19 comes twice, so each get must find any tree on its
        // own and a repeated read must give the same result.
        for (int i : new int[] {19, 3, 4, 0, 12, 11, 19}) {
            ResultItem root = list.get(i);
            assertEquals("root" + i, root.getName());
            assertEquals("value " + i, root.getValueString());
            assertEquals(String.valueOf(i), root.getAttributes().getProperty("INDEX"));
            assertEquals("a=b", root.getAttributes().getProperty("formula"));
            assertEquals(2, root.getSubElements().size());
            ResultItem child = root.getSubElements().get(0);
            assertFalse(child.isStringValue());
            assertArrayEquals(new byte[] {10, -1, (byte) i}, ((RawData) child.getValue()).get());
            assertEquals("grandchild", child.getSubElements().get(0).getValueString());
            // Levels count depth from the root (grandchild 2, sibling 1), so they are rebuilt
            // correctly when a tree is read back.
            assertEquals(2, child.getSubElements().get(0).getLevel());
            assertEquals("äöü µ", root.getSubElements().get(1).getValueString());
            assertEquals(1, root.getSubElements().get(1).getLevel());
        }
        // Twenty items leave 0 to 19 as the only valid indices.
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(20));

        // Adding after the reads is refused with a RuntimeException whose cause is an
        // IllegalStateException.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> list.add(new ResultItem("late", "x")));
        assertInstanceOf(IllegalStateException.class, refused.getCause());

        assertTrue(file.exists());
        list.clear();
        assertFalse(file.exists());
    }

    @Test
    void clearEmptiesTheList() {
        SwappedOutResultItems list = new SwappedOutResultItems();
        list.add(new ResultItem("a", "x"));
        list.add(new ResultItem("b", "y"));
        list.clear();
        assertEquals(0, list.size());
        assertTrue(list.isEmpty());
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(0));
    }

    private static Set<String> tempFiles() {
        // The filter keeps only names that start with "idlogik", so other temporary files do not
        // change the count.
        String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("idlogik"));
        return new HashSet<>(Arrays.asList(names));
    }
}
