package com.id.shared;

/**
 * A code with its text, its type and the id of the record it was made from (-1 for none).
 */
public class CodeTextRecord
{
	public final long id;
	public final String code;
	public final String text;
	public final int type;

	public CodeTextRecord(long id, String code, String text, int type)
	{
		this.id = id;
		this.code = code;
		this.text = text;
		this.type = type;
	}
}
