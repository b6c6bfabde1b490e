/*
 * Points sqlmap.test.url at a new Derby database, loads a MyBatis configuration from the class
 * path through SqlMapHolder and runs its statements: create a table, insert two rows and select
 * with a LIKE pattern built by SQLUtils.likeEscape.
 */
package com.id.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A caller's MyBatis XML, read by SqlMapHolder with the settings of diacos.properties, on Derby.
 */
class SqlMapHolderTest {

    @TempDir
    Path dir;

    @Test
    void runsTheCallersSqlMap() throws IOException {
        TestConfig.write(dir, "sqlmap.test.url=jdbc:derby:" + dir.resolve("db") + ";create=true");
        SqlSessionFactory factory = SqlMapHolder.getInstance().getSqlMap("com/id/persistence/sqlmap-config.xml");
        // Asking twice for the same resource returns the same factory, so factories are cached by
        // path.
        assertSame(factory, SqlMapHolder.getInstance().getSqlMap("com/id/persistence/sqlmap-config.xml"));

        try (SqlSession session = factory.openSession()) {
            session.update("notes.create");
            String[] texts = {"50% off", "50 and more"};
            for (int i = 0; i < texts.length; i++) {
                Map<String, Object> row = new HashMap<>();
                row.put("id", i);
                row.put("text", texts[i]);
                session.insert("notes.insert", row);
            }
            session.commit();
            // likeEscape makes the percent in "50%" literal and the appended "%" is the only
            // wildcard, so "50 and more" does not match.
            assertEquals(Arrays.asList("50% off"), session.selectList("notes.like", SQLUtils.likeEscape("50%", false) + "%"));
        }
        // A configuration resource that does not exist fails with an IOException.
        assertThrows(IOException.class, () -> SqlMapHolder.getInstance().getSqlMap("com/id/persistence/none.xml"));
    }
}
