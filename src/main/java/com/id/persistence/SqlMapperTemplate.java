package com.id.persistence;

/**
 * An SQL mapper template executed with a mapper.
 */
public interface SqlMapperTemplate<T, M> {
  /**
   * Executes the SQL-MAP with the given mapper.
   * 
   * @param sqlMapper the mapper to execute with
   * @return returns the SQL mapper result
   */
  T execute(M sqlMapper);
}
