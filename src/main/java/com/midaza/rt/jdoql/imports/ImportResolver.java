/*
 * Maps simple class names in a query to fully qualified names. The constructor passes each import
 * of the given collection to declareImport, which records single imports by simple name and
 * on-demand imports by package prefix. resolveClass tries the cache, then single imports, then
 * each on-demand package, then the bare name, loading candidates through the persistence manager's
 * factory. Conflicts and unresolvable names throw RuntimeException.
 */
package com.midaza.rt.jdoql.imports;

import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ImportResolver {

	private Map           singleImports   = new HashMap();
	private Set           onDemandImports = new HashSet();
	private Map           cache           = new HashMap();
	private LocalPersistenceManager pm = null;
	
	public ImportResolver(ImportCollection onParser, LocalPersistenceManager pm){
		this.pm = pm;
		for (Iterator i = onParser.iterator();i.hasNext(); ) {
			Import im = (Import) i.next();	
			declareImport(im.getName());
		}
	}
	
	/**
	 * Keeps the text after the last dot, e.g. "java.util.List" gives "List".
	 */
	private String classOf(String name) {
		int idx = name.lastIndexOf(".");
		if (idx < 0) 
			return name;
		return name.substring(idx + 1, name.length());
	}
	
	public final void declareImport(String name) {
		// For "java.util.*", idx is 9 and length 11, so "java.util" becomes an on-demand package.
		int idx = name.lastIndexOf(".*");
		if (idx == name.length() - 2)
			declareOnDemand(name.substring(0, idx));
		else
			declareSingle(name);		
	}
	
	private void declareOnDemand(String name) {
		onDemandImports.add(name);
	}
	
	private void declareSingle(String name) {
		String key = classOf(name);
		String val = (String) singleImports.get(key);
		
		// Repeating the same full name is allowed; another class with the same simple name throws.
		if (val != null && !val.equals(name)) 
			error("ambiguous declaration of "+name+". Already defined in " 
					+ val + ".");
		singleImports.put(key, name);
	}
	
	private void error(String msg) {
		throw new RuntimeException(msg);
	}
	
	public final String resolveClass(String clazz) {
		
		// qualified classname ?
		if (clazz.lastIndexOf('.') > -1) 
			return clazz;
					
		// Only successful resolutions are cached, because failures throw before the result is
		// stored.
		String resolved = (String) cache.get(clazz);
		if (resolved != null)
			return resolved;
		
		// resolve from single imports
		resolved = (String) singleImports.get(clazz);
		
		// resolve from onDemand imports
		if (resolved == null) {
			for (Iterator i = onDemandImports.iterator(); i.hasNext();) {
				String qClass = (String) i.next() + "." + clazz;
				try { 
					((LocalPersManagerFactory) pm.getPersistenceManagerFactory()).loadUserClass(qClass);
					// Two packages yielding a loadable class make the name ambiguous, so it throws
					// rather than pick one.
					if (resolved != null)
						error("Ambiguous class name " + qClass + " and " + resolved); 
					else
						resolved = qClass;
				}
				catch(ClassNotFoundException _eat_) { 
				}
			}			
		}
		
		// resolve as absolute name
		if (resolved == null) {
			try { 
				((LocalPersManagerFactory) pm.getPersistenceManagerFactory()).loadUserClass(clazz);
				resolved = clazz;			
			}
			catch(ClassNotFoundException _eat_) { }
		}

		// not resolvable
		if (resolved == null) 
			error("Class not found " + clazz);
					
		cache.put(clazz, resolved);			
		return resolved;
	}
}
