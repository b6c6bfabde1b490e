package com.id.persistence;

import com.id.shared.FileProperties;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * <p>Holds the disposables SQL maps client, that are read from file.</p>
 */
public class SqlMapHolder {
  private static SqlMapHolder instance = null;

  private Map<String, SqlSessionFactory> sqlMapClients = new HashMap<String, SqlSessionFactory>();

  /**
   * Get the current instance of SQL maps client holder
   * 
   * @return returned SQL maps client holder
   */
  public static synchronized SqlMapHolder getInstance() {
    // Lazy and synchronized, so every thread shares one holder until setInstance swaps it.
    if (instance == null) {
      instance = new SqlMapHolder();
    }
    return instance;
  }

  /**
   * Returns the previous holder so a caller can restore it afterwards.
   */
  protected static synchronized SqlMapHolder setInstance(SqlMapHolder instance) {
    SqlMapHolder backup = SqlMapHolder.instance;

    SqlMapHolder.instance = instance;

    return backup;
  }

  /**
   * Get a sql map for the given resource.
   * 
   * @param resource name of the resource
   * @return returned sql map
   * @throws IOException unable to load SQL-map
   */
  public synchronized SqlSessionFactory getSqlMap(String resource) throws IOException {
    // Synchronized because the cache is a plain HashMap. The private overload relies on this lock
    // and must only be called while it is held.
    return getSqlMap(resource, FileProperties.current());
  }

  /**
   * Get a sql map for the given resource and passes injected properties as additional argument.
   * 
   * @param resource name of the resource
   * @param properties properties to be injected into MyBatis
   * @return returned sql map
   * @throws IOException unable to load SQL-map
   */
  private SqlSessionFactory getSqlMap(String resource, Properties properties) throws IOException {
    SqlSessionFactory sqlMap = null;
    if (resource != null) {
      // One factory per resource name, built once and reused. Properties passed on later calls for
      // an already cached resource are ignored.
      sqlMap = sqlMapClients.get(resource);
      if (sqlMap == null) {
        // A null resource skips loading and returns null.
        Reader reader = Resources.getResourceAsReader(resource);
        try {
          sqlMap = new SqlSessionFactoryBuilder().build(reader, properties);
          // Cached only after a successful build. A failed build leaves no entry, so the next call
          // tries again.
          sqlMapClients.put(resource, sqlMap);
        } finally {
          // Closed even when the build throws.
          reader.close();
        }
      }
    }
    return sqlMap;
  }
}
