/*
 * Abstract description of one database index: its name, service, owning class, type, state, key
 * bounds and extra properties, plus two ways to request a state change. State is offered both as
 * an int and as a string. The STATE_ constants are strings, so they pair with getStateString and
 * changeState(String) rather than the int forms.
 */
package com.midaza.jdo.admin;

import java.util.Properties;

public abstract class DatabaseIndexInfo {

	/**
	 * Constants for the index states
	 */
	public static final String STATE_ACTIVE = "ok";

	public static final String STATE_UPDATE = "update";

	public static final String STATE_UPDATING = "updating";

	public static final String STATE_DEFERRED = "deferred";

	public static final String STATE_CONSTRUCTING = "constructing";

	public static final String STATE_PAUSED = "paused";

	public static final String STATE_DISABLED = "disabled";

	public static final String STATE_DEFECT = "defect";

	public static final String STATE_DESTRUCT = "destruct";

	public static final String STATE_REBUILD = "rebuild";

	public static final String STATE_UNKNOWN = "unknown";

	abstract public String getIndexName();

	abstract public String getServiceName();

	abstract public int getClassId();

	abstract public String getClassName();

	abstract public int getType();

	abstract public int getState();

	abstract public String getStateString();

	/**
	 * Bounds are typed as Object, so a caller must know the index key type to use them.
	 */
	abstract public Object getLowBound();

	abstract public Object getHighBound();

	abstract public Object getUpperLowBound();

	abstract public Object getUpperHighBound();

	abstract public Properties getAdditional();

	abstract public void changeState(int state);

	abstract public void changeState(String stateString);
}
