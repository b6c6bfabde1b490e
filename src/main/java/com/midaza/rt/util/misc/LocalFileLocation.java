package com.midaza.rt.util.misc;

import java.io.File;

/**
 * Position of an item within a file of the local file system.
 */
public class LocalFileLocation implements FileLocation
{
	private File file;

	private int line;

	private int column;

	/**
	 * constructor with file, line and column (-1 if unknown)
	 */
	public LocalFileLocation(File file, int line, int column)
	{
		this.file = file;
		this.line = line;
		this.column = column;
	}

	public String getFullFileName()
	{
		return file.getAbsolutePath();
	}

	public String getShortFileName()
	{
		return file.getName();
	}

	public int getLineNumber()
	{
		return line;
	}

	public int getColumnNumber()
	{
		return column;
	}

	public File getFile()
	{
		return file;
	}

	/**
	 * @return the file name with the line and the column where known
	 */
	public String toString()
	{
		return NonlocalFileLocation.format(getFullFileName(), line, column);
	}
}
