/*
 * Tests round trips of a JPA entity's table through a pipe-separated text file.
 * exportAndImportBack writes a Derby configuration, persists three BulkRecord rows, exports them
 * with a JpaBulkExporter wrapped in a BulkFileAdapter, deletes them and reads them back with a
 * JpaBulkImporter. The other tests check that an import maps values by the file's header rather
 * than by position, that one row's escaping survives a split, and which tables JpaBulkEntityInfo
 * derives from element collections. TestConfig.writeOffMode has to run before EntityManagerHolder
 * is first used. The schema version set on MetaInfoManager ends up in the file and is checked
 * against it on import.
 */
package com.id.persistence.bulk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.id.persistence.EntityManagerHolder;
import com.id.persistence.MetaInfoManager;
import com.id.persistence.TestConfig;
import com.id.persistence.dao.MetaInfoDaoJpa;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Export of an entity's table to a file and import back.
 */
class BulkFileAdapterTest {

    /**
     * Holds the column separator, escaped separators, backslashes, a line feed, a carriage return,
     * a tab, a trailing space and non-ASCII characters, so the round trip tests the escaping of
     * each of them.
     */
    private static final String TRICKY = "a|b\\c\\|d\\\\\nline2\r\tend \u00e4\u20ac";

    @TempDir
    Path dir;

    @Test
    void exportAndImportBack() throws Exception {
        // The extra line makes Hibernate create the BULKRECORD table, and the unit name "bulk"
        // also names the Derby database dir/db/bulk.
        TestConfig.writeOffMode(dir, "bulk", "bulk.persistence.hibernate.hbm2ddl.auto=create");
        EntityManager em = EntityManagerHolder.getInstance().getEntityManager("bulk");
        MetaInfoManager metaInfo = new MetaInfoManager();
        MetaInfoDaoJpa dao = new MetaInfoDaoJpa();
        dao.setEntityManager(em);
        metaInfo.setDao(dao);
        // Version 1 is what the export stamps into the file, as the refusal message at the end of
        // this test shows.
        metaInfo.setSchemaVersion(1);

        em.getTransaction().begin();
        em.persist(new BulkRecord(1L, TRICKY, 10));
        // Row 2 carries nulls and row 3 an empty string and a negative number, so the file has to
        // tell null apart from empty.
        em.persist(new BulkRecord(2L, null, null));
        em.persist(new BulkRecord(3L, "", -5));
        em.getTransaction().commit();

        String files = dir.toString();
        JpaBulkExporter exporter = new JpaBulkExporter(BulkRecord.class, em);
        exporter.setDatabaseType(1);
        em.getTransaction().begin();
        // The export runs inside a transaction and writes its files into the directory passed as a
        // string.
        assertTrue(new BulkFileAdapter(exporter, files).construct());
        em.getTransaction().commit();
        // The file name is the entity's class name, an underscore and the table name.
        Path file = dir.resolve(BulkRecord.class.getName() + "_BULKRECORD.txt");
        // Three data rows plus six lines besides them; the count holds only if the line feed and
        // carriage return in TRICKY stay escaped within one line.
        assertEquals(3 + 6, Files.readAllLines(file).size());

        em.getTransaction().begin();
        em.createQuery("delete from BulkRecord").executeUpdate();
        JpaBulkImporter importer = new JpaBulkImporter(BulkRecord.class, em);
        // Checked after the delete, inside the same transaction the import then uses.
        assertTrue(importer.targetIsEmpty());
        new BulkFileAdapter(importer, files, 0).construct();
        em.getTransaction().commit();

        // Each field comes back exactly: TRICKY unchanged, nulls as null and the empty string as
        // empty, not null.
        assertEquals(TRICKY, em.find(BulkRecord.class, 1L).getText());
        assertEquals(10, em.find(BulkRecord.class, 1L).getAmount());
        assertNull(em.find(BulkRecord.class, 2L).getText());
        assertNull(em.find(BulkRecord.class, 2L).getAmount());
        assertEquals("", em.find(BulkRecord.class, 3L).getText());
        assertEquals(-5, em.find(BulkRecord.class, 3L).getAmount());

        // A file of another schema version is refused.
        metaInfo.setSchemaVersion(2);
        em.getTransaction().begin();
        BulkFileAdapter refused = new BulkFileAdapter(new JpaBulkImporter(BulkRecord.class, em), files, 0);
        // construct throws here rather than returning false; the message names the file's version
        // first and the expected one second.
        IllegalStateException e = assertThrows(IllegalStateException.class, refused::construct);
        assertEquals("Wrong schema version 1, expected: 2", e.getMessage());
        em.getTransaction().rollback();
    }

