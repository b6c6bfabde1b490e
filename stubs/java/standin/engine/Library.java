/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.Library. It grants no licence of any kind.
 */
package standin.engine;

/**
 * The version of the stand-in: it stands for the 12.0.2 engine.
 */
final class Library {

	static final int VERSION_NUMBER = 120002;

	static final String VERSION = "12.0.2.209";

	private Library() {
	}

	static int _getVersionAsNumber() {
		return VERSION_NUMBER;
	}

	static String _getVersionAsString() {
		return VERSION;
	}

	static void _initialize() {
	}
}
