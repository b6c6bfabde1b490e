package com.id.shared.kernel;

/**
 * A boolean that a method can set for its caller.
 */
public class BBoolean
{
	private boolean value;

	public BBoolean(boolean value)
	{
		this.value = value;
	}

	public boolean getValue()
	{
		return value;
	}

	public void setValue(boolean value)
	{
		this.value = value;
	}
}