    @Test
    void importTakesTheHeaderColumnOrder() throws Exception {
        List<Object[]> rows = new ArrayList<>();
        // The anonymous importer has no EntityManager and overrides setData to collect the
        // converted rows instead of writing them, so this test needs no database.
        JpaBulkImporter importer = new JpaBulkImporter(BulkRecord.class, null) {
            @Override
            public boolean setData(int tableIndex, String[] fields, Iterator<Object[]> data, Set<Object> keys) {
                data.forEachRemaining(rows::add);
                return true;
            }
        };
        // The header lists the columns in an order unlike the entity's, and the values are text
        // that must become a Long for ID and an Integer for AMOUNT.
        Files.write(dir.resolve(BulkRecord.class.getName() + "_BULKRECORD.txt"),
                Arrays.asList("# $TABLE:  BULKRECORD", "# $HEADER: TEXT|AMOUNT|ID", "hello|10|1"));
        new BulkFileAdapter(importer, dir.toString(), 0).construct();

        // Values are looked up by the importer's own field order, so the assertions hold whatever
        // order getFieldNames returns.
        List<String> fields = Arrays.asList(importer.getFieldNames(0));
        assertEquals(1, rows.size());
        assertEquals(1L, rows.get(0)[fields.indexOf("ID")]);
        assertEquals("hello", rows.get(0)[fields.indexOf("TEXT")]);
        assertEquals(10, rows.get(0)[fields.indexOf("AMOUNT")]);
    }

    @Test
    void rowEscaping() {
        // Mixes TRICKY, a null, an empty string, an Integer and a string that starts like the null
        // marker.
        String row = BulkFileAdapter.getObjectArrayAsString(new Object[] {TRICKY, null, "", 7, "<NULL>x"});
        // The limit -1 keeps trailing empty parts, so a length of 1 shows that no raw line feed is
        // left in the row.
        assertEquals(1, row.split("\n", -1).length);
        List<String> fields = BulkFileAdapter.getSplittedLine(row);
        // A null is written as the text <NULL>, a value that only starts with it stays distinct,
        // and the number comes back as its text.
        assertEquals(Arrays.asList(TRICKY, "<NULL>", "", "7", "<NULL>x"), fields);
        // getValueFromString turns the marker back into null for a String column.
        assertNull(BulkFileAdapter.getValueFromString(fields.get(1), String.class));
        // Two separators give three empty fields, so empty values at both ends survive the split.
        assertEquals(Arrays.asList("", "", ""), BulkFileAdapter.getSplittedLine("||"));
    }

    /** Not an entity: only its annotations are read. */
    @Table(name = "TAGGED")
    public static class Tagged {
        @Id
        @Column(name = "ID")
        private String id;
        @ElementCollection
        @Column(name = "LABEL")
        private List<String> labels;
        /**
         * Both the table and its join column are named, so NOTES keeps these names.
         */
        @ElementCollection
        @Column(name = "NOTE")
        @CollectionTable(name = "NOTES", joinColumns = @JoinColumn(name = "TAGGED_ID"))
        private List<String> notes;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public List<String> getLabels() { return labels; }
        public void setLabels(List<String> labels) { this.labels = labels; }
        public List<String> getNotes() { return notes; }
        public void setNotes(List<String> notes) { this.notes = notes; }
    }

    @Test
    void anElementCollectionWithoutItsTableAnnotationGetsTheDefaultTable() {
        // A null EntityManager is enough because only annotations are read; table 0 is TAGGED and
        // each element collection adds one table.
        JpaBulkEntityInfo info = new JpaBulkEntityInfo(Tagged.class, null);
        assertEquals(3, info.getTableCount());
        assertEquals("TAGGED_LABELS", info.getTableName(1));
        // The default table lists only its element column, while NOTES lists the element column
        // followed by its join column.
        assertEquals(List.of("LABEL"), Arrays.asList(info.getFieldNames(1)));
        assertEquals("NOTES", info.getTableName(2));
        assertEquals(List.of("NOTE", "TAGGED_ID"), Arrays.asList(info.getFieldNames(2)));
    }
}
