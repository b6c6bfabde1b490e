package com.midaza.product;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.version.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 ** A Product represents a product configuration of some FastObjects release.
 ** Products are addressed through a short name (like "j1").
 * 
 */
public abstract class Product
{
    /**
     ** Constants representing the names of different options.
     */
    public static final String
	CORE = "Core",
	COLLECTIONS = "FastObjects Collections",
	EVENT = "Event Services",
	LOGGING="Logging Services",
	XML="XML Import/Export",
	GENERIC="Generic Support",
	LOCAL_SERIAL="Serialization Support",
	REMOTE_SERIAL="Remote Serialization Support",
	OBJECT_MGR="Object Manager",
	CONCURRENCY="Concurrency Support",
	SAFETY="Safety Services",
	INDEXING="Admin: Indices",
	VERSIONING="Admin: Versioning",
	PGWS="Pagewise (pgws)",
	GLBS="Global Stack (glbs) - deprecated",
	ADLER_CHECKSUM="Adler32 checksums",
	CRC32_CHECKSUM="CRC32 checksums",

	BOOLEAN_ITERATORS = "Boolean Iterators",
	WEAK_TAO = "Weak References for Personal Java (TAO VM)",
	WEAK_JDK12 = "Weak References for JDK12",
	WEAK_STRONG = "No Weak References",

	JDO="The JDO API Binding",
	JDOQL="Support for the JDO Query Language",
	ODMG="The ODMG API Binding",

	CLASSHELPER_JDK11 = "Classloading for JDK11",
	CLASSHELPER_JDK12 = "Classloading for JDK12",
	CLASSHELPER_PJ = "Classloading for Personal Java",
	
	COMPONENT_PACKAGE = "com.midaza.product.component";

    /**
     ** The name of the ODMG package in the JAR.
     **/
    public static final String ODMG_PACKAGE = "odmg";
    /**
     ** The name of the JDO package in the JAR.
     **/
    public static final String JDO_PACKAGE = "jdo";
    /**
     * The name of the package in the JAR holding components shared by both bindings: weak
     * references and class helpers.
     */
    public static final String COMMON_PACKAGE = "common";

    public boolean parallel = false;

    /**
     ** Returns an internal name for this Product using the form
     ** "EnglishCoreName". 
     **/
    public abstract String getInternalName();


    /**
     ** Returns a name for this product that is English text, suitable
     ** for display.
     **/
    public String getFullName() {
	return "FastObjects " + getShortName();
    }

    /**
     ** Returns an internal name of this product of the form "EnglishName".
     ** This is usally written into the class, etc. It should be the same
     ** as the backend name.
     **/
    public abstract String getShortName();

    /**
     ** Returns an internal name of this product of the form "EnglishName".
     ** This is usally written into the class, etc.
     **/
    public String getBackendName() {
	return getInternalName();
    }


    /**
     * Whether this product can register itself in the GUI
     **/
    
    public boolean enhancerCanRegister() {
	return true;
    }

    /**
     * Whether this product implements nullArraysAsNull
     **/
    public boolean nullArraysAsNull() {
	return true;
    }

    /**
     * The directory in the user's home directory containing persistent product
     * configuration.
     * @return name of the home directory
     **/
    public String getUserDirFileName()
    {
      return ".fastObjects";
    }
    /**
     * Return the home directory on disk for this physical user.
     * @return File whose path is home/user  
     */
    public final File getPersistentUserDir()
    {
       // Resolved on every call from user.home; the directory need not exist.
       String user_home = System.getProperty("user.home");
       File user_dir = new File(user_home,getUserDirFileName());
       return user_dir;
    }
    
    public File getLibDir(File install) {
        return new File(install, "lib");
    }
    
    public File getRuntimeLibDir(File install) {
        // E.g. install dir X gives X/runtime/lib, where getLibDir gives X/lib.
        return new File(new File(install, "runtime"), "lib");
    }

    public String toString()
    { return getFullName(); }

    /**
     * Component name to Deployable, filled only through registerComponent.
     */
    HashMap allComponents = new HashMap();

    /**
     * Get all the deployables installed for this product installation
     * @return array of Deployables installed locally
     */

    public Deployable[] getDeployables() {
	// HashMap order, so callers must not rely on the order of the result.
	return (Deployable[])allComponents.values().toArray(new Deployable[0]);
    }

