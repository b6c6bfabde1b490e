package com.id.shared.app.util.regex;

import java.util.regex.MatchResult;

/**
 * Decides what replaces one match in {@link RegexHelper#substitute}.
 */
public abstract class AbstractSubstitution
{
	/**
	 * Appends the replacement for one match.
	 *
	 * @param appendable the result built so far
	 * @param result the match
	 * @param offset where in src the text before this match begins (the end of the previous match)
	 * @param src the text being substituted
	 */
	public abstract void appendSubstitution(StringBuilder appendable, MatchResult result, int offset, CharSequence src);
}
