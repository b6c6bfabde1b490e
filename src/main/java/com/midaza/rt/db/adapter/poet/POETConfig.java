/*
 * Opens one process-wide backend configuration from the factory's properties and keeps its handle
 * in static fields shared by all instances. configInitialized is null while nothing is open and ""
 * once opened, in which case SetConfigInformation does nothing more. CleanUp closes the handle and
 * resets the flag, so the next SetConfigInformation opens afresh. SetConfigSection writes into the
 * current handle and so needs a prior SetConfigInformation.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.ConfigMethods;
import com.midaza.rt.backend.poet.LibraryException;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.ConfigAdapter;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.util.misc.PropertiesHelper;

import java.util.Properties;

final public class POETConfig
  implements ConfigAdapter
{
  static private Object syncObject = new Object();
  static private String configInitialized = null;
  static private long configHandle = 0;

  /** constructor */
  public POETConfig()
  { 
  }

  public void SetConfigInformation(String _name, LocalPersManagerFactory mfg)
  {
    // The arrays come from a private copy of the properties; null arrays are passed with length 0.
    Properties p = (Properties) mfg.getBackendProperties("POET").clone();
    String[] keys = PropertiesHelper.keys(p);
    String[] vals = PropertiesHelper.values(p);
    try
      {
        synchronized (POETConfig.syncObject) // only one initialization at once 
          {
            if (POETConfig.configInitialized == null)
              {
                POETConfig.configHandle = ConfigMethods._open(_name, keys, keys != null ? keys.length : 0, 
                                                              vals, vals != null ? vals.length : 0);
                // If adding the config tree fails the handle is closed and configInitialized stays
                // null, so a later call retries from scratch.
                boolean treeAdded = false;
                try
                  {
                    ConfigMethods._addConfigTree(POETConfig.configHandle);
                    treeAdded = true;
                  }
                finally
                  {
                    if (!treeAdded)
                      ConfigMethods._close(POETConfig.configHandle);
                  }
                POETConfig.configInitialized = "";
              }
            else if (!POETConfig.configInitialized.equals(""))
              throw BindingSupport.getBindingSupport().runtime("Configuration already initialized for " + POETConfig.configInitialized).Throw();
          }
      }
    catch (final LibraryRuntimeException e)
      {
        throw com.midaza.rt.db.adapter.poet.ExceptionConverter.convert(e, BindingSupport.getBindingSupport()).Throw(); 
      }	
    catch (final LibraryException e)
      {
        throw com.midaza.rt.db.adapter.poet.ExceptionConverter.convert(e, BindingSupport.getBindingSupport()).Throw(); 
      }
  }

  public void CleanUp()
  {
    synchronized (POETConfig.syncObject) 
      {
        if (POETConfig.configInitialized != null)
          {
            ConfigMethods._close(POETConfig.configHandle);
            POETConfig.configInitialized = null;
          }
      }
  }
	
  /**
   * Uses configHandle without locking or checking initialization; a null prop or _class_extent
   * throws NullPointerException on .length.
   */
  public void SetConfigSection(String prop[], String val[], String _class_extent[])
  {
    try
      {
        ConfigMethods._setSection(POETConfig.configHandle, prop, val, prop.length, _class_extent, _class_extent.length);
      }
    catch (final LibraryRuntimeException e)
      {
        throw com.midaza.rt.db.adapter.poet.ExceptionConverter.convert(e, BindingSupport.getBindingSupport()).Throw(); 
      }
    catch (final LibraryException e)
      {
        throw com.midaza.rt.db.adapter.poet.ExceptionConverter.convert(e, BindingSupport.getBindingSupport()).Throw(); 
      }
  }
}