    private Deployable core;
    private Deployable api;
    public Deployable[] getRequiredDeployables() {
      // Always a one-element array. Its element is null when createDBCore returned null.
      return new Deployable[] {core};
    }

    public boolean hasComponent(String component) {
	return allComponents.containsKey(component);
    }

    public  Deployable getComponent(String component) {
	return (Deployable)allComponents.get(component);
    }
    
    protected void setCore(Deployable d) {
      core = d;
      registerComponent(core);
    }
    protected void setAPI(Deployable d) {
      api = d;
      registerComponent(api);
    }
    protected void registerComponent(Deployable d) {
      if (d != null) {
        // Keyed by getName, so a later component with the same name replaces an earlier one. Null
        // means not installed and is skipped.
        allComponents.put(d.getName(), d);
      }
    }
    protected void initDeployables() {
      // Core comes first, then exactly one API binding: ODMG when its API class loads, otherwise
      // JDO. Components whose classes are absent are left out silently.
      setCore(createDBCore());
      if (hasODMGBindingSupport()) {
	setAPI(initComponent(ODMG_PACKAGE, "API"));
	registerComponent(initComponent(ODMG_PACKAGE, "Collections"));
	registerComponent(initComponent(ODMG_PACKAGE, "Event"));
	registerComponent(initComponent(ODMG_PACKAGE, "Generic"));
	registerComponent(initComponent(ODMG_PACKAGE, "LocalSerial"));
	registerComponent(initComponent(ODMG_PACKAGE, "RemoteSerial"));
	registerComponent(initComponent(ODMG_PACKAGE, "Logging"));
	registerComponent(initComponent(ODMG_PACKAGE, "Safety"));
	registerComponent(initComponent(ODMG_PACKAGE, "XML"));
	// When the JDK11 weak adapter loads, the JDK11 object manager with strong references is used;
	// otherwise the JDK12 variants.
	if (isForJDK11()) {
	  registerComponent(initComponent(ODMG_PACKAGE, "ObjectManagerJDK11"));
	  registerComponent(initComponent(COMMON_PACKAGE, "WeakStrong"));
	}
	else {
	  registerComponent(initComponent(ODMG_PACKAGE, "ObjectManagerJDK12"));
	  registerComponent(initComponent(COMMON_PACKAGE, "WeakJDK12"));
	}	  
      }
      else {
	setAPI(initComponent(JDO_PACKAGE, "API"));
	registerComponent(initComponent(JDO_PACKAGE, "BooleanIterators"));
	registerComponent(initComponent(JDO_PACKAGE, "Event"));
	registerComponent(initComponent(JDO_PACKAGE, "Safety"));
	registerComponent(initComponent(JDO_PACKAGE, "JDOQL"));
	registerComponent(initComponent(JDO_PACKAGE, "XML"));
	Deployable weakJDO = initComponent(COMMON_PACKAGE, "WeakTAO");
	
	// WeakTAO wins when present. WeakJDK12 is only the fallback, and may itself be absent.
	if (weakJDO == null) {
	  weakJDO = initComponent(COMMON_PACKAGE, "WeakJDK12");					   
	}
	registerComponent(weakJDO);
      }
      
      // Now add the class helpers, though they arent __strictly__ components

      Deployable classHelper = initComponent(COMMON_PACKAGE, "ClassHelper11");
      if (classHelper != null) {
	registerComponent(classHelper);
      }

      // Registered independently of ClassHelper11, so both can be present at once.
      classHelper = initComponent(COMMON_PACKAGE, "ClassHelper12");
      if (classHelper != null) {
	registerComponent(classHelper);
      }
 
    }
    
    protected abstract Deployable createDBCore();
    
    protected Deployable initComponent(String product, String component) {
      Deployable d = null;
      
      // E.g. ("odmg", "API") gives "com.midaza.product.component.odmg.API".
      final String compClass = COMPONENT_PACKAGE + "." + product + "." + component;
      try {
	Class clazz = Class.forName(compClass);
	// A missing class yields null. A class that is present but can't be instantiated is an error,
	// and so is one that isn't a Deployable (ClassCastException).
	d = (Deployable)clazz.newInstance();
      }
      catch (ClassNotFoundException cnfe) {
	// Ignore error, the component is not installed
      } 
      catch (InstantiationException e) {
	throw BindingSupport.getBindingSupport().poetException("Could not load component '" + compClass + "'", e).Throw();
      }
      catch (IllegalAccessException e) {
	throw BindingSupport.getBindingSupport().poetException("Could not load component '" + compClass + "'", e).Throw();
      }
      
      return d;
    }
    

