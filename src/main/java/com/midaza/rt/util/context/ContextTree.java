package com.midaza.rt.util.context;

import com.midaza.rt.util.misc.FileLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Subsections and entries keep insertion order; lookups are linear and case-insensitive, so
 * "Proxy" and "proxy" are the same.
 */
class ContextTree extends ContextNode {
	// list of ContextTree instances
	private List subTrees = new ArrayList();

	// list of ContextEntry instances
	private List leafs = new ArrayList();

	/*
	 * constructor for the root section. The name of the root should be the
	 * empty string.
	 */
	public ContextTree() {

	}

	public ContextTree(String pName) {
		super(pName);
	}

	public ContextTree(String name, FileLocation fileLocation) {
		super(name, fileLocation);
	}

	void addSubTree(ContextTree st) {
		subTrees.add(st);
	}

	void addLeaf(ContextEntry me) {
		leafs.add(me);
	}

	/* Get direct subtree by simple section identifier. */
	ContextTree getSubTree(String name) {
		ContextTree st;

		for (int i = 0; i < subTrees.size(); i++) {
			st = (ContextTree) subTrees.get(i);
			if (st.getName() == null && name == null
				|| st.getName() != null 
				   && st.getName().equalsIgnoreCase(name)) {
					   return st;
			}
		}

		return null;
	}

	/* Return subtree with given array of section identifiers. */
	ContextTree getSubTree(String[] sectionPath) {
		ContextTree st = this;
		// A null path addresses this tree.
		for (int i = 0; sectionPath != null && i < sectionPath.length; i++) {
			st = st.getSubTree(sectionPath[i]);
			if (st == null)
				return null;
		}
		return st;
	}

	/* Return key=value pair contained by this section tree section. */
	ContextEntry getLeaf(String key) {

		for (int i = 0; i < leafs.size(); i++) {
			ContextEntry mePair = (ContextEntry) leafs.get(i);

			// A null key never matches, which lets getFileLocation(section, null) return the
			// section's own location.
			if (mePair.getName().equalsIgnoreCase(key))
				return mePair;
		}

		return null;
	}

	public String get(String[] sectionPath, String key, String defaultValue) {

		ContextTree ct = getSubTree(sectionPath);
		if (ct == null)
			return defaultValue;

		// otherwise get the value from the section tree
		ContextEntry mp = ct.getLeaf(key);
		if (mp == null)
			return defaultValue;

		return mp.getValue();
	}
	
	public FileLocation getFileLocation(String[] sectionPath, String key){
		ContextTree ct = getSubTree(sectionPath);
		// For a missing section, this tree's own location is returned.
		if (ct == null)
			return getFileLocation();
			
		// otherwise get the value from the section tree
		ContextEntry mp = ct.getLeaf(key);
		if (mp == null)
			return ct.getFileLocation();
		else
			return mp.getFileLocation();
	}

	
	public void set(String[] sectionPath, String key, String value, FileLocation fileLocation)
		throws ContextException {

		ContextTree ct = this;

		if (sectionPath != null)
			for (int i = 0; i < sectionPath.length; i++) {

				// find subtree having name 'sectionPath[i]'
				ContextTree h = ct.getSubTree(sectionPath[i]);

				// if none found, add new node
				if (h == null) {
					// Created sections take the location of the first key that needed them; later
					// sets never update it.
					h = new ContextTree(sectionPath[i], fileLocation);
					ct.addSubTree(h);
				}

				// subtree becomes current tree
				ct = h;
			}

		// create/replace key/value pair
		ContextEntry me = ct.getLeaf(key);
		if (me == null) {
			ct.addLeaf(new ContextEntry(key, value, fileLocation));
		} else {
			// Replacing a value keeps the entry's first file location, which is what check4Double
			// reports.
			me.setValue(value);
		}
	}
	
	
	public void delete(String[] sectionPath) throws ContextException{		
		throw new ContextException("not yet implemented");
	}

	/* return key=value pairs in section specified by sectionPath */
	public Properties getKeyValuePairs(String[] sectionPath) throws ContextException{

		Properties table = new Properties();

		ContextTree tree = getSubTree(sectionPath);

		if (tree != null && tree.leafs != null) {

			Iterator i = tree.leafs.iterator();
			while (i.hasNext()) {

				ContextEntry mep = (ContextEntry) i.next();
				String v = mep.getValue();
				// Properties rejects null values, so entries holding null are left out.
				if (v != null)
					table.put(mep.getName(), v);
			}
		}

		return table;
	}

	/* return subsection names in section specified by sectionPath */
	public Set getSubsectionNames(String[] sectionPath) throws ContextException {

		Set nameSet = new HashSet();

		ContextTree tree = getSubTree(sectionPath);

		if (tree != null && tree.subTrees != null) {

			Iterator i = tree.subTrees.iterator();
			while (i.hasNext()) {

				ContextTree st = (ContextTree) i.next();
				// HashSet, so names come back in no fixed order.
				nameSet.add(st.getName());
			}
		}

		return nameSet;
	}
	
	
	/* return subsections + key=value pairs in section specified by sectionPath */
	public Properties getSection(String[] sectionPath){
		Properties p = new Properties();

		ContextTree tree = getSubTree(sectionPath);

		if (tree != null) {

			Iterator i = tree.subTrees.iterator();
			while (i.hasNext()) {

				ContextTree st = (ContextTree) i.next();
				// Subsections are listed with value "*". A leaf with the same name is put later
				// and replaces it.
				p.put(st.getName(), "*");
			}
			
			i = tree.leafs.iterator();
			while (i.hasNext()) {

				ContextEntry mep = (ContextEntry) i.next();
				String v = mep.getValue();
				if (v != null)
					p.put(mep.getName(), v);
			}
		}

		return p;
	}
	
	public void close(){
		//empty
	}
	
}
