/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: an extent handle. It grants
 * no licence of any kind.
 */
package standin.engine;

import com.midaza.rt.backend.poet.TypeId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The objects of a class (with or without subclasses, all objects for java.lang.Object) as the
 * transaction sees them, in object id order or in the order of an index, with a position. An
 * index is declared in the JDO metadata of the class (Engine.declaredIndex) or else named by its
 * members (comma-separated) or as prefix_memberIdx, the form of the runtime's own name index
 * (PtName_nameIdx). A key search positions on the first object whose
 * key is not less than the key searched; a range keeps only the objects between two keys.
 */
final class Cursor {

	private static final Pattern INDEX_NAME = Pattern.compile(".*_(\\w+)Idx");

	final Txn txn;
	final String className;
	private final boolean subclasses;
	private String[] index;
	private List<Object> low;
	private List<Object> high;
	private boolean lowIncluded;
	private boolean highIncluded;
	List<Store.Ref> items;
	int pos;

	Cursor(Txn txn, String className, boolean subclasses) {
		this.txn = txn;
		this.className = className;
		this.subclasses = subclasses;
		fill();
	}

	static Cursor of(long handle) {
		return Engine.get(handle, Cursor.class);
	}

	/** Reads the objects afresh, in key order and within the range. */
	void fill() {
		items = fresh();
		pos = 0;
	}

	List<Store.Ref> fresh() {
		List<Store.Ref> refs = txn.extent(className, subclasses);
		if (index != null) {
			refs.sort((a, b) -> compare(key(a), key(b)));
		}
		refs.removeIf(r -> low != null && compare(key(r), low) < (lowIncluded ? 0 : 1)
				|| high != null && compare(high, key(r)) < (highIncluded ? 0 : 1));
		return refs;
	}

	/** The index key of an object: its object id, or the values of the index members. */
	private List<Object> key(Store.Ref ref) {
		if (index == null) {
			return List.of(ref.oid);
		}
		Store.Record r = txn.visible(ref.oid);
		List<Object> key = new ArrayList<>();
		for (String member : index) {
			key.add(Oql.value(r.get(member), r.type(member)));
		}
		return key;
	}

	/** Compares keys over the length of the shorter one, so a partial key finds its prefix. */
	private static int compare(List<Object> a, List<Object> b) {
		for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
			int c = Oql.compareNullsFirst(a.get(i), b.get(i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * Sets the index and gives the type of each of its members, as the adapter's key search
	 * reads them (TypeId: PtSTRING, PtLONG, PtINT64, PtREF, ...).
	 */
	int[] setIndex(String name) {
		Store.ClassInfo info = txn.store().classInfo(txn.store().classId(className));
		List<String> fields = info == null || info.fieldNames == null ? List.of() : Arrays.asList(info.fieldNames);
		String[] declared = Engine.declaredIndex(info, name);
		String[] members = declared != null ? declared : name.split("\\s*,\\s*");
		int[] types = new int[members.length];
		for (int i = 0; i < members.length; i++) {
			Matcher m = INDEX_NAME.matcher(members[i]);
			if (!fields.contains(members[i]) && m.matches()) {
				members[i] = m.group(1);
			}
			if (!fields.contains(members[i])) {
				throw Engine.error(Engine.NO_INDEX, "class " + className + " has no index " + name);
			}
			types[i] = ptType(info.fieldTypes[fields.indexOf(members[i])]);
		}
		index = members;
		fill();
		return types;
	}

	private static int ptType(String javaType) {
		switch (javaType) {
		case "java.lang.String":
			return TypeId.PtSTRING;
		case "int":
			return TypeId.PtLONG;
		case "long":
			return TypeId.PtINT64;
		case "short":
			return TypeId.PtSHORT;
		case "byte":
			return TypeId.PtBYTE;
		case "char":
			return TypeId.PtWORD;
		case "double":
			return TypeId.PtDOUBLE;
		case "float":
			return TypeId.PtFLOAT;
		case "boolean":
		case "java.lang.Boolean":
			return TypeId.PtBOOLEAN;
		case "java.lang.Byte":
			return TypeId.PtNULL_UCHAR;
		case "java.lang.Short":
			return TypeId.PtNULL_SHORT;
		case "java.lang.Character":
			return TypeId.PtNULL_USHORT;
		case "java.lang.Integer":
			return TypeId.PtNULL_UNSIGNED;
		case "java.lang.Float":
			return TypeId.PtNULL_FLOAT;
		case "java.lang.Double":
			return TypeId.PtNULL_DOUBLE;
		case "java.lang.Long":
			return TypeId.PtNULL_PTINT64;
		case "java.util.Date":
			return TypeId.PtDATIME;
		case "com.midaza.jdo.Date":
			return TypeId.PtDATE;
		case "com.midaza.jdo.Time":
			return TypeId.PtTIME;
		default:
			return TypeId.PtREF;
		}
	}

	/** Positions on the first object whose key is not less than the key; true if they are equal. */
	boolean search(List<Object> key) {
		fill();
		while (pos < items.size() && compare(key(items.get(pos)), key) < 0) {
			pos++;
		}
		return pos < items.size() && compare(key(items.get(pos)), key) == 0;
	}

	boolean selectRange(List<Object> low, List<Object> high, boolean lowIncluded, boolean highIncluded) {
		this.low = low;
		this.high = high;
		this.lowIncluded = lowIncluded;
		this.highIncluded = highIncluded;
		fill();
		return !items.isEmpty();
	}

	boolean seek(int origin, int offset) {
		if (origin != 1) {
			fill();
			pos = origin == 0 ? offset : items.size() - 1 + offset;
		} else {
			pos += offset;
		}
		return pos >= 0 && pos < items.size();
	}

	Store.Ref current() {
		return pos >= 0 && pos < items.size() ? items.get(pos) : null;
	}
}
