package com.id.shared;

/**
 * Small static helpers shared by the application layer.
 */
public final class Utils
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Utils()
	{
	}

	/**
	 * Writes each byte as two upper-case hex digits, e.g. {0x0A, (byte) 0xFF} gives "0AFF", so
	 * binary data can be stored in a properties file.
	 */
	public static String ByteArray2String(byte[] bytes)
	{
		StringBuilder res = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
		{
			res.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return res.toString();
	}

	/**
	 * Inverse of ByteArray2String; digits may be upper or lower case. A string of odd length or
	 * with a non-hex character throws IllegalArgumentException.
	 */
	public static byte[] String2ByteArray(String s)
	{
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("Odd number of hex digits: " + s.length());
		byte[] res = new byte[s.length() / 2];
		for (int i = 0; i < res.length; i++)
		{
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Not a hex digit at position " + (2 * i));
			res[i] = (byte) ((hi << 4) | lo);
		}
		return res;
	}
}
