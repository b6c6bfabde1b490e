/*
 * Receives rows read from a file; when setData returns false, BulkFileAdapter reads the file again
 * and passes the same key set.
 */
package com.id.persistence.bulk;

import java.util.Iterator;
import java.util.Set;

public interface BulkImporter extends BulkEntityInfo {
  
  public boolean hasDependency(
    int tableIndex1, 
    BulkImporter entity, 
    int tableIndex2);

  public boolean targetIsEmpty();

  public boolean setData(
    int tableIndex,
    String[] fields,
    Iterator<Object[]> data,
    Set<Object> importedKeys
  );
}
