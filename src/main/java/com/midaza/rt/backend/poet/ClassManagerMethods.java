/*
 * Wraps native calls that take class ids or class names. The public wrappers swap classId and
 * session into the native order, with session first, and derive each array's count from its
 * length, passing 0 for a null array. The short overloads of the two load calls supply "PtJava" as
 * baseInfoLib.
 */
package com.midaza.rt.backend.poet;

public final class ClassManagerMethods
{
	/**
	 * Example: three fieldNames, a null types array and five values reach _getFields as counts 3,
	 * 0 and 5, while sizes is passed without any count.
	 */
	public static int getFields(int classId, long session, String[] fieldNames, String[] types,
						 String[] values, int[] sizes)
	{
		return _getFields(session, classId, fieldNames,
						  fieldNames != null ? fieldNames.length : 0, types,
						  types != null ? types.length : 0, values,
						  values != null ? values.length : 0, sizes);
	}

	static native int _getFields(long session, int classId, String[] fieldNames, int nFieldNames, String[] types,
						 int nTypes, String[] values, int nValues, int[] sizes);

	public static int getClassProperties(int classId, long session, String[] keys, String[] values)
	{
		return _getClassProperties(session, classId, keys, keys != null ? keys.length : 0, values,
								   values != null ? values.length : 0);
	}

	static native int _getClassProperties(long session, int classId, String[] keys, int nKeys, String[] values,
										  int nValues);

	public static native String[] _getFieldNames(int classId, long session);

	public static native String _loadClassDictNameByName(String className, String baseInfoLib, long session);

	/**
	 * Same as the three-argument native form, with baseInfoLib fixed to "PtJava";
	 * _loadClassInfoByClassId below has the same default.
	 */
	public static int _loadClassInfoByName(String className, long session)
	{
		return _loadClassInfoByName(className, "PtJava", session);
	}

	public static native int _loadClassInfoByName(String className, String baseInfoLib, long session);

	public static native String _loadClassInfoByClassId(int classId, String baseInfoLib, long session);

	public static String _loadClassInfoByClassId(int classId, long session)
	{
		return _loadClassInfoByClassId(classId, "PtJava", session);
	}

	public static native String[] _loadClassNames(String dictName, long session);
}
