package com.id.persistence;

import java.sql.SQLException;

/**
 * An SQL map template with no parameter.
 */
public interface SqlMapTemplate<T> {
  /**
   * Executes the SQL-MAP with the given static parameter.
   * 
   * @return returned object
   * @throws SQLException unable to query data
   */
  T execute() throws SQLException;
}
