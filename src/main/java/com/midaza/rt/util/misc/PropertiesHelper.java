/*
 * Turns the keys or the values of a Properties object into a String array, and returns null when
 * the object is null.
 */
package com.midaza.rt.util.misc;

import java.util.Enumeration;
import java.util.Properties;

public class PropertiesHelper
{
	public static String[] keys(Properties properties)
	{
		if (properties == null)
		{
			return null;
		}
		return GetKeysOrElements(properties, properties.keys());
	}

	public static String[] values(Properties properties)
	{
		if (properties == null)
		{
			return null;
		}
		return GetKeysOrElements(properties, properties.elements());
	}

	private static String[] GetKeysOrElements(Properties properties, Enumeration enumeration)
	{
		int i = 0;
		// The array is sized from properties.size(), and each entry is cast to String, so a key or
		// value of another type throws ClassCastException.
		String aStrings[] = new String[properties.size()];
		while (enumeration.hasMoreElements())
		{
			aStrings[i++] = (String) enumeration.nextElement();
		}
		return aStrings;
	}
}
