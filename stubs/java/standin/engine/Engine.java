/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: handles, error codes and the
 * dictionary entries of classes. It grants no licence of any kind.
 */
package standin.engine;

import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.NativeErrorInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.jdo.spi.JDOImplHelper;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What the engine's handles stand for. A handle is a number the adapter keeps (a database
 * session, a transaction, a reader, a writer, an extent, a collection, a query result, a search
 * specification, a blob); 0 and 1 are never handed out, since the adapter reads them as status.
 */
final class Engine {

	/**
	 * Error numbers: those the adapter's ExceptionConverter maps, and the engine's own for a
	 * database that exists or is missing, an unknown index and an OQL error.
	 */
	static final int CANCELLED = -2000;
	static final int NO_SUCH_OBJECT = -2017;
	static final int DUPLICATE_KEY = -2028;
	static final int NOT_FOUND = -2031;
	static final int EXISTS = -2029;
	static final int NO_ACCESS = -2032;
	static final int TYPE_MISMATCH = -2037;
	static final int NO_INDEX = -2040;
	static final int OPTIMISTIC = -2043;
	static final int LOCK = -2045;
	static final int OQL = -2301;
	static final int DISCONNECTED = -2506;

	private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
	private static final AtomicLong NEXT = new AtomicLong(16);

	private Engine() {
	}

	static long handle(Object o) {
		long h = NEXT.getAndIncrement();
		HANDLES.put(h, o);
		return h;
	}

	static <T> T get(long h, Class<T> type) {
		Object o = HANDLES.get(h);
		if (!type.isInstance(o)) {
			throw error(DISCONNECTED, "invalid " + type.getSimpleName() + " handle " + h);
		}
		return type.cast(o);
	}

	static void release(long h) {
		HANDLES.remove(h);
		LOST.remove(h);
	}

	/** Handles taken away by a lost connection, until the session reconnects. */
	private static final Map<Long, Object> LOST = new ConcurrentHashMap<>();

	/**
	 * A session's connection is lost: its handle and those of its transactions stop working (an
	 * invalid handle is the error of a lost connection) and its transactions are aborted.
	 */
	static void disconnect(Session session) {
		move(HANDLES, LOST, session);
	}

	/** The session's connection is back: its handles work again. */
	static void reconnect(Session session) {
		move(LOST, HANDLES, session);
	}

	private static void move(Map<Long, Object> from, Map<Long, Object> to, Session session) {
		for (Map.Entry<Long, Object> e : from.entrySet()) {
			Object o = e.getValue();
			if (o == session || o instanceof Txn && ((Txn) o).session == session) {
				to.put(e.getKey(), o);
				from.remove(e.getKey());
				if (o instanceof Txn && to == LOST) {
					((Txn) o).abort();
				}
			}
		}
	}

	/** What a handle stands for, also while its connection is lost. */
	static <T> T find(long h, Class<T> type) {
		Object o = LOST.get(h);
		return o != null && type.isInstance(o) ? type.cast(o) : get(h, type);
	}

	/** An error of the engine: the message ends with its number in parentheses. */
	static LibraryRuntimeException error(int code, String message) {
		return new LibraryRuntimeException(message + " (" + code + ")");
	}

	/** An error about one object, which the adapter can name from the native error info. */
	static LibraryRuntimeException error(int code, String message, long oid, int classId) {
		String desc = LookupObjectId.toStringImpl(0, LookupObjectId.getHVal(oid), LookupObjectId.getLVal(oid), 0,
				classId);
		return new LibraryRuntimeException(message + " " + desc + " (" + code + ")", code,
				new NativeErrorInfo(code, message, desc, null));
	}

	/** Loads a class the way the program sees it, or gives null. */
	static Class<?> load(String name) {
		for (ClassLoader loader : new ClassLoader[] { Thread.currentThread().getContextClassLoader(),
				Engine.class.getClassLoader() }) {
			try {
				return Class.forName(name, true, loader);
			} catch (ClassNotFoundException | LinkageError | RuntimeException e) {
			}
		}
		return null;
	}

	/**
	 * The dictionary entry of a class, as schema registration would make it: the names of its
	 * superclasses and, for a persistence-capable class, its fields from the enhancer's
	 * registration, those of the persistence-capable superclasses first.
	 */
	static Store.ClassInfo describe(String name) {
		Store.ClassInfo info = new Store.ClassInfo();
		info.name = name;
		Class<?> cls = load(name);
		if (cls == null) {
			return info;
		}
		for (Class<?> c = cls.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
			info.supers.add(c.getName());
		}
		JDOImplHelper helper = JDOImplHelper.getInstance();
		if (helper.getFieldNames(cls) != null) {
			List<String> fields = new ArrayList<>();
			List<String> types = new ArrayList<>();
			for (Class<?> c = cls; c != null; c = helper.getPersistenceCapableSuperclass(c)) {
				String[] names = helper.getFieldNames(c);
				if (names != null) {
					fields.addAll(0, Arrays.asList(names));
					Class<?>[] fieldTypes = helper.getFieldTypes(c);
					for (int i = names.length - 1; i >= 0; i--) {
						types.add(0, fieldTypes[i].getName());
					}
				}
			}
			info.fieldNames = fields.toArray(new String[0]);
			info.fieldTypes = types.toArray(new String[0]);
		}
		return info;
	}

	/** The vendor name of this engine's extensions in JDO metadata. */
	static final String VENDOR = "standin.engine";

	/**
	 * The members of the named index as the class or one of its superclasses declares it in the
	 * JDO metadata beside it (package.jdo), there being no schema tool: an extension of this
	 * engine with key "index" and the index's name as value, holding one extension with key
	 * "member" a member. Null when none declares it.
	 */
	static String[] declaredIndex(Store.ClassInfo info, String index) {
		List<String> names = new ArrayList<>(info == null ? List.of() : info.supers);
		if (info != null) {
			names.add(0, info.name);
		}
		for (String name : names) {
			Class<?> cls = load(name);
			URL jdo = cls == null ? null : cls.getResource("package.jdo");
			if (jdo == null) {
				continue;
			}
			try (InputStream in = jdo.openStream()) {
				NodeList classes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getElementsByTagName("class");
				for (int i = 0; i < classes.getLength(); i++) {
					Element c = (Element) classes.item(i);
					for (Element ext : extensions(c, "index")) {
						if (c.getAttribute("name").equals(cls.getSimpleName()) && ext.getAttribute("value").equals(index)) {
							List<String> members = new ArrayList<>();
							for (Element member : extensions(ext, "member")) {
								members.add(member.getAttribute("value"));
							}
							return members.toArray(new String[0]);
						}
					}
				}
			} catch (Exception e) {
				throw error(NO_INDEX, "cannot read " + jdo + ": " + e);
			}
		}
		return null;
	}

	/** The extensions of this engine with the given key directly inside the element. */
	private static List<Element> extensions(Element parent, String key) {
		List<Element> found = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals("extension")
					&& VENDOR.equals(((Element) n).getAttribute("vendor-name")) && key.equals(((Element) n).getAttribute("key"))) {
				found.add((Element) n);
			}
		}
		return found;
	}
}
