package com.id.shared;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Small static helpers shared by the application layer.
 */
public final class Utils
{

	private Utils()
	{
	}

	/**
	 * Writes each byte as two upper-case hex digits, e.g. {0x0A, (byte) 0xFF} gives "0AFF", so
	 * binary data can be stored in a properties file.
	 */
	public static String ByteArray2String(byte[] bytes)
	{
		return Hex.encodeHexString(bytes, false);
	}

	/**
	 * Inverse of ByteArray2String; digits may be upper or lower case. A string of odd length or
	 * with a non-hex character throws IllegalArgumentException.
	 */
	public static byte[] String2ByteArray(String s)
	{
		try
		{
			return Hex.decodeHex(s);
		}
		catch (DecoderException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * @return true for null and an array without elements
	 */
	public static boolean isEmpty(Object[] array)
	{
		return array == null || array.length == 0;
	}

	/**
	 * Counts the elements the iterator has left, using it up.
	 */
	public static int getIteratorSize(Iterator<?> it)
	{
		int size = 0;
		for (; it != null && it.hasNext(); it.next())
			size++;
		return size;
	}

	/**
	 * The array without its trailing elements that are among the given values, e.g. {"a", "",
	 * null} without "" and null gives {"a"}.
	 */
	public static String[] trimRight(String[] array, List<String> values)
	{
		int length = array.length;
		while (length > 0 && values.contains(array[length - 1]))
			length--;
		return Arrays.copyOf(array, length);
	}

	/**
	 * Removes the trailing null elements of the list.
	 */
	public static void trimRight(List<?> list)
	{
		while (!list.isEmpty() && list.get(list.size() - 1) == null)
			list.remove(list.size() - 1);
	}
}
