/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the OQL that the runtime
 * sends (rt.jdoql.evaluator.cross.CrossEvaluator, rt.db.OQLQuery). It grants no licence of any
 * kind.
 */
package standin.engine;

import com.midaza.rt.metadata.TypeMetaData;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Parses and runs a query of this form, keywords in any case:
 *
 * <pre>
 * [DEFINE EXTENT name FOR class.Name;]...
 * SELECT [DISTINCT] var FROM (extent|class.Name) [AS] var [, path [AS] var]... | var IN ...
 *   [WHERE condition] [ORDER BY expression [ASC|DESC], ...]
 * </pre>
 *
 * An extent holds the objects of its class and subclasses. Conditions use = != &lt;&gt; &lt; &lt;= &gt;
 * &gt;= LIKE (* and ? as wildcards), AND OR NOT, + - * / MOD, paths through members and references
 * (var.member.member; a bare member name belongs to the first FROM variable), COUNT(SELECT ...)
 * and the constants the adapter writes: numbers, "strings", true, false, nil, PtRef(db,h,l,b,c),
 * PtDateTime(m,d,y,h,mi,s), PtDate(m,d,y), PtTime(h,m,s), o_char("0xhh"). The result is the
 * selected objects, without duplicates.
 */
final class Oql {

	/** Evaluates one part of a query in the bindings of its variables. */
	private interface Node {
		Object eval(Env env);
	}

	private static final class Env {
		final Env outer;
		final Map<String, Object> vars = new HashMap<>();
		final String implicit;

		Env(Env outer, String implicit) {
			this.outer = outer;
			this.implicit = implicit;
		}

		Env with(String var, Object value) {
			Env e = new Env(outer, implicit);
			e.vars.putAll(vars);
			e.vars.put(var, value);
			return e;
		}

		boolean binds(String name) {
			return vars.containsKey(name) || outer != null && outer.binds(name);
		}

		Object get(String name) {
			return vars.containsKey(name) ? vars.get(name) : outer.get(name);
		}
	}

	/** A variable of FROM and what it ranges over: an extent or class, or a path to a collection. */
	private final class From {
		String var;
		List<String> source = new ArrayList<>();

		List<?> items(Env env) {
			if (!env.binds(source.get(0))) {
				String name = String.join(".", source);
				String className = extents.getOrDefault(name, name);
				if (txn.store().classId(className) == 0 && Engine.load(className) == null) {
					throw Engine.error(Engine.OQL, "no extent or class " + className + ": " + text);
				}
				return txn.extent(className, true);
			}
			Object value = env.get(source.get(0));
			for (String member : source.subList(1, source.size())) {
				value = member(value, member);
			}
			if (value != null && value.getClass().isArray()) {
				List<Object> elements = new ArrayList<>();
				for (int i = 0; i < Array.getLength(value); i++) {
					elements.add(value(Array.get(value, i), 0));
				}
				return elements;
			}
			return value instanceof List ? (List<?>) value : List.of();
		}
	}

	private final class Select {
		final List<From> from = new ArrayList<>();
		Node projection;
		Node where;
		final List<Node> order = new ArrayList<>();
		final List<Boolean> descending = new ArrayList<>();

		List<Object> run(Env outer) {
			List<Env> rows = new ArrayList<>();
			bind(0, new Env(outer, from.get(0).var), rows);
			if (!order.isEmpty()) {
				List<Object[]> keys = new ArrayList<>();
				for (Env row : rows) {
					Object[] key = new Object[order.size() + 1];
					for (int i = 0; i < order.size(); i++) {
						key[i] = order.get(i).eval(row);
					}
					key[order.size()] = row;
					keys.add(key);
				}
				keys.sort((a, b) -> {
					for (int i = 0; i < order.size(); i++) {
						int c = compareNullsFirst(a[i], b[i]);
						if (c != 0) {
							return descending.get(i) ? -c : c;
						}
					}
					return 0;
				});
				rows.clear();
				for (Object[] key : keys) {
					rows.add((Env) key[order.size()]);
				}
			}
			LinkedHashSet<Object> results = new LinkedHashSet<>();
			for (Env row : rows) {
				results.add(projection.eval(row));
			}
			return new ArrayList<>(results);
		}

		private void bind(int i, Env env, List<Env> rows) {
			if (i == from.size()) {
				if (where == null || condition(where.eval(env))) {
					rows.add(env);
				}
				return;
			}
			From f = from.get(i);
			for (Object item : f.items(env)) {
				bind(i + 1, env.with(f.var, item), rows);
			}
		}
	}

