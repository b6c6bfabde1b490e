/*
 * Describes one entity class for bulk transfer: its class name and schema version, plus per table,
 * addressed by index, its name, kind, key, field names, field types and dependencies.
 */
package com.id.persistence.bulk;

import java.util.Set;

public interface BulkEntityInfo {

  public String[] getFieldNames(int tableIndex);
  
  public String getPrimaryKeyName(int tableIndex);

  @SuppressWarnings("unchecked")
  public Class[] getFieldTypes(int tableIndex);

  public String getClassName();

  public String getSchemaVersion();

  public int getTableCount();
  
  public String getTableName(int tableIndex);
  
  public int getTableType(int tableIndex);
  
  public Set<Class> getTableDependencies(int tableIndex);

  public void setDatabaseType(int databaseType);
}
