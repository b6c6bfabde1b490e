/*
 * Drives native extents and the searches run on them, with most extent calls taking a transaction
 * handle. An extent comes from _initNumeric or _init and is read by position, by seek or by
 * search. Search specs come from _initSearchSpec, are filled through the _addSearch* calls and are
 * passed to _search or _selectRange, while criteria from _initSearchCriteria combine several specs
 * for _lookup.
 */
package com.midaza.rt.backend.poet;

/**
 * JNI bridge for PoetRT's Extent native class. Handle parameters are
 * {@code long} pointers to the native object.
 */
public final class ExtentMethods {


	// constructor and destructor - NOTE: the destructor is missing for now, instead of that there's the method dispose!
	public static native long _initNumeric(long extentInfoHandle, int classId, long transaction, boolean getObjectIds);

	/**
	 * Identifies the extent by a select string plus a programmer string, where _initNumeric takes
	 * a numeric classId; both take an extentInfo handle and return the new extent as a long.
	 */
	public static native long _init(long extentInfoHandle, String selectString, String programmerString, long transaction, boolean getObjectIds);

	public static native int _cardinality(long handle, long transaction);

	/**
	 * The one extent call with no transaction argument; progressHandle is the same kind of handle
	 * that EventManagerMethods._progress takes as its last parameter.
	 */
	public static native byte[] _setIndex(long handle, String criteria, long progressHandle, boolean unique);

	// direct get methods
	public static native boolean _findObjectId(long handle, int classId, int objectId, short mapping, long transaction);

	/**
	 * Returns void, so nothing fetched reaches Java through this call except by way of the
	 * positions array.
	 */
	public static native void _get(long handle, int[] positions, long transaction);

	// sequential get methods
	public static native void _forgetCurrent(long handle, long transaction);

	public static native boolean _seek(long handle, int classId, int objectId, long transaction);

	public static native void _dispose(long handle, long transaction);

	public static native void _setFilter(long handle, String filterExpression, long transaction, int memberMapping);

	public static native long _query(long handle, String queryString, long transaction);

	public static native void _cleanUp(long handle, long transaction);

	// special constructors, methods and destructors
	// (search spec)
	public static native long _initSearchSpec(int maxNrOfMembers);

	public static native void _deinitSearchSpec(long handle);

	// (search) - NOTE: the destructor is missing for now, instead of that there's the method dispose!
	public static native boolean _search(long handle, long searchSpecHandle, int options, long transaction);

	/**
	 * Takes one search-spec handle per bound, each filled with the _addSearch* calls, and an
	 * inclusive flag for each bound.
	 */
	public static native boolean _selectRange(long handle, long minSearchSpecHandle, long maxSearchSpecHandle, boolean minInclusive, boolean maxInclusive, long transaction);

	public static native void _setReadAhead(long handle, int readAheadCount, long transaction);

	// NOTE: SearchSpec methods - the destructor is missing for now, instead of that there's the method deinitSearchSpec!
	public static native void _addSearchByte(long searchSpecHandle, byte value, int searchSpecMemberId, boolean andOperator);

	/**
	 * The primitive overloads differ only in value type; each also takes the spec member id and an
	 * andOperator flag.
	 */
	public static native void _addSearchShort(long searchSpecHandle, short value, int searchSpecMemberId, boolean andOperator);

	public static native void _addSearchInt(long searchSpecHandle, int value, int searchSpecMemberId, boolean andOperator);

	public static native void _addSearchLong(long searchSpecHandle, long value, int searchSpecMemberId, boolean andOperator);

	public static native void _addSearchFloat(long searchSpecHandle, float value, int searchSpecMemberId, boolean andOperator);

	public static native void _addSearchDouble(long searchSpecHandle, double value, int searchSpecMemberId, boolean andOperator);

	public static native void _addSearchBoolean(long searchSpecHandle, boolean value, int searchSpecMemberId, boolean andOperator);

	public static native void _addSearchChar(long searchSpecHandle, char value, int searchSpecMemberId, boolean andOperator);

	/**
	 * Unlike the primitive overloads, the string and date/time variants take no member id or
	 * andOperator flag.
	 */
	public static native void _addSearchString(long searchSpecHandle, String value);

	/**
	 * Date and time values travel as separate int fields; _addSearchDateTimeN adds a nanoseconds
	 * field to these six.
	 */
	public static native void _addSearchDate(long searchSpecHandle, int year, int month, int date, int hours, int minutes, int seconds);

	public static native void _addSearchDateTimeN(long searchSpecHandle, int year, int month, int date, int hours, int minutes, int seconds, int nanoseconds);

	public static native void _addSearchTimeSpan(long searchSpecHandle, int days, int hours, int minutes, int seconds, int milliseconds, int microseconds, int nanoseconds);

	public static native void _addSearchDateOnly(long searchSpecHandle, int year, int month, int date);

	public static native void _addSearchTime(long searchSpecHandle, int hours, int minutes, int seconds);

	/**
	 * References are identified by class, object, member and database ids; _addSearchObject drops
	 * the database id.
	 */
	public static native void _addSearchReference(long searchSpecHandle, int classId, int objectId, short memberId, int databaseId);

	public static native void _addSearchObject(long searchSpecHandle, int classId, int objectId, short searchSpecMemberId);

	/**
	 * Needs no handle, so it can be called before any extent or search spec exists.
	 */
	public static native int _stringCompare(String pattern1, String pattern2);

	// special constructors, methods and destructors
	// (search criteria)
	public static native long _initSearchCriteria(int maxNrOfSearchSpecs);

	public static native void _deinitSearchCriteria(long searchCriteriaHandle);

	public static native void _addSearchCriteria(long searchCriteriaHandle, long searchSpecHandle, int index, int logicalOperator);

	/**
	 * Runs against an extentInfo handle, like the one _init and _initNumeric take, not against an
	 * extent handle.
	 */
	public static native long _lookup(long searchCriteriaHandle, long transaction, long extentInfo);

}
