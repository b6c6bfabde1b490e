package com.id.persistence.migration;

import com.id.persistence.migration.tasks.CreateSchemaTask;
import com.id.persistence.migration.tasks.DropSchemaTask;
import com.id.persistence.migration.tasks.MigrationTask;
import com.id.persistence.migration.tasks.ProcessDataTask;
import com.id.persistence.migration.tasks.SetSchemaVersionTask;
import com.id.persistence.migration.tasks.UpdateSchemaTask;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <code>MigrationDefinitions</code> dient ganz allgemein zur Verwaltung der
 * Updates pro JPA-Persistenz Unit.
 * <p>
 * Zum Einen ermöglicht es DDL-Skripte für Erstellung/Aktualisierung/Löschen von
 * Tabellen bereitzustellen, zum anderen können beliebige Java-Code Routinen
 * bereitgestellt werden, die im Rahmen eines Update Prozesses automatisiert
 * ausgeführt werden.
 * </p>
 */
public abstract class AbstractMigrationDefinitions implements MigrationDefinitions {

    /** Provider des DDL-Skripts. */
    protected final DdlScriptProvider scriptProvider;

    /** Alle Tasks, die vor dem DDL-Skript ausgeführt werden. */
    protected final Map<Integer, ProcessDataTask> preSchemaProcessDataTasks;

    /** Alle Tasks, die nach dem DDL-Skript ausgeführt werden. */
    protected final Map<Integer, ProcessDataTask> postSchemaProcessDataTasks;

    /**
     * Super-Konstruktor der Migration-Definitionen.
     * 
     * @param scriptProvider
     *            Provider der DDL-Skripte
     * @param preSchemaProcessDataTasks
     *            Map von Ziel-Version und allen Tasks, die vor Ausführung des
     *            DDL-Skripts für die Version ausgeführt werden
     * @param postSchemaProcessDataTasks
     *            Map von Ziel-Version und allen Tasks, die nach Ausführung des
     *            DDL-Skripts für die Version ausgeführt werden
     */
    protected AbstractMigrationDefinitions(DdlScriptProvider scriptProvider,
    		Map<Integer, ProcessDataTask> preSchemaProcessDataTasks, Map<Integer, ProcessDataTask> postSchemaProcessDataTasks) {
        // Keys are target versions. Both maps are read for every version step, so they must be
        // non-null whenever an update spans at least one version.
        this.scriptProvider = scriptProvider;
        this.postSchemaProcessDataTasks = postSchemaProcessDataTasks;
        this.preSchemaProcessDataTasks = preSchemaProcessDataTasks;
    }

    /** {@inheritDoc} */
    @Override
	public abstract String getPersistenceUnit();

    /**
     * Liefert die Schema-Version der Persistence-Unit.
     * 
     * @return die Schema-Version
     */
    public abstract int getSchemaVersion();

    /** {@inheritDoc} */
    @Override
    public List<? extends MigrationTask> getMigrationTasksForUpdate(int fromVersion, int toVersion) {
        // Wenn keine gültige Versionsnummer angegeben oder keine Migration möglich ist (bzw. kein
        // Update vorgenommen werden soll), dann auch keine Migrationsaufgaben zurückgeben
        List<MigrationTask> migrationTasks = null;
        // Returns null, not an empty list, when fromVersion is 0 or less, when it is not below
        // toVersion, or when toVersion is above getSchemaVersion(). Callers must handle null.
        if (0 < fromVersion && fromVersion < toVersion && toVersion <= getSchemaVersion()) {
            migrationTasks = new LinkedList<>();
            // Prozess in Migrationsschritte herunter brechen. Wenn von x nach y migriert werden soll,
            // dann werden alle differenziellen Update-Skripte bis zur Zielversion y ausgeführt.
            // Tasks, die nicht in chronologischer Reihenfolge laufen können, werden am Ende angehängt
            List<ProcessDataTask> deferredTasks = new LinkedList<>();
            // For example, 2 to 4 gives: pre(3), update 2→3, set 3, post(3), pre(4), update 3→4,
            // set 4, post(4), and then any deferred tasks.
            for (int version = fromVersion + 1; version <= toVersion; version++) {

                // ggf. vor Schema-Update erforderliche Prozess-Aufgaben ermitteln
                ProcessDataTask preSchemaProcessDataTask = preSchemaProcessDataTasks.get(version);
                if (preSchemaProcessDataTask != null) {
                    migrationTasks.add(preSchemaProcessDataTask);
                }

                // differenzielles Update-Skript für die angegebene Zielversion ausführen
                migrationTasks.add(new UpdateSchemaTask(version - 1, version, getPersistenceUnit(), scriptProvider));

                // Nach erfolgreichem Update für die derzeitige Version die Schema-Version aktualisieren
                migrationTasks.add(
                		new SetSchemaVersionTask(version, getPersistenceUnit(), getSubSchemaPrefix()));

                // ggf. nach Schema-Update erforderliche Prozess-Aufgaben ermitteln
                ProcessDataTask postSchemBasedProcessTask = postSchemaProcessDataTasks.get(version);
                if (postSchemBasedProcessTask != null) {
                    if (postSchemBasedProcessTask.canRunInChronologicalOrder()) {
                        migrationTasks.add(postSchemBasedProcessTask);
                    } else {
                        // Deferred tasks are appended after the last SetSchemaVersionTask, in
                        // ascending version order.
                        deferredTasks.add(postSchemBasedProcessTask);
                    }
                }
            }
            migrationTasks.addAll(deferredTasks);
        }
        return migrationTasks;
    }

	/**
	 * Liefert den Prefix des Sub-Schemas.
	 * 
	 * @return standardmäßig <code>null</code>
	 */
	public String getSubSchemaPrefix() {
		// Subclasses override this to give a prefix. null is passed to SetSchemaVersionTask as is.
		return null;
	}

    /** {@inheritDoc} */
    @Override
	public List<? extends MigrationTask> getMigrationTasksForCreate(int version) {
        // Create jumps straight to the given version, with no per-version update steps and no data
        // tasks.
        return Collections.singletonList(new CreateSchemaTask(version, getPersistenceUnit(), scriptProvider));
    }

    /** {@inheritDoc} */
    @Override
    public List<? extends MigrationTask> getMigrationTasksForDrop(int prevVersion) {
        return Collections.singletonList(new DropSchemaTask(prevVersion, getPersistenceUnit(), scriptProvider));
    }
}
