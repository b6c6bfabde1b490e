package com.id.shared;

import java.util.ArrayList;

/**
 * A list of text lines, e.g. diagnostics gathered while a call fails.
 */
public class BStringList extends ArrayList<String>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Adds the line; null is added as the text "null", so adding never fails.
	 */
	public void addSecure(String line)
	{
		add(String.valueOf(line));
	}

	/**
	 * Adds at most maxLines frames of the stack trace, one a line, indented.
	 */
	public void add(StackTraceElement[] trace, int maxLines)
	{
		for (int i = 0; trace != null && i < trace.length && i < maxLines; i++)
			add("\tat " + trace[i]);
	}
}
