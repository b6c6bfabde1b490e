package com.midaza.rt.service;

/**
 * Factory for spawning service instances.
 * This class implements the lookup logic for service
 * locations, the actual location logic is performed based
 * on available classes in the class loader namespace
 * of the current application.
 */
public final class ServiceFactory {
  private ServiceFactory() {}
  
  private static Service produce( String classname ) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
    return (Service)Class.forName( classname ).newInstance();
  }
  
  /**
   * Creates a new service instance.
   */
  public static Service create( String moduleName ) {
    // The module name is lowercased and colons become package dots, e.g. "Foo:Bar" gives
    // com.midaza.rt.service.foo.bar.Service.
    String cn = "com.midaza.rt.service." + moduleName.toLowerCase().replace(':','.') + "." + "Service";
    
    // Any failure to load or instantiate falls through to the alternate location.
    try {
      return produce( cn );
    } catch( IllegalAccessException e ) {
    } catch( InstantiationException e ) {
    } catch( ClassNotFoundException e ) {
    } catch( NoClassDefFoundError e ) { }

    /* fall back to the alternate package location */
    cn = "COM.POET.service." + moduleName.toLowerCase().replace(':','.') + "." + "Service";
    
    try {
      return produce( cn );
    } catch( IllegalAccessException e ) {
    } catch( InstantiationException e ) {
    } catch( ClassNotFoundException e ) { }
    
    // Returns null when neither location yields a service, so callers must check for it.
    return null;
  }
}
