/*
 * Database kinds BaseMigration detects from the JDBC URL; each carries a lowercase name returned
 * by getPrefix.
 */
package com.id.persistence.migration;

public enum SupportedDatabase {

  DERBY("derby"), 
  SQLSERVER("sqlserver"), 
  ORACLE("oracle"), 
  H2("h2");
  
  protected String prefix;

  SupportedDatabase( String prefix ) {
    this.prefix = prefix;
  }
  
  public String getPrefix() {
    return prefix;
  }
  
  
}
