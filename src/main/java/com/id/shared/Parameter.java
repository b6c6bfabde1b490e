package com.id.shared;

import java.util.Properties;

/**
 * Properties with typed accessors; subclasses name the keys they cannot do without.
 */
public abstract class Parameter extends Properties
{
	static final long serialVersionUID = 1L;

	/**
	 * @return the keys that must be present
	 */
	public abstract String[] getRequiredParameter();

	/**
	 * "true" in any case, blanks trimmed, is true and any other value false; a missing key gives
	 * the default.
	 */
	public boolean getBoolProperty(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		if (value == null)
			return defaultValue;
		return Boolean.parseBoolean(value.trim());
	}

	/**
	 * The value as a number, blanks trimmed; a missing key gives 0.
	 */
	public int getIntProperty(String key)
	{
		return getIntProperty(key, 0);
	}

	/**
	 * The value as a number, blanks trimmed; a missing key gives the default.
	 */
	public int getIntProperty(String key, int defaultValue)
	{
		String value = getProperty(key);
		if (value == null)
			return defaultValue;
		return Integer.parseInt(value.trim());
	}
}
