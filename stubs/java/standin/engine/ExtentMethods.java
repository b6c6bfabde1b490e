/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.ExtentMethods. It grants no licence of any kind.
 */
package standin.engine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Extents (see Cursor) and the search specifications of key searches: a list of key values,
 * one a member of the index.
 */
final class ExtentMethods {

	private ExtentMethods() {
	}

	static long _initNumeric(long txn, int classId, long session, boolean subclasses) {
		Txn t = Txn.of(txn);
		Store.ClassInfo info = t.store().classInfo(classId);
		if (classId != 0 && info == null) {
			throw Engine.error(Engine.NO_SUCH_OBJECT, "no class with id " + classId);
		}
		return Engine.handle(new Cursor(t, info == null ? null : info.name, subclasses));
	}

	static long _init(long txn, String className, String space, long session, boolean subclasses) {
		return Engine.handle(new Cursor(Txn.of(txn), className, subclasses));
	}

	static int _cardinality(long txn, long extent) {
		return Cursor.of(extent).fresh().size();
	}

	static boolean _seek(long txn, int origin, int offset, long extent) {
		return Cursor.of(extent).seek(origin, offset);
	}

	static void _get(long txn, int[] ref, long extent) {
		Store.fill(Cursor.of(extent).current(), ref);
	}

	static void _forgetCurrent(long txn, long extent) {
	}

	static void _setReadAhead(long txn, int count, long extent) {
	}

	static void _dispose(long txn, long extent) {
		Engine.release(extent);
	}

	static void _cleanUp(long txn, long result) {
		Engine.release(result);
	}

	/** The type of each member of the index, packed big-endian as the adapter unmarshals it. */
	static byte[] _setIndex(long txn, String index, long extent, boolean unique) {
		Cursor cursor = Cursor.of(extent);
		int[] types = cursor.setIndex(index);
		if (!cursor.txn.session.readOnly) {
			Administration.indexUsed(cursor.txn.store(), cursor.className, index, unique);
		}
		ByteBuffer bytes = ByteBuffer.allocate(4 * types.length);
		bytes.asIntBuffer().put(types);
		return bytes.array();
	}

	static boolean _findObjectId(long txn, int blk, int lVal, short hVal, long extent) {
		return Cursor.of(extent).search(List.of(Store.oid(lVal, hVal)));
	}

	static boolean _search(long txn, long spec, int compare, long extent) {
		return Cursor.of(extent).search(spec(spec));
	}

	static boolean _selectRange(long txn, long low, long high, boolean lowIncluded, boolean highIncluded,
			long extent) {
		return Cursor.of(extent).selectRange(low == 0 ? null : spec(low), high == 0 ? null : spec(high),
				lowIncluded, highIncluded);
	}

	// ---- search specifications ----

	@SuppressWarnings("unchecked")
	private static List<Object> spec(long handle) {
		return Engine.get(handle, List.class);
	}

	static long _initSearchSpec(int members) {
		return Engine.handle(new ArrayList<Object>());
	}

	static void _deinitSearchSpec(long spec) {
		Engine.release(spec);
	}

	private static void add(long spec, Object value, boolean isNull) {
		spec(spec).add(isNull ? null : Oql.value(value, 0));
	}

	static void _addSearchByte(long spec, byte value, int member, boolean isNull) {
		add(spec, value, isNull);
	}

	static void _addSearchShort(long spec, short value, int member, boolean isNull) {
		add(spec, value, isNull);
	}

	static void _addSearchInt(long spec, int value, int member, boolean isNull) {
		add(spec, value, isNull);
	}

	static void _addSearchLong(long spec, long value, int member, boolean isNull) {
		add(spec, value, isNull);
	}

	static void _addSearchFloat(long spec, float value, int member, boolean isNull) {
		add(spec, value, isNull);
	}

	static void _addSearchDouble(long spec, double value, int member, boolean isNull) {
		add(spec, value, isNull);
	}

	static void _addSearchBoolean(long spec, boolean value, int member, boolean isNull) {
		add(spec, value, isNull);
	}

	static void _addSearchChar(long spec, char value, int member, boolean isNull) {
		add(spec, value, isNull);
	}

	static void _addSearchString(long spec, String value) {
		add(spec, value, value == null);
	}

	static void _addSearchDate(long spec, int year, int month, int day, int hours, int minutes, int seconds) {
		int[] date = { year, month, day, hours, minutes, seconds };
		add(spec, date, date[0] == 0 && date[1] == 0 && date[2] == 0);
	}

	static void _addSearchDateOnly(long spec, int year, int month, int day) {
		add(spec, new int[] { year, month, day }, false);
	}

	static void _addSearchTime(long spec, int hours, int minutes, int seconds) {
		add(spec, new int[] { hours, minutes, seconds }, false);
	}

	/** An object id: the key of an extent without an index. */
	static void _addSearchObject(long spec, int blk, int lVal, short hVal) {
		add(spec, Store.oid(lVal, hVal), false);
	}

	static void _addSearchReference(long spec, int blk, int lVal, short hVal, int classId) {
		spec(spec).add(Store.Ref.of(blk, lVal, hVal, classId));
	}
}
