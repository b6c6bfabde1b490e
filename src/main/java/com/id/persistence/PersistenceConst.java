package com.id.persistence;

/**
 * Holds constants of the persistence module.
 */
public interface PersistenceConst {
  /**
   * A constant delivering that the database is an SQL server.
   */
  public static final int DATABASE_SQLSERVER = 0;
  /**
   * A constant delivering that the database is a derby server.
   */
  public static final int DATABASE_DERBY = 1;
  /**
   * A constant delivering that the database is an oracle server.
   */
  public static final int DATABASE_ORACLE = 2;
  
  /**
   * The suffix of read only persistence units.
   */
  public static final String PERSISTENCE_UNIT_READONLY_SUFFIX = "_readonly";

  /**
   * Name of the TEST entity manager to handle TEST related tasks.
   */
  public static final String ENTITY_MANAGER_TEST = "test";

  /**
   * Name of the SCORER entity manager to handle SCORER related tasks.
   */
  public static final String ENTITY_MANAGER_SCORER = "scorer";

  /**
   * Name of the SCORER readonly entity manager to handle SCORER related tasks in a readonly mode.
   */
  public static final String ENTITY_MANAGER_SCORER_READONLY = "scorer_readonly";

  /**
   * Name of the PHARAMAPROPS entity manager to handle PHARAMAPROPS related tasks.
   */
  public static final String ENTITY_MANAGER_PHARMAPROPS = "pharmaprops";

  /**
   * Name of the MIGRATION entity manager to handle MIGRATION related tasks.
   */
  public static final String ENTITY_MANAGER_MIGRATION = "migration";

  /**
   * Name of the USERCONCEPTS entity manager to handle USERCONCEPTS related tasks.
   */
  public static final String ENTITY_MANAGER_USERCONCEPTS = "userconcepts";

  /**
   * Name of the USERCONCEPTS_READONLY entity manager to handle USERCONCEPTS related tasks in a readonly mode.
   */
  public static final String ENTITY_MANAGER_USERCONCEPTS_READONLY = "userconcepts_readonly";

  /**
   * Name of the ACCESSCONTROL entity manager to handle ACCESSCONTROL related tasks.
   */
  public static final String ENTITY_MANAGER_ACCESSCONTROL = "accesscontrol";
}
