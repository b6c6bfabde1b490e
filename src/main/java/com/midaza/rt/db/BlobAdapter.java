package com.midaza.rt.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is implemented by native blob implementations.
 */
public interface BlobAdapter {
	public void check();
	public void delete();
	/**
	 * Takes the target state manager and an offline flag, so one adapter can yield copies for
	 * different owners.
	 */
	public BlobAdapter duplicate(LocalStateManager forLSM, boolean offlineCopy);
	public void flush();
	
	/**
	 * Returns the handle of the blob.
	 */
	public int getBlobHdl();
	public int getFlag();
	public int getSize();
	
	/**
	 * Reads the specified bytes to the provided byte array.
	 */
	public int read(int length, byte[] buffer);
	/**
	 * Unlike the array variants, the stream variants declare IOException, so callers must handle
	 * stream failures.
	 */
	public int read(InputStream is, int length) throws IOException;
	public void setSize(int size);
	
	/**
	 * Writes the bytes from the provided byte array. 
	 */
	public int write(int length, byte[] buffer);
	public int write(OutputStream out) throws IOException;
}
