/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.ClassManagerMethods. It grants no licence of any kind.
 */
package standin.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Class ids by name and names by class id from the database's dictionary; a class met for the
 * first time is entered in it (Store.register), there being no schema tool.
 */
final class ClassManagerMethods {

	private ClassManagerMethods() {
	}

	static int _loadClassInfoByName(String className, String space, long session) {
		Session s = Session.of(session);
		return s.store.register(s, className);
	}

	static String _loadClassInfoByClassId(int classId, String space, long session) {
		Store.ClassInfo info = Session.of(session).store.classInfo(classId);
		return info == null ? null : info.name;
	}

	static String _loadClassDictNameByName(String className, String space, long session) {
		return Session.of(session).store.classId(className) == 0 ? null : className;
	}

	/** The fields of the class's schema, in schema order. */
	static String[] _getFieldNames(int classId, long session) {
		Store.ClassInfo info = Session.of(session).store.classInfo(classId);
		if (info == null) {
			throw Engine.error(Engine.NO_SUCH_OBJECT, "no class with id " + classId);
		}
		return info.fieldNames == null ? new String[0] : info.fieldNames.clone();
	}

	static String[] _loadClassNames(String space, long session) {
		List<String> names = new ArrayList<>();
		for (Store.ClassInfo info : Session.of(session).store.state.classes) {
			names.add(info.name);
		}
		return names.toArray(new String[0]);
	}
}
