package com.id.shared.app.util.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers.
 */
public final class RegexHelper
{
	private RegexHelper()
	{
	}

	/**
	 * Copies src, letting the substitution write what stands for each match of pattern.
	 */
	public static StringBuilder substitute(Pattern pattern, AbstractSubstitution substitution, CharSequence src)
	{
		StringBuilder res = new StringBuilder(src.length());
		Matcher matcher = pattern.matcher(src);
		int offset = 0;
		while (matcher.find())
		{
			res.append(src, offset, matcher.start());
			substitution.appendSubstitution(res, matcher.toMatchResult(), offset, src);
			offset = matcher.end();
		}
		res.append(src, offset, src.length());
		return res;
	}
}