    /**
     ** Returns a list of logical suffixes for database files.
     **/
    public abstract String[] getDatabaseExtensions();

    /**
     ** Returns whether or not this product can have multi-file databases.
     **/
    public abstract boolean canHaveMultifileDatabases();

    /**
     ** Returns whether or not this product supports named objects.
     **/
    public abstract boolean hasNamedObjects();
    public abstract boolean isObfuscated();

    /**
     ** Returns whether or not FastObjects export_full_xml has meta data.
     **/
    public abstract boolean hasXMLMetaData();

    /** 
     ** Returns whether or not this product supports index unlimited
     ** significance. 
     **/
    public abstract boolean hasUnlimitedIndexSignificance();

    /**
     ** Returns whether or not this product has database dictionary support.
     **/
    public abstract boolean hasDictionary();


    /**
     * Every jar-name getter is final and builds on this prefix, e.g. short name S gives
     * "FastObjects_S_SDK.jar". Overriding the prefix renames them all together.
     */
    protected String getJarPrefix() {
	return "FastObjects_" + getShortName() + "_";
    }
    public final String getSdkJarName() {
      return getJarPrefix() + "SDK.jar";
    }
    
    public final String getJDORuntimeJar() {
	return getJarPrefix() + "JDO.jar";
    }

    public final String getODMGRuntimeJar() {
	return getJarPrefix() + "ODMG.jar";
    }

    public final String getODMG_MSRuntimeJar() {
	return getJarPrefix() + "ODMG_MS.jar";
    }

    public final String getJDO_PJRuntimeJar() {
	return getJarPrefix() + "JDO_PJ.jar";
    }

    public final String getJDOQLRuntimeJar() {
	return getJarPrefix() + "JDOQL.jar";
    }

    public final String getJDOQL_PJRuntimeJar() {
	return getJarPrefix() + "JDOQL_PJ.jar";
    }

    public final String getJDOAdapterJar() {
	return getJarPrefix() + "JDO_Adapter.rar";
    }

    public String[] getJDORuntimeJarNames() {
	// The JDO runtime always lists the separate jdo.jar next to the product jar.
	return new String[] { getJDORuntimeJar(), "jdo.jar" };
    }

    public String[] getODMGRuntimeJarNames() {
	return new String[] { getODMGRuntimeJar() };
    }

    public String getJBuilderJDOLibraryName() {
	return "FastObjects_" + getShortName() + "_JDO_Runtime";
    }
    public String getJBuilderODMGLibraryName() {
	return "FastObjects_" + getShortName() + "_ODMG_Runtime";
    }

    public boolean isNavajoPostInstall() {
	return false;
    }

    public boolean isOssPostInstall() {
	return false;
    }

    // Strips a trailing ".jar" or ".rar" extension
    private String wo(String name) {
      // E.g. "FastObjects_S_JDO.jar" becomes "FastObjects_S_JDO". Both checks run, so a name
      // ending ".rar.jar" loses both suffixes.
      if (name.endsWith(".jar")) {
	name = name.substring(0, name.length() - 4);
      }
      if (name.endsWith(".rar")) {
	name = name.substring(0, name.length() - 4);
      }
      return name;
    }

    private Properties getProperties() {
      // Two key families per product. For short name S, "jar.name.S.jdo" maps to
      // "FastObjects_S_JDO" and "name.S.jdo.jar" to "FastObjects_S_JDO.jar". The ms keys append
      // "ms" directly, giving "jar.name.Sms.odmg".
      Properties props = new Properties();
      String shortName = getShortName();
      props.put("jar.name."+shortName+".jdo", wo(getJDORuntimeJar()));
      props.put("jar.name."+shortName+".jdo_pj", wo(getJDO_PJRuntimeJar()));
      props.put("jar.name."+shortName+".jdoql", wo(getJDOQLRuntimeJar()));
      props.put("jar.name."+shortName+".jdoql_pj", wo(getJDOQL_PJRuntimeJar()));
      props.put("jar.name."+shortName+".jdo_adapter", wo(getJDOAdapterJar()));
      props.put("jar.name."+shortName+".odmg", wo(getODMGRuntimeJar()));
      props.put("jar.name."+shortName+"ms.odmg", wo(getODMG_MSRuntimeJar()));

      props.put("name."+shortName+".jdo.jar", getJDORuntimeJar());
      props.put("name."+shortName+".jdo_pj.jar", getJDO_PJRuntimeJar());
      props.put("name."+shortName+".jdoql.jar", getJDOQLRuntimeJar());
      props.put("name."+shortName+".jdoql_pj.jar", getJDOQL_PJRuntimeJar());
      props.put("name."+shortName+".jdo_adapter.rar", getJDOAdapterJar());
      props.put("name."+shortName+".odmg.jar", getODMGRuntimeJar());
      props.put("name."+shortName+"ms.odmg.jar", getODMG_MSRuntimeJar());
      return props;
    }


