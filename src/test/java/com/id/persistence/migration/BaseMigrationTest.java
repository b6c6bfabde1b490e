/*
 * Tests BaseMigration against an embedded Derby database set up in OFF mode.
 * createUpdateMaintainDrop registers a TestApplication for the unit migration, updates the schema
 * to version 1 and then 2, drops it and checks the database with plain JDBC queries after each
 * step. The application's public schemaVersion field decides which version schemaUpdate brings the
 * schema to, so it is raised between the two update calls. dropScriptOfAnEarlierVersion checks
 * which drop script the DDL script provider returns for a version and a database kind.
 */
package com.id.persistence.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.id.persistence.EntityManagerHolder;
import com.id.persistence.ManagerFactories;
import com.id.persistence.TestApplication;
import com.id.persistence.TestConfig;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Creating, updating, maintaining and dropping a schema with the scripts in /ddl/.
 */
class BaseMigrationTest {

    @TempDir
    Path dir;

    @Test
    void createUpdateMaintainDrop() throws Exception {
        TestConfig.writeOffMode(dir, "migration");
        // The last argument is the schema version the application asks for, raised to 2 later
        // through the public field.
        TestApplication.Instantiator application = new TestApplication.Instantiator("migration", null, 1);
        ManagerFactories.registerManagerFactory(application);
        // Matches the URL TestConfig.derbyUnit writes for the database migration, without
        // create=true, so rows opens the same files.
        String url = "jdbc:derby:" + dir.resolve("db/migration");

        BaseMigration.schemaUpdate("migration");
        assertEquals(1, ManagerFactories.getManagerFactory("migration").getMetaInfoManager().getSchemaVersion());
        // The version 1 update creates ARTICLE and fills it with these two rows.
        assertEquals(List.of("1 first", "2 second"), rows(url, "select ID, NAME from ARTICLE order by ID"));
        // IndexMaintenance created both indexes although the one of the missing table failed.
        assertEquals(List.of("IX_ARTICLE_NAME", "IX_ARTICLE_NAME_ID"), rows(url,
                "select CONGLOMERATENAME from SYS.SYSCONGLOMERATES where CONGLOMERATENAME like 'IX_%' order by 1"));

        // Raising the version makes the next update run the step to 2, which the checks below show
        // adds COUNTER and a RANKING column filled for both rows.
        application.schemaVersion = 2;
        BaseMigration.schemaUpdate("migration");
        assertEquals(2, ManagerFactories.getManagerFactory("migration").getMetaInfoManager().getSchemaVersion());
        // NEXTVALUE for ARTICLE is 3, with IDs 1 and 2 already in use.
        assertEquals(List.of("ARTICLE 3"), rows(url, "select NAME, NEXTVALUE from COUNTER"));
        assertEquals(List.of("1 10", "2 20"), rows(url, "select ID, RANKING from ARTICLE order by ID"));

        BaseMigration.schemaDrop("migration");
        // After the drop no user table is left, the meta info table included.
        assertTrue(rows(url, "select TABLENAME from SYS.SYSTABLES where TABLETYPE = 'T'").isEmpty());
        // checkDatabase returns 0 for the emptied database.
        assertEquals(0, BaseMigration.checkDatabase(connectionData(url)));
        // Once schemaUpdate has returned, no update is reported as still running.
        assertFalse(BaseMigration.schemaUpdatesInProgress());
        EntityManagerHolder.getInstance().closeEntityManager("migration");
    }

    @Test
    void dropScriptOfAnEarlierVersion() {
        DdlScriptProvider scripts = TestApplication.scripts();
        // For version 3 the provider returns the same list as for version 1, whose last statement
        // drops IDMETAINFO, and for SQL Server an empty list rather than null.
        List<String> drop = scripts.getDropScript(SupportedDatabase.DERBY, 3);
        assertEquals(scripts.getDropScript(SupportedDatabase.DERBY, 1), drop);
        assertEquals("DROP TABLE IDMETAINFO", drop.get(drop.size() - 1));
        assertTrue(scripts.getDropScript(SupportedDatabase.SQLSERVER, 1).isEmpty());
    }

    /**
     * Connection data for checkDatabase with the user and password that TestConfig.derbyUnit
     * writes.
     */
    private static BaseMigration.JdbcConnectionData connectionData(String url) {
        BaseMigration.JdbcConnectionData data = new BaseMigration.JdbcConnectionData();
        data.setUrl(url);
        data.setUser("diacos");
        data.setPassword("diacos");
        data.setDatabase(SupportedDatabase.DERBY);
        return data;
    }

    /**
     * Runs a query on a new JDBC connection and returns each row as its columns joined by single
     * spaces, a SQL null showing up as the text null.
     */
    private static List<String> rows(String url, String query) throws SQLException {
        List<String> res = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, "diacos", "diacos");
                ResultSet rs = connection.createStatement().executeQuery(query)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? " " : "").append(rs.getString(i));
                }
                res.add(row.toString());
            }
        }
        return res;
    }
}
