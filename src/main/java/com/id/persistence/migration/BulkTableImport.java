/*
 * Value pairing a BulkImporter with a table index, with getters and no setters. equals and
 * hashCode compare both, so two instances with the same importer and index count as duplicates in
 * hash-based sets and maps.
 */
package com.id.persistence.migration;

import com.id.persistence.bulk.BulkImporter;

public class BulkTableImport {

  private BulkImporter bulkImporter;
  private int tableIndex;
  
  public BulkTableImport( BulkImporter bulkImporter, int tableIndex ) {
    this.bulkImporter = bulkImporter;
    this.tableIndex = tableIndex;
  }
  
  public BulkImporter getBulkImporter() {
    return bulkImporter;
  }
  
  public int getTableIndex() {
    return tableIndex;
  }


  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 31-multiplier hash: importer hash h and index 3 give 31*(31+h)+3. A null importer
    // contributes 0, matching equals, which treats two null importers as equal.
    result = prime * result + ((bulkImporter == null) ? 0 : bulkImporter.hashCode());
    result = prime * result + tableIndex;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    BulkTableImport other = (BulkTableImport) obj;
    if (bulkImporter == null) {
      if (other.bulkImporter != null)
        return false;
    } else if (!bulkImporter.equals(other.bulkImporter))
      return false;
    if (tableIndex != other.tableIndex)
      return false;
    return true;
  }
  
  
}
