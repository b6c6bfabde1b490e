/*
 * Abstract binary writer: subclasses supply int, byte and raw writes, and long and string encoding
 * are built on them; the write methods return the stream so calls can be chained.
 */
package com.midaza.rt.io;

import java.io.OutputStream;

public abstract class BinaryOutputStream extends OutputStream
{
	public abstract BinaryOutputStream writeInt(int intVal);

	public abstract BinaryOutputStream writeByte(byte byteVal);

	public BinaryOutputStream writeLong(long longVal)
	{
		// The high 32 bits go first, and the int cast keeps the low 32 bits, e.g. 0x100000002L
		// writes 1 then 2.
		return writeInt((int)(longVal >> 32L)).writeInt((int)(longVal & 0xFFFFFFFF));
	}

	@Override
	abstract public void write(byte[] buffer);

	@Override
	abstract public void write(int b);

	@Override
	public void flush()
	{};

	@Override
	abstract public void close();

	public BinaryOutputStream writeString(String strVal)
	{
		// -1 marks null, which readString turns back into null; otherwise the length comes first,
		// then each char as two bytes with the high byte first.
		if (strVal == null)
		{
			writeInt(-1);
		}
		else
		{
			final int strLen = strVal.length();
			writeInt(strLen);
			char ch;
			for(int i=0;i<strLen;i++)
			{
				ch = strVal.charAt(i);
				write((int)((ch >>> BigEndianFormat.SHIFT_SHORT_1) & 0x000000FF));
				write((int)((ch >>> BigEndianFormat.SHIFT_SHORT_2) & 0x000000FF));
			}
		}
		return this;
	}

}
