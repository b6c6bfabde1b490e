/*
 * Contract for a cancellable maintenance run of a chosen type that reports progress, optionally
 * works on a given database, and returns a list.
 */
package com.id.shared;

import com.id.shared.gui.misc.ProgressListener;
import com.midaza.odmg.Database;

import java.util.List;

public interface MaintainInterface
{
  /**
   * Values passed as the type argument of maintain.
   */
  final int DEFAULT_MAINTAIN = 0;
  final int AUTOFIX_MAINTAIN = 1;
  final String LOG_PATH = "Logs/Maintain";
  
  List<?> maintain(int type, ProgressListener progressListener);
  
  List<?> maintain(int type, ProgressListener progressListener, Database db);
  
  boolean isAbortMaintain();
  
  void abortMaintain();
}
