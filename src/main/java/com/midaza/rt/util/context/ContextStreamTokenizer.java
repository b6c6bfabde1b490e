/*
 * Tokenizer for context text that remembers where the stream came from, so syntax errors and
 * stored values can point back to a source name or file and the current line.
 */
package com.midaza.rt.util.context;

import com.midaza.rt.util.misc.FileLocation;
import com.midaza.rt.util.misc.LocalFileLocation;
import com.midaza.rt.util.misc.NonlocalFileLocation;

import java.io.File;
import java.io.InputStream;
import java.io.StreamTokenizer;

/* 
 * Stream Tokenizer uses defines address string for errorPosition() 
 */
public class ContextStreamTokenizer extends StreamTokenizer {

	private static boolean DEBUG = false;
	
	private String source;
	
	private File sourceFile;
			
	public String errorPosition(){
		return  "in `" + source + "` line:" + Integer.toString(lineno());
	}

	/**
	 * A file-backed stream yields a LocalFileLocation, any other a NonlocalFileLocation named by
	 * source; the column is always -1.
	 */
	public FileLocation getFileLocation() {
		int nline = lineno();
		if (sourceFile != null)
			return new LocalFileLocation(sourceFile, nline, -1);
		else
			return new NonlocalFileLocation(source, nline, -1);
	}
	
	/** Constructor for non-local ("in memory") sources (like sever connections etc.) */
	public ContextStreamTokenizer(InputStream aReader, String source ){
		super(aReader);
		this.source=source;
		if (DEBUG) {
			System.err.println("possibly unwanted construction of ContextStreamTokenizer without sourceFile :"+source);
		}
	}

	public ContextStreamTokenizer(InputStream ir, File f){
		super(ir);
		this.sourceFile=f;
		// Only the file's plain name, not its path, appears in errorPosition messages.
		this.source=f.getName();
	}

}
