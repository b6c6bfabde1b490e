package com.midaza.rt.util.misc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FileHelper
{
	/**
	 * get the canonical path of the file, or its absolute path if that cannot be determined
	 * 
	 * @return null if the file is null
	 */
	public static String getNicePath(File f)
	{
		String nicePath = null;
		if (f != null)
			try
			{
				// getCanonicalPath can throw IOException because it may query the file system; the
				// absolute path needs no I/O, so it serves as the fallback.
				nicePath = f.getCanonicalPath();
			} catch (IOException e2)
			{
				nicePath = f.getAbsolutePath();
			}
		return nicePath;
	}

	/**
	 * Splits on the platform path separator. For example, on Unix "a:b" gives [a, b].
	 * StringTokenizer skips empty segments, so "a::b" also gives two files. A null input gives an
	 * empty array, never null.
	 */
	public static File[] parseFiles(String filePath)
	{
		if (filePath == null)
			return new File[0];

		List fileList = new ArrayList();
		StringTokenizer token = new StringTokenizer(filePath, File.pathSeparator);
		while (token.hasMoreElements())
		{
			String folder = token.nextToken();
			File file = new File(folder);
			fileList.add(file);
		}
		return (File[]) fileList.toArray(new File[fileList.size()]);
	}

	/**
	 * @param nicePath
	 *            File to determine the string for
	 * @return string for the given file
	 */
	public static String asString(File nicePath, boolean canonical)
	{
		// With canonical true, a null file gives null; with canonical false, the file must not be
		// null.
		return canonical ? getNicePath(nicePath) : nicePath.toString();
	}

	public static File getFile(String name)
	{
		File f = null;

		// A null or empty name gives null rather than a File.
		if (name != null && !name.equals(""))
		{
			f = new File(name);
		}
		return f;
	}

	/**
	 * Each segment becomes a child of the previous result, so {"x","y"} under p gives p/x/y. An
	 * empty array returns parent unchanged.
	 */
	public static File getFile(File parent, String[] segments)
	{
		for (int i = 0; i < segments.length; i++)
		{
			parent = new File(parent, segments[i]);
		}
		return parent;
	}

	/**
	 * @param nicePath
	 *            File[] to determine to string for
	 * @return String for given File[]
	 */
	public static String asString(File[] nicePath, boolean canonical)
	{
		if (nicePath == null || nicePath.length == 0)
			return "";

		char sep = File.pathSeparatorChar;
		// The first element is written bare and each later one is prefixed with the separator, so
		// there is no leading or trailing separator.
		StringBuffer sb = new StringBuffer(asString(nicePath[0], canonical));
		for (int i = 1; i < nicePath.length; i++)
		{
			sb.append(sep);
			sb.append(asString(nicePath[i], canonical));
		}
		return sb.toString();
	}

	/**
	 * Replaces the current suffix of the file's name with the given suffix. If no suffix exists, it is just appended.
	 * 
	 * @param f
	 *            The file to be replaced
	 * @param suffix
	 *            New suffix
	 */
	public static File replaceSuffix(File f, String suffix)
	{
		/* replace any existing suffix */
		String path = f.getPath();
		int idx = path.lastIndexOf('.');
		if (idx == -1 || idx < path.length() - f.getName().length())
		{
			idx = path.length();
		}
		// The suffix is given without its dot. For example, "a/b.txt" with "xml" gives "a/b.xml",
		// and "a/b" gives "a/b.xml".
		return new File(path.substring(0, idx) + '.' + suffix);
	}

	public static File getFileInDir(File dir, String name)
	{
		File file = new File(name);
		// An absolute name ignores dir.
		if (dir != null && !file.isAbsolute())
		{
			file = new File(dir, name);
		}
		return file;
	}

	public static File getAbsoluteFileInDir(File dir, String name)
	{
		File file = getFileInDir(dir, name);
		return new File(file.getAbsolutePath());
	}

	public static File getRelativeOrAbsoluteFile(File file, String fileName)
	{
		if (file == null)
		{
			return getAbsoluteFileInDir(null, fileName);
		} else
		{
			// Resolves fileName against the directory that contains file. For example, "/p/a.cfg"
			// with "b.cfg" gives "/p/b.cfg".
			return getAbsoluteFileInDir(file.getParentFile(), fileName);
		}
	}
}
