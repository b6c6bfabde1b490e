package com.midaza.rt.io;

/**
 * Manages Byte-Order-Specific bit shifting informations.<br>
 * <i>Byte Order:</i> <b>Big-Endian</b> (Sun Solaris, HP)<br>
 * (most significant byte on left, least significant byte on right)
 */
public class BigEndianFormat 
{
	/** offset for most-significant byte (1st-byte) to int */
	public static final int SHIFT_INT_1   = 24;
	/**
	 * Shifts for bytes two to four; the first byte read lands in the highest bits.
	 */
	public static final int SHIFT_INT_2   = 16;
	public static final int SHIFT_INT_3   = 8;
	public static final int SHIFT_INT_4   = 0;
	/** offset for most-significant byte (1st-byte) to short */
	public static final int SHIFT_SHORT_1 = 8;
	/**
	 * The first of two bytes becomes the high byte of the short.
	 */
	public static final int SHIFT_SHORT_2 = 0;
}
