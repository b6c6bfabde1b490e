/*
 * Reads DDL scripts as lists of lines from classpath resources, looked up relative to
 * EntityManagerHolder under the path a subclass supplies, and decodes them as ISO-8859-15. File
 * names are built from the database prefix and version numbers. Drop scripts fall back to earlier
 * versions when a version has none. The index script is optional. Subclasses only provide
 * getDdlPath.
 */
package com.id.persistence.migration;

import com.id.persistence.EntityManagerHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstraktes Implementierung des <code>DdlScriptProvider</code> Interfaces. Wird nicht direkt
 * eingesetzt, sondern nur durch andere Provider.
 */
public abstract class AbstractDdlScriptProvider implements DdlScriptProvider {

    /**
     * The returned path is joined directly to the file name, so any separator must already be part
     * of it.
     */
    protected abstract String getDdlPath();

    /**
     * Appends each line of the resource, without line terminators, to the caller's list. The
     * reader is closed in the finally block, and errors while closing are ignored.
     */
    protected void readUrlContent(URL url, List<String> dbSkriptzeilen) {

        BufferedReader reader = null;
        try {
            // read all lines
            reader = new BufferedReader(new InputStreamReader(url.openStream(), "ISO-8859-15"));
            String line;
            while ((line = reader.readLine()) != null) {
                dbSkriptzeilen.add(line);
            }
        } catch (UnsupportedEncodingException e1) {
            throw new RuntimeException(e1);
        } catch (IOException e) {
            // A read error is wrapped in an unchecked exception as well.
            throw new RuntimeException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public List<String> getUpdateScript(SupportedDatabase database, int oldVersion, int newVersion) {
        // For example, a prefix "xy" with versions 3 and 4 gives "xy_version_3_to_4.ddl", a script
        // covering exactly one version step.
        String fileName = String.format("%s_version_%d_to_%d.ddl", database.getPrefix(), oldVersion, newVersion);
        URL url = EntityManagerHolder.class
                .getResource(getDdlPath() + fileName);
        final List<String> dbSkriptzeilen = new ArrayList<>();
        readUrlContent(url, dbSkriptzeilen);
        return dbSkriptzeilen;
    }

    @Override
    public List<String> getCreateScript(SupportedDatabase database, int version) {
        String fileName = String.format("%s_version_%d_create.ddl", database.getPrefix(), version);
        URL url = EntityManagerHolder.class
            .getResource(getDdlPath() + fileName);
        final List<String> dbSkriptzeilen = new ArrayList<>();
        readUrlContent(url, dbSkriptzeilen);
        return dbSkriptzeilen;
    }

    @Override
    public List<String> getDropScript(SupportedDatabase database, int version) {
        String fileName = String.format("%s_version_%d_drop.ddl", database.getPrefix(), version);
        URL url = EntityManagerHolder.class
                .getResource(getDdlPath() + fileName);
        List<String> dbSkriptzeilen = new ArrayList<>();
        if (url != null) {
            readUrlContent(url, dbSkriptzeilen);
        }

        // Ohne Drop-Skript für diese Version wird das der Vorgängerversion verwendet.
        if ((dbSkriptzeilen == null || dbSkriptzeilen.size() == 0) && version > 0) {
            dbSkriptzeilen = getDropScript(database, version - 1);
        }
        return dbSkriptzeilen;
    }

    @Override
    public List<String> getCreateIndicesScript(SupportedDatabase dbTyp) {
        // Unlike the create and update scripts, a missing index script yields an empty list.
        URL url = EntityManagerHolder.class.getResource(getDdlPath() + "create_indices.ddl");
        final List<String> dbSkriptzeilen = new ArrayList<>();
        if (url != null) {
            readUrlContent(url, dbSkriptzeilen);
        }
        return dbSkriptzeilen;
    }

}
