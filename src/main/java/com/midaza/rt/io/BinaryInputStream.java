/*
 * Abstract binary reader: subclasses supply int, byte and single-byte reads, and long and
 * length-prefixed string decoding are built on them in the layout BinaryOutputStream writes.
 */
package com.midaza.rt.io;

import java.io.InputStream;

public abstract class BinaryInputStream extends InputStream
{
	@Override
	public void close(){};
	
	public abstract int readInt();
	
	public long readLong()
	{
		// Java evaluates operands left to right, so the first int becomes the high half; the mask
		// stops the low half from sign-extending.
		return ((long)readInt() << 32) + (readInt() & 0xFFFFFFFFL);
	}

	public abstract byte readByte();
	
	@Override
	abstract public int read();

	public String readString()
	{
		int length = readInt();
		// A length of -1 decodes as null and 0 as an empty string; otherwise each char takes two
		// read() bytes, high byte first.
		if (length == -1)
		{
			return null;
		}
		else if (length == 0)
		{
			return new String();
		}
		else
		{
			char[] buf = new char[length];
			for(int i=0;i<length;i++)
				buf[i] = (char)((read() << BigEndianFormat.SHIFT_SHORT_1) + (read() << BigEndianFormat.SHIFT_SHORT_2));
			return new String(buf);
		}

	}
}
