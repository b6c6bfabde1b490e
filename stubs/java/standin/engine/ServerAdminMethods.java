/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.ServerAdminMethods. It grants no licence of any kind.
 */
package standin.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The administration of a server (named by a host, see Client.host): its time, its clients, its
 * verbose level and its licences. The stand-in refuses every licence, so none is ever registered.
 * The lists of clients are also those of DatabaseMonitorMethods._getClients.
 */
final class ServerAdminMethods {

	private static final Map<String, Server> SERVERS = new HashMap<>();

	private ServerAdminMethods() {
	}

	static final class Server {
		final String name;
		int verbose;

		Server(String name) {
			this.name = name;
		}
	}

	/** A list of clients as a server or a monitor gave it, with the handles of its entries. */
	static final class Clients {
		final List<Client> clients;
		final List<Long> handles = new ArrayList<>();

		Clients(List<Client> clients) {
			this.clients = clients;
		}
	}

	private static Server server(long handle) {
		return Engine.get(handle, Server.class);
	}

	static long _construct(String host, String[] keys, int nKeys, String[] values, int nValues) {
		synchronized (SERVERS) {
			return Engine.handle(SERVERS.computeIfAbsent(Client.host(host).toUpperCase(), Server::new));
		}
	}

	static void _destruct(long server) {
		Engine.release(server);
	}

	static void _getSystemTime(long server, int[] date) {
		server(server);
		Administration.date(System.currentTimeMillis(), date);
	}

	/** Sets the verbose level (-1 only asks) and gives the one before. */
	static int _setVerbose(long server, int verbose) {
		Server s = server(server);
		int before = s.verbose;
		if (verbose >= 0) {
			s.verbose = verbose;
		}
		return before;
	}

	static long _listAllProcesses(long server) {
		return Engine.handle(new Clients(Client.onServer(server(server).name)));
	}

	static long _listProcess(long server, int id) {
		for (Client c : Client.onServer(server(server).name)) {
			if (c.id == id) {
				return Engine.handle(c);
			}
		}
		throw Engine.error(Engine.NO_SUCH_OBJECT, "server " + server(server).name + " has no client " + id);
	}

	static void _disposeProcessInfo(long client) {
		Engine.release(client);
	}

	/** The server drops the client's connection (see Client.kill). */
	static void _killProcess(long server, int id) {
		long client = _listProcess(server, id);
		Engine.get(client, Client.class).kill();
		Engine.release(client);
	}

	static int _numGet(long list) {
		return Engine.get(list, Clients.class).clients.size();
	}

	static long _elementByPos(long list, int position) {
		Clients l = Engine.get(list, Clients.class);
		long handle = Engine.handle(l.clients.get(position));
		l.handles.add(handle);
		return handle;
	}

	static void _getProcessInfo(long client, int[] numbers, int[] date, String[] names) {
		Engine.get(client, Client.class).describe(numbers, date, names);
	}

	static void _disposeProcessList(long list) {
		Engine.get(list, Clients.class).handles.forEach(Engine::release);
		Engine.release(list);
	}

	static void _registerLicense(long server, String license) {
		throw Engine.error(Engine.NO_ACCESS, "the stand-in engine registers no licence");
	}

	static int _getNumberOfRegisteredLicenses(long server) {
		server(server);
		return 0;
	}

	static String _getRegisteredLicense(long server, int number) {
		server(server);
		throw Engine.error(Engine.NO_SUCH_OBJECT, "no registered licence " + number);
	}

	static void _unregisterLicense(long server, int number) {
		_getRegisteredLicense(server, number);
	}
}
