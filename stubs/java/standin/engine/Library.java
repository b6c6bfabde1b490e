/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.Library. It grants no licence of any kind.
 */
package standin.engine;

import com.midaza.rt.db._pt_VersionInfo;

/**
 * Reports the version the runtime expects, so that the loader accepts the stand-in.
 */
final class Library {

	private Library() {
	}

	static int _getVersionAsNumber() {
		return new _pt_VersionInfo().getRelevantNumber();
	}

	static String _getVersionAsString() {
		return new _pt_VersionInfo().getVersionNumberAsString();
	}

	static void _initialize() {
	}
}
