package com.id.shared.app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public final class TextUtils
{
	private TextUtils()
	{
	}

	/**
	 * @return true for null and ""
	 */
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * Splits at each delimiter that is not escaped by a backslash and removes the escaping
	 * backslashes: a backslash stands for the character after it. Every field is kept, empty ones
	 * too. Example with '|': the text a\|b|c\\| gives the three fields a|b, c\ and the empty one.
	 */
	public static List<String> split(String s, char delimiter)
	{
		List<String> res = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				field.append(s.charAt(++i));
			}
			else if (c == delimiter)
			{
				res.add(field.toString());
				field.setLength(0);
			}
			else
			{
				field.append(c);
			}
		}
		res.add(field.toString());
		return res;
	}
}
