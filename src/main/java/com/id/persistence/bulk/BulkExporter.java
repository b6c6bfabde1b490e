/*
 * Adds a source of rows per table, each row an Object array written as one file line.
 */
package com.id.persistence.bulk;

import java.util.Iterator;

public interface BulkExporter extends BulkEntityInfo {
 
  public Iterator<Object[]> getData(int tableIndex);

}
