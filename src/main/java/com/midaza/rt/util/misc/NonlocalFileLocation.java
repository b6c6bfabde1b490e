package com.midaza.rt.util.misc;

import java.io.File;

/**
 * Position of an item within a source that is not a local file, such as a stream or a server
 * connection. It has no File.
 */
public class NonlocalFileLocation implements FileLocation
{
	private String source;

	private int line;

	private int column;

	/**
	 * constructor with the source's description, line and column (-1 if unknown)
	 */
	public NonlocalFileLocation(String source, int line, int column)
	{
		this.source = source;
		this.line = line;
		this.column = column;
	}

	/**
	 * constructor with the source's description only
	 */
	public NonlocalFileLocation(String source)
	{
		this(source, -1, -1);
	}

	public String getFullFileName()
	{
		return source;
	}

	public String getShortFileName()
	{
		return source;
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
		return null;
	}

	/**
	 * @return the source with the line and the column where known
	 */
	public String toString()
	{
		return format(source, line, column);
	}

	static String format(String name, int line, int column)
	{
		String s = "`" + name + "`";
		if (line > 0)
			s += " line:" + line;
		if (column >= 0)
			s += " column:" + column;
		return s;
	}
}
