package com.id.shared.app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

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

	/**
	 * The index of the count-th occurrence of c in s (count from 1), or -1 when s holds fewer.
	 * Example: "a,b,c" with ',' and 2 gives 3.
	 */
	public static int countedFirstIndexOf(CharSequence s, char c, int count)
	{
		for (int i = 0; count > 0 && i < s.length(); i++)
		{
			if (s.charAt(i) == c && --count == 0)
				return i;
		}
		return -1;
	}

	/**
	 * A regular expression that matches the given text literally, e.g. to split at it.
	 */
	public static String createRegularExpressionFromString(String s)
	{
		return Pattern.quote(s);
	}
}