    /**
     ** Returns any addition JARs that should be included whenever this
     ** product is used.
     **/
    public String[] getAdditionalJarNames() {
	return new String[] { "jbcl3.1" };
    }

    /**
     ** Returns whether or not this product supports in-memory databases.
     **/
    public boolean inMemoryDatabase() {
	return true;
    }

    /**
     ** Returns whether or not this product supports indexing at runtime.
     **/
    public boolean indexAtRuntime() {
	return true;
    }

    /**
     ** Returns whether or not this implements nested transactions.
     **/
    public boolean nestedTransactions() {
	return true;
    }

    /**
     ** Returns whether or not this product allows isolation level
     ** configuration of transactions.
     **/
    public boolean configurableIsolationLevels() {
	return true;
    }

    /**
     ** Returns whether or not this product supports transaction priorities.
     **/
    public boolean transactionPriorities() {
	return true;
    }


    /**
     ** Returns whether or not this product supports XML import/export.
     **/
    public boolean xmlImportExport() {
	return true;
    }

    /**
     ** Returns whether or not this product implements shadow databases.
     **/
    public boolean shadowDatabases() {
	return true;
    }


    /**
     ** Returns whether or not this product supports database backups.
     **/
    public boolean databaseBackups() {
	return true;
    }

    /**
     ** Returns whether or not this product supports runtime enhancement.
     **/
    public boolean runtimeEnhancement() {
	return true;
    }
    /**
     ** Returns whether or not this product includes deployment tools.
     **/
    public boolean deploymentTools() {
	return true;
    }
    /**
     ** Returns whether or not this product includes the options editor.
     **/
    public boolean optionsEditor() {
	return true;
    }
	
    /**
     ** Returns whether or not this product implements parallel transactions.
     **/
    public boolean parallelTransactions() {
	return true;
    }

    /**
     ** Returns whether or not this product implements locking transactions.
     **/
    public boolean lockingTransactions() {
	return true;
    }

    /**
     ** Returns whether or not this product includes the database check
     ** utility.
     **/
    public boolean databaseCheck() {
	return true;
    }

    /**
     ** Returns whether or not this product supports version chains.
     **/
    public boolean versionSupport() {
	return true;
    }

    /**
     ** Returns whether or not this product supports lock modes.
     **/
    public abstract boolean hasLockModes();
    /**
     ** Returns whether or not this product supports locked blocks and
     ** an object cache.
     **/
    public abstract boolean hasBlocksAndCache();

    /**
     ** Returns whether or not this product supports compound indexes.
     **/
    public boolean compoundIndexes() {
	    return true;
    }

    /**
    ** Returns whether or not this product supports the optimistic blocking
    ** [version checking] feature  
    **/
    public boolean optimisticLocking() {
	return true;
    }    

    /**
     ** Returns any additional copy right text you might want to include.
     **/
    public String additionalCopyright() {
	return "";
    }



    /**
     * Maps a short name to its product class, e.g. "j1" gives "com.midaza.product.j1.J1Product".
     */
    static String getProductClassName(String shortName) {
	return "com.midaza.product." + shortName.toLowerCase() + 
	    "." + shortName.toUpperCase() + "Product";
    }

    /**
     * Skips the classpath check and tolerates several products, taking the first in scan order.
     * Throws only when none was found.
     */
    public static final Product getOrGuessProduct() throws DetermineException {
	if (productList.size() == 0) {
	    throw new DetermineException("No FastObjects product in CLASSPATH.");
	}
	return (Product)productList.get(0);
    }

