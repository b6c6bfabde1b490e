/*
 * Supplies DDL statements per database type as lists of strings: update between two versions,
 * create or drop at one version, and index creation.
 */
package com.id.persistence.migration;

import java.util.List;

public interface DdlScriptProvider {

  List<String> getUpdateScript(SupportedDatabase database, int from, int to);
  List<String> getCreateScript(SupportedDatabase database, int version);
  List<String> getDropScript(SupportedDatabase database, int version); 
  List<String> getCreateIndicesScript(SupportedDatabase database);
}
