/*
 * Supplies ordered MigrationTask lists for one persistence unit: drop or create at a version,
 * update between versions, and maintenance.
 */
package com.id.persistence.migration;

import com.id.persistence.migration.tasks.MigrationTask;

import java.util.List;

public interface MigrationDefinitions {
  public String getPersistenceUnit();
  public List<? extends MigrationTask> getMigrationTasksForDrop( int version );
  public List<? extends MigrationTask> getMigrationTasksForCreate( int version );
  /**
   * BaseMigration treats a null result as meaning no update path exists.
   */
  public List<? extends MigrationTask> getMigrationTasksForUpdate( int fromVersion, int toVersion );
  public List<? extends MigrationTask> getMigrationsTasksForMaintenance();
}
