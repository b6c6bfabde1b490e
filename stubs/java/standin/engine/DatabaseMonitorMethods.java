/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.DatabaseMonitorMethods. It grants no licence of any kind.
 */
package standin.engine;

import com.midaza.jdo.admin.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A monitor of an open database reads its event log, its clients and its indexes
 * (Administration). Index states changed through the infos of an iterator are written when the
 * iterator's changes are applied.
 */
final class DatabaseMonitorMethods {

	private DatabaseMonitorMethods() {
	}

	/** The events of a group (bits) from a level on, with a position and their handles. */
	static final class Events {
		final List<Administration.Event> events = new ArrayList<>();
		final List<Long> handles = new ArrayList<>();
		int pos;
	}

	/** The infos of the indexes, with a position. */
	static final class Indexes {
		final List<Info> infos = new ArrayList<>();
		int pos;
	}

	/** One index as an iterator shows it, with the state it is to change to (-1: none). */
	static final class Info {
		final Administration.Index index;
		final Store store;
		final long handle;
		int newState = -1;

		Info(Administration.Index index, Store store) {
			this.index = index;
			this.store = store;
			this.handle = Engine.handle(this);
		}
	}

	private static Session monitored(long monitor) {
		Session s = Engine.get(monitor, Session.class);
		s.store.refresh();
		return s;
	}

	/** A monitor's handle stands for the session it watches. */
	static long _construct(long session) {
		return Engine.handle(Session.of(session));
	}

	static void _destruct(long monitor) {
		Engine.release(monitor);
	}

	// ---- events ----

	static long _getEventIterator(long monitor, int group, int minLevel) {
		Events it = new Events();
		for (Administration.Event e : monitored(monitor).store.state.admin.events) {
			if ((e.group & group) != 0 && e.level >= minLevel) {
				it.events.add(e);
			}
		}
		return Engine.handle(it);
	}

	static int _poll(long iterator) {
		return Engine.get(iterator, Events.class).events.size();
	}

	private static long event(long iterator, int pos) {
		Events it = Engine.get(iterator, Events.class);
		it.pos = pos;
		if (pos < 0 || pos >= it.events.size()) {
			return 0;
		}
		long handle = Engine.handle(it.events.get(pos));
		it.handles.add(handle);
		return handle;
	}

	static long _getFirstEvent(long iterator) {
		return event(iterator, 0);
	}

	static long _getLastEvent(long iterator) {
		return event(iterator, Engine.get(iterator, Events.class).events.size() - 1);
	}

	static long _getNextEvent(long iterator) {
		return event(iterator, Engine.get(iterator, Events.class).pos + 1);
	}

	static long _getPreviousEvent(long iterator) {
		return event(iterator, Engine.get(iterator, Events.class).pos - 1);
	}

	static void _disposeEventIterator(long iterator) {
		Engine.get(iterator, Events.class).handles.forEach(Engine::release);
		Engine.release(iterator);
	}

	static int _getEventId(long event) {
		return Engine.get(event, Administration.Event.class).id;
	}

	static int _getEventGroup(long event) {
		return Engine.get(event, Administration.Event.class).group;
	}

	static int _getErrorCode(long event) {
		return Engine.get(event, Administration.Event.class).code;
	}

	static String _getErrorText(long event) {
		return Engine.get(event, Administration.Event.class).text;
	}

	// ---- clients ----

	/** The clients of the monitored database; the monitor's own session only when asked for. */
	static long _getClients(long monitor, boolean includingSelf) {
		Session s = monitored(monitor);
		List<Client> clients = Client.of(s.store);
		if (!includingSelf) {
			clients.removeIf(c -> c.session == s);
		}
		return Engine.handle(new ServerAdminMethods.Clients(clients));
	}

	// ---- indexes ----

	/**
	 * The indexes used so far; the runtime's own (named PtClass_memberIdx, such as the index of
	 * object names) only when all are asked for.
	 */
	static long _getIndexInfos(long monitor, boolean all) {
		Indexes it = new Indexes();
		Store store = monitored(monitor).store;
		for (Administration.Index index : store.state.admin.indexes.values()) {
			if (all || !index.members.matches("Pt\\w+_\\w+Idx")) {
				it.infos.add(new Info(index, store));
			}
		}
		return Engine.handle(it);
	}

	private static long info(long iterator, int pos) {
		Indexes it = Engine.get(iterator, Indexes.class);
		it.pos = pos;
		return pos < it.infos.size() ? it.infos.get(pos).handle : 0;
	}

	static long _getFirstIndexInfo(long iterator) {
		return info(iterator, 0);
	}

	static long _getNextIndexInfo(long iterator) {
		return info(iterator, Engine.get(iterator, Indexes.class).pos + 1);
	}

	/**
	 * Index name (its members), service (none), class name, state; class id, type (1 unique, 0
	 * not), state number; the lowest and highest object id of the class as bounds (block ids,
	 * lVals, hVals).
	 */
	static void _getIndexInfoData(long iterator, long info, String[] names, int[] numbers, int[] blks,
			int[] lVals, short[] hVals) {
		Info i = Engine.get(info, Info.class);
		Administration.Index index = i.index;
		int classId = i.store.classId(index.className);
		long low = 0;
		long high = 0;
		for (Map.Entry<Long, Store.Record> e : i.store.state.objects.entrySet()) {
			if (e.getValue().classId == classId) {
				low = low == 0 ? e.getKey() : low;
				high = e.getKey();
			}
		}
		names[0] = index.members;
		names[1] = "";
		names[2] = index.className;
		names[3] = Administration.INDEX_STATES.get(index.state);
		numbers[0] = classId;
		numbers[1] = index.unique ? 1 : 0;
		numbers[2] = index.state;
		long[] bounds = { low, high, 0, 0 };
		for (int b = 0; b < bounds.length; b++) {
			blks[b] = 0;
			lVals[b] = (int) bounds[b];
			hVals[b] = (short) (bounds[b] >> 32);
		}
	}

	/** Notes the state an index is to change to, by number or by name. */
	static void _changeIndexInfoState(long info, int state, String stateName) {
		int number = stateName == null ? state : Administration.INDEX_STATES.indexOf(stateName);
		if (number < 0 || number >= Administration.INDEX_STATES.size()) {
			throw Engine.error(Engine.NO_INDEX, "no index state " + (stateName == null ? state : stateName));
		}
		Engine.get(info, Info.class).newState = number;
	}

	/** Applies the state changes noted in the infos of an iterator to the database. */
	static void _changeIndexInfoIteratorState(long monitor, long iterator) {
		Session s = monitored(monitor);
		s.checkWritable();
		s.store.update(state -> {
			for (Info i : Engine.get(iterator, Indexes.class).infos) {
				Administration.Index index = state.admin.indexes.get(i.index.className + ":" + i.index.members);
				if (i.newState >= 0 && index != null) {
					index.state = i.newState;
					state.admin.log(Constants.ADMINISTRATION_EVENTS, Administration.INFO, 0, "index " + index.members
							+ " of " + index.className + " set to " + Administration.INDEX_STATES.get(i.newState));
				}
			}
			return null;
		});
	}

	static void _disposeIndexInfoIterator(long iterator) {
		Engine.get(iterator, Indexes.class).infos.forEach(i -> Engine.release(i.handle));
		Engine.release(iterator);
	}
}
