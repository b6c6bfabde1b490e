package com.id.shared;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the entries of a properties file in file order for its owner, so a file that is loaded,
 * changed and stored again keeps its order. Loading also puts every entry into the owner.
 */
public class IDProperties
{
	private final Properties owner;

	/** The entries in their original order. */
	private final Map<Object, Object> origListOfValues = new LinkedHashMap<Object, Object>();

	public IDProperties(Properties owner)
	{
		this.owner = owner;
	}

	public synchronized void load(Reader reader) throws IOException
	{
		OrderedProperties read = new OrderedProperties();
		read.load(reader);
		addAll(read);
	}

	/** Reads ISO-8859-1 with \\u escapes, like Properties.load(InputStream). */
	public synchronized void load(InputStream input) throws IOException
	{
		OrderedProperties read = new OrderedProperties();
		read.load(input);
		addAll(read);
	}

	private void addAll(OrderedProperties read)
	{
		for (Object key : read.keys)
		{
			Object value = read.getProperty((String) key);
			put(key, value);
			owner.put(key, value);
		}
	}

	/**
	 * An existing key keeps its place and gets the new value; a new key goes to the end.
	 */
	public synchronized Object put(Object key, Object value)
	{
		return origListOfValues.put(key, value);
	}

	/**
	 * Puts afterKey with value directly behind key, moving afterKey there if it is already held.
	 * Without key, afterKey goes to the end.
	 */
	public synchronized Object putAfter(Object key, Object afterKey, Object value)
	{
		Object old = origListOfValues.remove(afterKey);
		if (!origListOfValues.containsKey(key))
		{
			origListOfValues.put(afterKey, value);
			return old;
		}
		List<Map.Entry<Object, Object>> entries = new ArrayList<Map.Entry<Object, Object>>(origListOfValues.entrySet());
		origListOfValues.clear();
		for (Map.Entry<Object, Object> entry : entries)
		{
			origListOfValues.put(entry.getKey(), entry.getValue());
			if (entry.getKey().equals(key))
				origListOfValues.put(afterKey, value);
		}
		return old;
	}

	public synchronized Object removeProperty(String key)
	{
		return origListOfValues.remove(key);
	}

	public synchronized void clearOrigListOfValues()
	{
		origListOfValues.clear();
	}

	/**
	 * Writes the header as given (lines not starting with '#' or '!' get a '#'), then one
	 * "key=value" line per entry in order, escaped as Properties.store does.
	 */
	public synchronized void store(Writer writer, String header) throws IOException
	{
		store(writer, header, false);
	}

	/** Writes ISO-8859-1, other characters as \\u escapes. */
	public synchronized void store(OutputStream out, String header) throws IOException
	{
		store(new OutputStreamWriter(out, StandardCharsets.ISO_8859_1), header, true);
	}

	private void store(Writer writer, String header, boolean escUnicode) throws IOException
	{
		BufferedWriter out = new BufferedWriter(writer);
		if (header != null)
		{
			for (String line : header.split("\r\n|\r|\n", -1))
			{
				if (line.length() > 0 && line.charAt(0) != '#' && line.charAt(0) != '!')
					out.write('#');
				out.write(line);
				out.newLine();
			}
		}
		for (Map.Entry<Object, Object> entry : origListOfValues.entrySet())
		{
			out.write(escape(String.valueOf(entry.getKey()), true, escUnicode));
			out.write('=');
			out.write(escape(String.valueOf(entry.getValue()), false, escUnicode));
			out.newLine();
		}
		out.flush();
	}

	private static String escape(String s, boolean isKey, boolean escUnicode)
	{
		StringBuilder res = new StringBuilder(s.length() * 2);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case ' ':
				if (i == 0 || isKey)
					res.append('\\');
				res.append(' ');
				break;
			case '\t': res.append("\\t"); break;
			case '\n': res.append("\\n"); break;
			case '\r': res.append("\\r"); break;
			case '\f': res.append("\\f"); break;
			case '\\': case '=': case ':': case '#': case '!':
				res.append('\\').append(c);
				break;
			default:
				if (escUnicode && (c < 0x20 || c > 0x7e))
					res.append(String.format("\\u%04X", (int) c));
				else
					res.append(c);
			}
		}
		return res.toString();
	}

	/** Records the order in which Properties.load meets the keys. */
	private static class OrderedProperties extends Properties
	{
		static final long serialVersionUID = 1L;

		final List<Object> keys = new ArrayList<Object>();

		@Override
		public synchronized Object put(Object key, Object value)
		{
			if (!containsKey(key))
				keys.add(key);
			return super.put(key, value);
		}
	}
}
