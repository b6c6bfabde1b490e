package com.midaza.rt.io;

/**
 * Manages Byte-Order-Specific bit shifting informations.<br>
 * <i>Byte Order:</i> <b>Little-Endian</b> (Intel, AMD)<br>
 * (most significant byte on right, least significant byte on left)
 */
public class LitteEndianFormat 
{
	/** offset for most-significant byte (1st-byte) to int */
	public static final int SHIFT_INT_1   = 0;
	/**
	 * Shifts grow with byte position, so the first byte read lands in the lowest bits.
	 */
	public static final int SHIFT_INT_2   = 8;
	public static final int SHIFT_INT_3   = 16;
	public static final int SHIFT_INT_4   = 24;
	/** offset for most-significant byte (1st-byte) to short */
	public static final int SHIFT_SHORT_1 = 0;
	/**
	 * The second of two bytes becomes the high byte of the short.
	 */
	public static final int SHIFT_SHORT_2 = 8;
}
