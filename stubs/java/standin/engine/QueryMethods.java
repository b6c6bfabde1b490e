/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.QueryMethods. It grants no licence of any kind.
 */
package standin.engine;

import com.midaza.rt.backend.poet.TypeId;

import java.util.List;

/**
 * OQL queries (see Oql); a result is a collection of objects.
 */
final class QueryMethods {

	private QueryMethods() {
	}

	static long _execute(long txn, String query, long session) {
		return Engine.handle(new Result(Oql.run(Txn.of(txn), query)));
	}

	static int _getResultType(long txn, long result) {
		Engine.get(result, Result.class);
		return TypeId.PtObjectSet;
	}

	static long _getCollection(long txn, long result) {
		return Coll.of(Engine.get(result, Result.class).refs);
	}

	static void _setAutoDelete(long txn, long result, boolean autoDelete) {
	}

	static void _cleanUp(long txn, long result) {
		Engine.release(result);
	}

	private static final class Result {
		final List<Store.Ref> refs;

		Result(List<Store.Ref> refs) {
			this.refs = refs;
		}
	}
}