	private final Txn txn;
	private final String text;
	private final Map<String, String> extents = new HashMap<>();
	private int pos;
	/** The current token: an identifier, a number, a string (with its quote) or a symbol. */
	private String token;

	private Oql(Txn txn, String text) {
		this.txn = txn;
		this.text = text;
		advance();
	}

	/** Runs a query; the result holds the selected objects. */
	static List<Store.Ref> run(Txn txn, String text) {
		Oql oql = new Oql(txn, text);
		Select select = oql.query();
		List<Store.Ref> refs = new ArrayList<>();
		for (Object o : select.run(null)) {
			if (!(o instanceof Store.Ref)) {
				throw Engine.error(Engine.OQL, "the query selects " + o + ", not objects: " + text);
			}
			refs.add((Store.Ref) o);
		}
		return refs;
	}

	// ---- parsing ----

	private Select query() {
		while (keyword("DEFINE")) {
			expect("EXTENT");
			String name = identifier();
			expect("FOR");
			extents.put(name, dottedName());
			expect(";");
		}
		Select select = select();
		if (token != null) {
			throw syntax("end of query expected");
		}
		return select;
	}

	private Select select() {
		expect("SELECT");
		keyword("DISTINCT");
		Select s = new Select();
		s.projection = expression();
		expect("FROM");
		do {
			From f = new From();
			if (isIdentifier() && peekKeyword("IN")) {
				f.var = identifier();
				expect("IN");
				f.source.addAll(Arrays.asList(dottedName().split("\\.")));
			} else {
				f.source.addAll(Arrays.asList(dottedName().split("\\.")));
				keyword("AS");
				f.var = identifier();
			}
			s.from.add(f);
		} while (symbol(","));
		if (keyword("WHERE")) {
			s.where = expression();
		}
		if (keyword("ORDER")) {
			expect("BY");
			do {
				s.order.add(expression());
				boolean descending = keyword("DESC");
				if (!descending) {
					keyword("ASC");
				}
				s.descending.add(descending);
			} while (symbol(","));
		}
		return s;
	}

	private Node expression() {
		Node left = and();
		while (keyword("OR")) {
			Node l = left;
			Node r = and();
			left = env -> condition(l.eval(env)) || condition(r.eval(env));
		}
		return left;
	}

	private Node and() {
		Node left = not();
		while (keyword("AND")) {
			Node l = left;
			Node r = not();
			left = env -> condition(l.eval(env)) && condition(r.eval(env));
		}
		return left;
	}

	private Node not() {
		if (keyword("NOT")) {
			Node n = not();
			return env -> !condition(n.eval(env));
		}
		return comparison();
	}

	private Node comparison() {
		Node l = sum();
		for (String op : new String[] { "=", "!=", "<>", "<=", ">=", "<", ">", "LIKE" }) {
			if (op.equals("LIKE") ? keyword(op) : symbol(op)) {
				Node r = sum();
				return env -> compare(op, l.eval(env), r.eval(env));
			}
		}
		return l;
	}

	private Node sum() {
		Node left = product();
		for (;;) {
			String op = symbol("+") ? "+" : symbol("-") ? "-" : null;
			if (op == null) {
				return left;
			}
			Node l = left;
			Node r = product();
			left = env -> arithmetic(op, l.eval(env), r.eval(env));
		}
	}

	private Node product() {
		Node left = unary();
		for (;;) {
			String op = symbol("*") ? "*" : symbol("/") ? "/" : keyword("MOD") ? "MOD" : null;
			if (op == null) {
				return left;
			}
			Node l = left;
			Node r = unary();
			left = env -> arithmetic(op, l.eval(env), r.eval(env));
		}
	}

	private Node unary() {
		if (symbol("-")) {
			Node n = unary();
			return env -> arithmetic("-", 0L, n.eval(env));
		}
		symbol("+");
		return path();
	}

	private Node path() {
		Node node = primary();
		while (symbol(".")) {
			Node base = node;
			String member = identifier();
			node = env -> member(base.eval(env), member);
		}
		return node;
	}

