/*
 * Holds numeric type codes as compile-time short constants, in three groups: base codes from 0
 * through 46, classification codes from 46 through 51 plus a user-area base of 100, and codes from
 * 1000 upward. The class has no methods or state. Because every field is static final with a
 * constant initializer, Java inlines the values into the code that uses them, so changing a value
 * means recompiling those users as well.
 */
package com.midaza.rt.backend.poet;

/**
 * Defines the various PET_TYPE<i>*</i> ids.
 */
public class TypeId {

	/**
	 * Each code is written out explicitly rather than taken from its position, so a new entry
	 * needs its own unused number, and moving a line changes nothing.
	 */
	public static final short PtCHAR = 0;
	public static final short PtSHORT = 1;
	public static final short PtLONG = 2;
	public static final short PtDOUBLE = 3;
	public static final short PtFLOAT = 4;
	public static final short PtWORD = 5;
	public static final short PtDWORD = 6;
	public static final short PtINT = 7;
	public static final short PtUNSIGNED = 8;
	public static final short PtENUM = 9;
	public static final short PtBYTE = 10;
	public static final short PtSTRING = 11;
	public static final short PtDATE = 12;
	public static final short PtTIME = 13;
	public static final short PtBLOCKID = 14;
	public static final short PtOBJID = 15;
	public static final short PtODREG = 16;
	public static final short PtREF = 17;
	public static final short PtBLOB = 18;
	public static final short PtDATIME = 19;
	public static final short PtISTRING = 20;
	public static final short PtCASEISTRING = 21;
	public static final short D_DATE = 22;
	public static final short D_TIME = 23;
	public static final short D_TIMESTAMP = 24;
	public static final short D_INTERVAL = 25;
	public static final short PtINT64 = 26;
	public static final short PtBOOLEAN = 27;
	public static final short PtNULL_CHAR = 28;
	public static final short PtNULL_UCHAR = 29;
	public static final short PtNULL_SHORT = 30;
	public static final short PtNULL_USHORT = 31;
	public static final short PtNULL_INT = 32;
	public static final short PtNULL_UNSIGNED = 33;
	public static final short PtNULL_LONG = 34;
	public static final short PtNULL_ULONG = 35;
	public static final short PtNULL_FLOAT = 36;
	public static final short PtNULL_DOUBLE = 37;
	public static final short PtNULL_PTINT64 = 38;
	public static final short PtSEAL = 39;
	public static final short PtDATETIME_N = 40;
	public static final short PtTIMESPAN = 41;
	public static final short Pt8B = 42;// PET_TYPE_8B
	public static final short PtU8B = 43;// PET_TYPE_U8B
	public static final short PtNULL_8B = 44;// PET_TYPE_8B multiple null types
	public static final short PtNULL_U8B = 45;// PET_TYPE_U8B; null types
	public static final short PtRES = 46;// PET_TYPE_RES;
	/* internal OMS classifications */
	public static final short _PtBIG_INTEGER = 46;
	/**
	 * The classification group continues one step at a time, from 47 for this entry up to 51 for
	 * _PtRES_V.
	 */
	public static final short _PtBIG_DECIMAL = 47;
	public static final short _PtLOCALE = 48;
	public static final short _PtDECIMAL = 49;
	public static final short _PtTIMESPAN = 50;
	public static final short _PtRES_V = 51;
	/**
	 * With 100 as the user-area base, the numbers 52 to 99 are left unassigned in this class.
	 */
	public static final short PtUSERTYPAREA = 100;
	/* JNI internal types */
	public static final short PtObject = 1000;
	/**
	 * PtObject, PtObjectSet and PtSet take 1000, 1001 and 1002, far above the user-area base of
	 * 100.
	 */
	public static final short PtObjectSet = 1001;
	public static final short PtSet = 1002;
}
