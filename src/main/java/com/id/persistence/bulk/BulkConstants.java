/*
 * Integer codes for a table's kind: an entity's own table or a join table.
 */
package com.id.persistence.bulk;

public interface BulkConstants {
  public static final int TABLE_ENTITY = 0;
  public static final int TABLE_JOIN = 1;
}