    public static final Product get() throws DetermineException {
	// First check the classpath contents, only once.
	synchronized (Product.class) {
	    // Acts as a flag, set to 1 only after checkClasspath returns. If it throws, the flag stays
	    // unset and the next call checks again.
	    if (classPathCheckOnceCount != 1) {
		ClassPathChecker.checkClasspath();
		classPathCheckOnceCount=1;
	    }
	}

	// Exactly one product is required. None, or several, throws DetermineException, and the
	// message lists the products found.
	switch (productList.size()) {
	case 0:
	    throw new DetermineException("No FastObjects product found in CLASSPATH");
	case 1:
	    return (Product)productList.get(0);
	default:
	    throw new DetermineException("More than one FastObjects product found in CLASSPATH. " +
					 productList.toString());
	}
    }

    /**
     * Returns a fresh array in scan order. It is empty, not an exception, when no product was
     * found.
     */
    public static final Product[] getAvailableProducts() throws DetermineException {
	Product[] products = new Product[productList.size()];
	for (int i = 0; i<productList.size(); i++) {
	    products[i] = (Product)productList.get(i);
	}
	return products;
    }		

    private static final void addProductIfPresent(List products, String shortName)
	throws DetermineException {
	String className = getProductClassName(shortName);
	try {
	    // Needs an accessible no-argument constructor. Any other failure, including one thrown by
	    // the product's constructor, becomes a DetermineException that carries only the message.
	    Product p = (Product)Class.forName(className).newInstance();
	    products.add(p);
	}
	catch (ClassNotFoundException e) {
	    // squash this exception, it is expected
	}
	catch (Throwable e) {
	    throw new DetermineException("Could not instantiate Product: " + e.getMessage());
	}
    }

    // Takes a look at what APIs a product has
    public boolean hasODMGBindingSupport() {
      // Class.forName also initializes the class. The result picks which binding's components
      // initDeployables registers.
      try {
	Class clazz = Class.forName(COMPONENT_PACKAGE+"."+ODMG_PACKAGE+".API");
	return true;
      }
      catch (ClassNotFoundException e) {
	return false;
      }
    }
    protected boolean isForJDK11() {
      // Decided solely by whether the JDK11 weak adapter class can be loaded.
      try {
	Class odmg11 = Class.forName("com.midaza.rt.db.weak.jdk11.AdapterImpl");
	return true;
      }
      catch (ClassNotFoundException e) {
	return false;
      }
    }

    protected boolean isForTAO() {
      try {
	Class odmg11 = Class.forName("com.midaza.rt.db.weak.tao.AdapterImpl");
	return true;
      }
      catch (ClassNotFoundException e) {
	return false;
      }
    }

    public abstract String getDefaultQuery();

/**
 * Unchecked, so callers are not forced to catch it despite the throws clauses.
 */
public static class DetermineException extends RuntimeException {
    public DetermineException(String message) {
	super(message);
    }
}


    public static void main(String[] args) throws Exception {

        // Writes the merged properties of every scanned product to the file named by the first
        // argument, or to standard output. The version number is the header, and standard output
        // is left open.
        OutputStream os = System.out;
        if (args.length > 0) {
            os = new FileOutputStream(new File(args[0]));
            System.out.println("Generating props in " + args[0]);
        }
	Properties p = new Properties();
	for (Iterator pi = productList.iterator();pi.hasNext();) {
	    Product product = (Product)pi.next();
	    Properties q = product.getProperties();

	    Enumeration keys = q.keys();
	    while (keys.hasMoreElements()) {
		Object key = keys.nextElement();
		// Keys carry the short name, so products overwrite each other only if two share one.
		p.put(key, q.get(key));
	    }
	}
	p.save(os, Version.getVersionInfo().getVersionNumberAsString());
	if (os != System.out) {
	    os.close();
	}
    }

    private static Product theInstance = null;
    private static Object sync = new Object();
    private static int classPathCheckOnceCount = 0;
    /**
     * Must stay above the static block. Static initializers run in textual order, and that block
     * adds to this list.
     */
    static ArrayList productList = new ArrayList();

    // Collect the products found on the classpath
    static {
	String foo;
	// The poet.debug.force property names one short name and replaces the built-in list entirely.
	if ((foo = System.getProperty("poet.debug.force", null)) != null) {
	    addProductIfPresent(productList, foo);
	}
	else {
	    addProductIfPresent(productList, "j1");
	    addProductIfPresent(productList, "j2");
	    addProductIfPresent(productList, "e7");
	    addProductIfPresent(productList, "t7");
	}
    }

    /**
     * Runs initDeployables while the object is still being constructed, so overrides in a
     * subclass, createDBCore among them, see that subclass's fields at default values, not their
     * initializers.
     */
    protected Product() {
      initDeployables();
    }
}
