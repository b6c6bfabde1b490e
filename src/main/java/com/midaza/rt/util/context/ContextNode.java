/*
 * Base for section trees and key entries, holding the name and the file location where the node
 * was created. The name defaults to empty, which the root tree relies on, and the location may be
 * null.
 */
package com.midaza.rt.util.context;

import com.midaza.rt.util.misc.FileLocation;

import java.io.Serializable;

/** Abstract node, either an Entry or a Tree 
 * All names reside here.
 */
abstract class ContextNode implements Serializable{
	
	private String name="";
	
	private FileLocation fileLocation;
	
	static final long serialVersionUID=0L;
	
	ContextNode() {
	}

	ContextNode(String name) {
		this.name = name;
	}

	ContextNode(String name, FileLocation fileLocation) {
		this.name = name;
		this.fileLocation = fileLocation;
	}

	String getName(){
		return name;
	}

	void setName(String name){
		this.name=name;
	}
	
	public FileLocation getFileLocation(){
		return fileLocation;	
	}
}
