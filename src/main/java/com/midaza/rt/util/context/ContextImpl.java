/*
 * Keeps a context in memory by forwarding each read, write, delete and listing call to one
 * ContextTree. It also records which keys were weakly assigned and collects the parse warnings
 * raised while the parser in Context fills it.
 */
package com.midaza.rt.util.context;

import com.midaza.rt.net.URL;
import com.midaza.rt.util.misc.FileLocation;
import com.midaza.rt.util.misc.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/*
 * Main ContextImplementation.
 */
public final class ContextImpl extends Context {

	/* the physical implementation */
	private final ContextTree imp = new ContextTree();
	
	/** The set of weakly assigned all keys. */
	private Set weaklyAssignedKeys = new HashSet();
	
	/** List of parse warnings. */
	private List parseWarnings = new ArrayList();
	

	ContextImpl() {
	}


	public String get(String[] section, String key, String defaultValue) throws ContextException {
		return imp.get(section, key, defaultValue);
	}
	
	public FileLocation getFileLocation(String[] section, String key){
		return imp.getFileLocation(section, key);
	}


	public void set(String[] section, String key, String value, FileLocation fileLocation) throws ContextException {
		imp.set(section, key, value, fileLocation);
	}
	
	public void delete(String[] section) throws ContextException{
		imp.delete(section);
	}

	public Properties getKeyValuePairs(String[] section) throws ContextException {
		return imp.getKeyValuePairs(section);
	}

	
	public Set getSubsectionNames(String[] section) throws ContextException {
		return imp.getSubsectionNames(section);
	}

	public Properties getSection(String[] section) throws ContextException {
	   return imp.getSection(section);
	}

	
	public void close() throws ContextException {
		imp.close();
	}
	
	/**
	 * The path carries this object's hash code, so separate in-memory contexts usually get
	 * distinct URLs, which getSubContext extends with a section suffix.
	 */
	public URL getURL(){
		return new URL(
			"memory",null,"context"+hashCode(),null, null,-1);
	}

	protected void markWeaklyAssigned(String[] sectionPath, String key, boolean weakAssignment) 
				throws ContextException {
		// Passing false removes the mark, so a later plain assignment makes the key strong again
		// and re-enables the duplicate-value warning.
		if (weakAssignment)
			weaklyAssignedKeys.add(weakKey(sectionPath, key));
		else
			weaklyAssignedKeys.remove(weakKey(sectionPath, key));
	}

	/**
	 * Lowercasing with a fixed English locale makes marks case-insensitive, matching ContextTree's
	 * equalsIgnoreCase lookups regardless of the default locale.
	 */
	private static String weakKey(String[] sectionPath, String key) {
		return ContextUtilities.collate(sectionPath, key).toLowerCase(Locale.ENGLISH);
	}
	
	protected boolean isWeaklyAssigned(String[] sectionPath, String key) 
			throws ContextException {
		return weaklyAssignedKeys.contains(weakKey(sectionPath, key));
	}	
	
	protected void issueParseWarning(Message message) {
		parseWarnings.add(message);
	}
	
	/**
	 * The live list is returned, so warnings added by later reads appear in it.
	 */
	public List/*<Message>*/ getParseWarnings() {
		return parseWarnings;		
	}
}
