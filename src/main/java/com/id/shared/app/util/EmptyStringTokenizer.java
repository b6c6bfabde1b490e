package com.id.shared.app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Splits a text at each delimiter and, unlike java.util.StringTokenizer, keeps the empty tokens:
 * "a,,b" with "," gives "a", "" and "b". A null or empty text gives no token.
 */
public class EmptyStringTokenizer implements Iterator<String>
{
	private final String text;
	private final String delimiter;
	private final boolean trim;
	private int pos;

	/**
	 * @param trim whether each token is handed out trimmed
	 */
	public EmptyStringTokenizer(String text, String delimiter, boolean trim)
	{
		this.text = text;
		this.delimiter = delimiter;
		this.trim = trim;
		pos = TextUtils.isEmpty(text) ? -1 : 0;
	}

	@Override
	public boolean hasNext()
	{
		return pos >= 0;
	}

	@Override
	public String next()
	{
		if (pos < 0)
			throw new NoSuchElementException();
		int end = TextUtils.isEmpty(delimiter) ? -1 : text.indexOf(delimiter, pos);
		String token = text.substring(pos, end < 0 ? text.length() : end);
		pos = end < 0 ? -1 : end + delimiter.length();
		return trim ? token.trim() : token;
	}
}
