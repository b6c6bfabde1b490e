/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the clients of the servers.
 * It grants no licence of any kind.
 */
package standin.engine;

import com.midaza.rt.backend.poet.ProgressCallback;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A client is an open database session as its server sees it: its id, the user it logged in as,
 * the server it is connected to (the host part of the connect string) and what it asked for. The
 * servers run in this process; a client that a server administration kills loses its connection
 * until it reconnects.
 */
final class Client {

	private static final List<Client> CLIENTS = new CopyOnWriteArrayList<>();
	private static int nextId = 1;

	final int id;
	final Session session;
	final String user;
	final boolean mayDelete;
	final long connected = System.currentTimeMillis();
	String server;
	String reconnectServer;
	int requestedThreads = 1;
	boolean lost;
	/** The handle of the session's dictionary, made on first use. */
	long dictionary;
	/** Progress callbacks registered for the session's operations. */
	final List<ProgressCallback> progress = new CopyOnWriteArrayList<>();

	private Client(int id, Session session, String server, String user, boolean mayDelete) {
		this.id = id;
		this.session = session;
		this.server = server;
		this.user = user;
		this.mayDelete = mayDelete;
	}

	static synchronized Client connect(Session session, String server, String user, boolean mayDelete) {
		Client c = new Client(nextId++, session, host(server), user, mayDelete);
		CLIENTS.add(c);
		return c;
	}

	/** A server is named by the host of its connect string ("host:port" is served by "host"). */
	static String host(String server) {
		int colon = server == null ? -1 : server.lastIndexOf(':');
		return colon < 0 ? server : server.substring(0, colon);
	}

	static Client of(Session session) {
		for (Client c : CLIENTS) {
			if (c.session == session) {
				return c;
			}
		}
		throw Engine.error(Engine.DISCONNECTED, "no client has session " + session.name);
	}

	/** The connected clients of a server. */
	static List<Client> onServer(String server) {
		List<Client> list = new ArrayList<>();
		for (Client c : CLIENTS) {
			if (!c.lost && c.server.equalsIgnoreCase(host(server))) {
				list.add(c);
			}
		}
		return list;
	}

	/** The connected clients of a database. */
	static List<Client> of(Store store) {
		List<Client> list = new ArrayList<>();
		for (Client c : CLIENTS) {
			if (!c.lost && c.session.store == store) {
				list.add(c);
			}
		}
		return list;
	}

	static void close(Session session) {
		Client c = of(session);
		Engine.release(c.dictionary);
		CLIENTS.remove(c);
	}

	void checkDelete() {
		if (!mayDelete) {
			throw Engine.error(Engine.NO_ACCESS, "user " + user + " may not delete objects of " + session.name);
		}
	}

	/** The server drops the client: its connection is lost. */
	void kill() {
		lost = true;
		Engine.disconnect(session);
	}

	/**
	 * Connects the client again: to the server named, else to its reconnect server, else to the
	 * one it had.
	 */
	void reconnect(String to) {
		server = host(to != null && !to.isEmpty() ? to : reconnectServer != null ? reconnectServer : server);
		Engine.reconnect(session);
		lost = false;
	}

	/**
	 * What a server administration reads of a client: id, threads, requested threads, messages
	 * received and sent (none: the servers run in this process), when it connected, its database,
	 * user and host.
	 */
	void describe(int[] numbers, int[] date, String[] names) {
		numbers[0] = id;
		numbers[1] = requestedThreads;
		numbers[2] = requestedThreads;
		numbers[3] = 0;
		numbers[4] = 0;
		Administration.date(connected, date);
		names[0] = session.name;
		names[1] = user;
		names[2] = InetAddress.getLoopbackAddress().getHostName();
	}
}