	private Node primary() {
		if (token == null) {
			throw syntax("expression expected");
		}
		if (symbol("(")) {
			Node n = expression();
			expect(")");
			return n;
		}
		if (token.startsWith("\"")) {
			String s = token.substring(1);
			advance();
			return env -> s;
		}
		if (Character.isDigit(token.charAt(0))) {
			String n = token;
			advance();
			Object value;
			try {
				value = n.matches("[0-9]+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
			} catch (NumberFormatException e) {
				throw syntax("not a number");
			}
			return env -> value;
		}
		if (keyword("nil")) {
			return env -> null;
		}
		if (isIdentifier() && (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false"))) {
			boolean b = token.equalsIgnoreCase("true");
			advance();
			return env -> b;
		}
		if (keyword("COUNT")) {
			expect("(");
			Select s = select();
			expect(")");
			return env -> (long) s.run(env).size();
		}
		String name = identifier();
		if (symbol("(")) {
			List<Object> args = new ArrayList<>();
			if (!symbol(")")) {
				do {
					args.add(unary().eval(null));
				} while (symbol(","));
				expect(")");
			}
			Object value = constant(name, args);
			return env -> value;
		}
		return env -> env.binds(name) ? env.get(name) : member(env.get(env.implicit), name);
	}

	/** The constants the adapter writes with a function form (POETQuery.makeOQLConstant). */
	private Object constant(String function, List<Object> a) {
		try {
			switch (function) {
			case "PtRef":
				return new Store.Ref(Store.oid(((Long) a.get(2)).intValue(), ((Long) a.get(1)).shortValue()),
						((Long) a.get(3)).intValue(), ((Long) a.get(4)).intValue());
			case "PtDateTime":
				return ints(a.get(2), a.get(0), a.get(1), a.get(3), a.get(4), a.get(5));
			case "PtDate":
				return ints(a.get(2), a.get(0), a.get(1));
			case "PtTime":
				return ints(a.get(0), a.get(1), a.get(2));
			case "o_char":
				return Long.valueOf((byte) Integer.parseInt(((String) a.get(0)).substring(2), 16));
			default:
			}
		} catch (RuntimeException e) {
			throw syntax("wrong arguments " + a + " for " + function);
		}
		throw syntax("unknown function " + function);
	}

	private static int[] ints(Object... values) {
		int[] ints = new int[values.length];
		for (int i = 0; i < ints.length; i++) {
			ints[i] = ((Long) values[i]).intValue();
		}
		return ints;
	}

	private String dottedName() {
		StringBuilder name = new StringBuilder(identifier());
		while (symbol(".")) {
			name.append('.').append(identifier());
		}
		return name.toString();
	}

	// ---- tokens ----

	private int tokenStart;

	private void advance() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		tokenStart = pos;
		if (pos == text.length()) {
			token = null;
			return;
		}
		char c = text.charAt(pos);
		StringBuilder t = new StringBuilder();
		if (Character.isLetter(c) || c == '_' || c == '$' || c == '\\') {
			while (pos < text.length()) {
				c = text.charAt(pos);
				if (c == '\\' && pos + 1 < text.length() && text.charAt(pos + 1) == '.') {
					t.append('.');
					pos += 2;
				} else if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
					t.append(c);
					pos++;
				} else {
					break;
				}
			}
		} else if (Character.isDigit(c)) {
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '.'
					|| (text.charAt(pos) == '-' || text.charAt(pos) == '+')
							&& Character.toLowerCase(text.charAt(pos - 1)) == 'e')) {
				t.append(text.charAt(pos++));
			}
		} else if (c == '"') {
			t.append('"');
			for (pos++;; pos++) {
				if (pos >= text.length()) {
					throw syntax("unterminated string");
				}
				c = text.charAt(pos);
				if (c == '"') {
					pos++;
					break;
				}
				if (c == '\\' && pos + 1 < text.length()) {
					c = text.charAt(++pos);
				}
				t.append(c);
			}
		} else {
			String two = text.substring(pos, Math.min(pos + 2, text.length()));
			t.append(Arrays.asList("!=", "<>", "<=", ">=").contains(two) ? two : String.valueOf(c));
			pos += t.length();
		}
		token = t.toString();
	}

	private boolean isIdentifier() {
		return token != null && (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_'
				|| token.charAt(0) == '$');
	}

	private boolean peekKeyword(String keyword) {
		int p = pos;
		int s = tokenStart;
		String t = token;
		advance();
		boolean is = keyword.equalsIgnoreCase(token);
		pos = p;
		tokenStart = s;
		token = t;
		return is;
	}

	private boolean keyword(String keyword) {
		if (isIdentifier() && keyword.equalsIgnoreCase(token)) {
			advance();
			return true;
		}
		return false;
	}

	private boolean symbol(String symbol) {
		if (symbol.equals(token) && !isIdentifier()) {
			advance();
			return true;
		}
		return false;
	}

	private void expect(String word) {
		if (!(Character.isLetter(word.charAt(0)) ? keyword(word) : symbol(word))) {
			throw syntax("'" + word + "' expected");
		}
	}

	private String identifier() {
		if (!isIdentifier()) {
			throw syntax("name expected");
		}
		String name = token;
		advance();
		return name;
	}

	private RuntimeException syntax(String message) {
		return Engine.error(Engine.OQL, "OQL syntax error at " + tokenStart + ": " + message + ", found "
				+ (token == null ? "the end" : "'" + token + "'") + " in: " + text);
	}

	// ---- values ----

	private Object member(Object base, String name) {
		Store.Record r = base instanceof Store.Ref ? txn.visible(((Store.Ref) base).oid)
				: base instanceof Store.Record ? (Store.Record) base : null;
		if (base != null && !(base instanceof Store.Ref) && !(base instanceof Store.Record)) {
			throw Engine.error(Engine.OQL, "no member " + name + " in " + base + ": " + text);
		}
		return r == null ? null : value(r.get(name), r.type(name));
	}

	/**
	 * A stored value as queries see it: integral values and characters as Long, floating ones as
	 * Double, wrappers (kept as value and null flag) as their value or null, a date of zeros as
	 * null; references, strings, dates as int arrays and lists as they are.
	 */
	static Object value(Object v, int type) {
		if (v == null || type == TypeMetaData.ID_DATE && Arrays.equals((int[]) v, new int[6])) {
			return null;
		}
		if ((type & TypeMetaData.MOD_WRAPPER) != 0 && type < TypeMetaData.MOD_ARRAY && v.getClass().isArray()) {
			if (v instanceof boolean[]) {
				return ((boolean[]) v)[1] ? null : ((boolean[]) v)[0];
			}
			return ((Number) value(Array.get(v, 1), 0)).longValue() != 0 ? null
					: value(Array.get(v, 0), 0);
		}
		if (v instanceof Float || v instanceof Double) {
			return ((Number) v).doubleValue();
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Character) {
			return (long) (Character) v;
		}
		return v;
	}

	private boolean condition(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof Boolean)) {
			throw Engine.error(Engine.OQL, "condition expected, found " + o + ": " + text);
		}
		return (Boolean) o;
	}

	private Object compare(String op, Object a, Object b) {
		switch (op) {
		case "=":
			return same(a, b);
		case "!=":
		case "<>":
			return !same(a, b);
		case "LIKE":
			if (!(a instanceof String) || !(b instanceof String)) {
				return false;
			}
			StringBuilder regex = new StringBuilder();
			for (char c : ((String) b).toCharArray()) {
				regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
			}
			return ((String) a).matches(regex.toString());
		default:
			if (a == null || b == null) {
				return false;
			}
			int c = compare(a, b);
			return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
		}
	}

	static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number || a instanceof int[] && b instanceof int[]) {
			return compare(a, b) == 0;
		}
		return a.equals(b);
	}

	static int compareNullsFirst(Object a, Object b) {
		return a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b);
	}

	/** Orders numbers, strings, booleans, dates (int arrays), references (by object id). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return a instanceof Double || b instanceof Double
					? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
					: Long.compare(((Number) a).longValue(), ((Number) b).longValue());
		}
		if (a instanceof int[] && b instanceof int[]) {
			return Arrays.compare((int[]) a, (int[]) b);
		}
		if (a instanceof Store.Ref && b instanceof Store.Ref) {
			return Long.compare(((Store.Ref) a).oid, ((Store.Ref) b).oid);
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		throw Engine.error(Engine.TYPE_MISMATCH, "cannot compare " + a + " with " + b);
	}

	private Object arithmetic(String op, Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (op.equals("+") && (a instanceof String || b instanceof String)) {
			return String.valueOf(a) + b;
		}
		if (!(a instanceof Number) || !(b instanceof Number)) {
			throw Engine.error(Engine.TYPE_MISMATCH, "no arithmetic on " + a + " and " + b + ": " + text);
		}
		if (a instanceof Double || b instanceof Double) {
			double x = ((Number) a).doubleValue();
			double y = ((Number) b).doubleValue();
			return op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y
					: op.equals("/") ? x / y : x % y;
		}
		long x = (Long) a;
		long y = (Long) b;
		if ((op.equals("/") || op.equals("MOD")) && y == 0) {
			return null;
		}
		return op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y
				: op.equals("/") ? x / y : x % y;
	}
}
