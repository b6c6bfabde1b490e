/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the licence calls of
 * com.midaza.rt.backend.poet.ServerAdminMethods. It grants no licence of any kind.
 */
package standin.engine;

/**
 * The stand-in refuses every licence.
 */
final class ServerAdminMethods {

	private ServerAdminMethods() {
	}

	static void _registerLicense(long server, String license) {
		throw Engine.error(Engine.NO_ACCESS, "the stand-in engine registers no licence");
	}
}
