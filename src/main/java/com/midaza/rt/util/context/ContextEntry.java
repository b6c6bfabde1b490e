/*
 * Holds one key=value leaf of a context section; the key is the inherited node name, and the
 * string value is set at construction and replaced by setValue on reassignment.
 */
package com.midaza.rt.util.context;

import com.midaza.rt.util.misc.FileLocation;

class ContextEntry extends ContextNode
{
	static final long serialVersionUID = 0L;

	private String value;

	String getValue()
	{
		return value;
	}

	void setValue(String string)
	{
		value=string;
	}
	
	public ContextEntry(String name, String value)
			{
		super(name);
		setValue(value);
	}

	public ContextEntry(String name, String value, FileLocation fileLocation)
	{
		super(name, fileLocation);
		setValue(value);
	}

	public String toString()
	{
		return getName() + "=" + getValue();
	}
	
}
