/*
 * Adapts server administration calls to a native admin handle created for the factory URL's host
 * and its POET backend properties. Every operation passes that handle to a ServerAdminMethods call
 * and converts a backend failure through the factory's binding support; close releases the handle.
 * Results come back either as return values or through small arrays the native call fills, which
 * are then wrapped as a Date, a TestServerResult or client info objects.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.admin.TestServerResult;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.ServerAdminMethods;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.ServerAdministrationAdapter;
import com.midaza.rt.util.misc.PropertiesHelper;

import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * 
 * @exclude Excluded from public JavaDoc
 */
public class POETServerAdministration implements ServerAdministrationAdapter {
  private LocalPersManagerFactory pmf;
  private long serverAdminHdl = 0;

  public POETServerAdministration(LocalPersManagerFactory pmf) {
    this.pmf = pmf;
    try {
      String host = pmf.getURL().getHost();
      Properties props = pmf.getBackendProperties("POET");
      String[] keys = PropertiesHelper.keys(props);
      String[] values = PropertiesHelper.values(props);
      // Properties travel as parallel key and value arrays with their lengths, a null array giving
      // length 0.
      serverAdminHdl = ServerAdminMethods._construct(host, keys, keys != null ? keys.length : 0, values, values != null ? values.length : 0);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
  }

  /**
   * Destructs the handle at most once: it is zeroed only after success, so a repeat call does
   * nothing and a failed call can be tried again.
   */
  public void close() {
    if (serverAdminHdl != 0) {
      try {
        ServerAdminMethods._destruct(serverAdminHdl);
        serverAdminHdl = 0;
      } catch (LibraryRuntimeException e) {
        throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
      }
    }
  }

  /**
   * The iterator must come from getAllClients; any other type fails the cast with
   * ClassCastException.
   */
  public void close(Iterator it) {
    try {
      ((POETClientInfoIterator) it).close();
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
  }

  public void shutDown(int shutDownMode) {
    try {
      ServerAdminMethods._shutDown(serverAdminHdl, shutDownMode);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
  }

  public Iterator getAllClients() {
    Iterator iter = null;
    try {
      // The native process list handle is handed to the iterator, which close(Iterator) later
      // closes.
      long iterHdl = ServerAdminMethods._listAllProcesses(serverAdminHdl);
      iter = new POETClientInfoIterator(iterHdl);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
    return iter;
  }

  public Object getClient(int pid) {
    POETClientInfo clientInfo = null;
    
    try {
      long clientInfoHdl = ServerAdminMethods._listProcess(serverAdminHdl, pid);
      // The native info handle is disposed right after the POETClientInfo is built, so the
      // returned object must not use that handle afterwards.
      clientInfo = new POETClientInfo(clientInfoHdl);
      ServerAdminMethods._disposeProcessInfo(clientInfoHdl);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
    
    return clientInfo;
  }

  public void killClient(int clientID) {
    try {
      ServerAdminMethods._killProcess(serverAdminHdl, clientID);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
  }

  public int getVerbose() {
    int verbose = 0;
    try {
      // Reads the level by passing -1 to the same native call setVerbose uses and returning what
      // it reports.
      verbose = ServerAdminMethods._setVerbose(serverAdminHdl, -1);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
    return verbose;
  }

  public void setVerbose(int verbose) {
    try {
      ServerAdminMethods._setVerbose(serverAdminHdl, verbose);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
  }

  public void changeThreadCount(int threadType, int newMaxThreadCount) {
    try {
      ServerAdminMethods._changeThreadCount(serverAdminHdl, threadType, newMaxThreadCount);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
  }

  public void debug(String debugString) {
    try {
      ServerAdminMethods._debug(serverAdminHdl, debugString);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
  }

  public Date getSystemTime() {
    // The native call fills these six ints, which TypeConverter then turns into a Date.
    int[] poetDate = new int[6];
    try {
      ServerAdminMethods._getSystemTime(serverAdminHdl, poetDate);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
    return TypeConverter.poetDateToDate(poetDate);
  }

  public void registerLicense(String licenseKey) {
    try {
      ServerAdminMethods._registerLicense(serverAdminHdl, licenseKey);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
  }

  public void unregisterLicense(int argument) {
    try {
      ServerAdminMethods._unregisterLicense(serverAdminHdl, argument);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
  }

  public int getNumberOfRegisteredLicenses() {
    int numberOfLicenses = 0;
    try {
      numberOfLicenses = ServerAdminMethods._getNumberOfRegisteredLicenses(serverAdminHdl);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
    return numberOfLicenses;
  }

  public String getRegisteredLicense(int licNo) {
    String licenseKey = null;
    try {
      licenseKey = ServerAdminMethods._getRegisteredLicense(serverAdminHdl, licNo);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
    return licenseKey;
  }

  public Object testServer(int type, int threads) {
    // One-element arrays serve as output parameters the native call fills with the test's metric
    // and status.
    double[] metric = new double[1];
    int[] status = new int[1];

    try {
      ServerAdminMethods._testServer(serverAdminHdl, type, threads, metric, status);
    } catch (LibraryRuntimeException e) {
      throw ExceptionConverter.convert(e, pmf.bindingSupport()).Throw();
    }
    return new TestServerResult(metric[0], status[0]);
  }
}
