package com.id.shared.app;

import org.apache.commons.codec.binary.Hex;

/**
 * Byte data held as a value, e.g. of a ResultItem. Its text form is the bytes in hex, two
 * characters per byte.
 */
public class RawData
{
	private final byte[] data;

	public RawData(byte[] data)
	{
		this.data = data;
	}

	public byte[] get()
	{
		return data;
	}

	public int getSize()
	{
		return data.length;
	}

	@Override
	public String toString()
	{
		return Hex.encodeHexString(data);
	}
}
