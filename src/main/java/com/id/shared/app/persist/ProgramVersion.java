/*
 * Holds a program name, a four-part version number (major, minor, release, build) and a
 * millisecond timestamp, and makes them storable through the JDO PersistenceCapable contract.
 * Every public accessor goes through a private static jdoGet or jdoSet helper. The helper uses the
 * field directly when no StateManager is attached, and otherwise goes through the manager so it
 * can load values lazily and track changes. Each field's index is jdoInheritedFieldCount plus its
 * position in the alphabetical jdoFieldNames array, and the accessors and the replace, provide and
 * copy switches must all use that numbering.
 */
package com.id.shared.app.persist;

import java.util.Date;
import java.util.StringTokenizer;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class ProgramVersion extends ID_Object {
	private String programName;
	private int build;
	private int major;
	private int minor;
	private int release;
	/**
	 * Milliseconds since the epoch, in the form returned by Date.getTime().
	 */
	private long date;
	public static final long serialVersionUID = 5110874104779645600L;
	
	/**
	 * Writes through the jdoSet helpers, which store straight into the fields unless a state
	 * manager is attached.
	 */
	public ProgramVersion (String programName, int major, int minor, int release, int build, long date) {
		jdoSetbuild(this, build);
		jdoSetmajor(this, major);
		jdoSetminor(this, minor);
		jdoSetrelease(this, release);
		jdoSetprogramName(this, programName);
		jdoSetdate(this, date);
	}

	/**
	 * Stamps the object with the current time.
	 */
	public ProgramVersion (String programName, int major, int minor, int release, int build) {
		this (programName, major, minor, release, build, new Date().getTime());
	}

	public ProgramVersion (String programName, String version) {
		this (programName, 0, 0, 0, 0);
		setVersion (version);
	}
	
	public ProgramVersion (String programName) {
		this (programName, 1, 0, 0, 0);
	}
	
	/**
	 * Leaves a null name and all numbers at zero; jdoNewInstance and the class registration build
	 * instances this way.
	 */
	public ProgramVersion () {
		super ();
	}

	/**
	 * The new String(...) call throws NullPointerException when the program name is null.
	 */
	public ProgramVersion copy () {
		return new ProgramVersion (new String(jdoGetprogramName(this)), jdoGetmajor(this),
				jdoGetminor(this), jdoGetrelease(this), jdoGetbuild(this),
				jdoGetdate(this));
	}
	
	public String toString () {
		return jdoGetprogramName(this) + " V" + jdoGetmajor(this) + "." + jdoGetminor(this) + "." + 
				jdoGetrelease(this) + "." + jdoGetbuild(this) + " (" + jdoGetdate(this) + ")";
	}
	
	public void setProgramName (String programName) {
		jdoSetprogramName(this, programName);
	}

	public String getProgramName () {
		return jdoGetprogramName(this);
	}

	/**
	 * Throws NullPointerException for a null Date.
	 */
	public void setDate (Date date) {
		jdoSetdate(this, date.getTime());
	}

	public void setDate (long date) {
		jdoSetdate(this, date);
	}

	public long getDate () {
		return jdoGetdate(this);
	}

	public void setMajor (int major) {
		jdoSetmajor(this, major);
	}

	public int getMajor () {
		return jdoGetmajor(this);
	}

	public void setMinor (int minor) {
		jdoSetminor(this, minor);
	}

	public int getMinor () {
		return jdoGetminor(this);
	}

	public void setRelease (int release) {
		jdoSetrelease(this, release);
	}

	public int getRelease () {
		return jdoGetrelease(this);
	}

	public void setBuild (int build) {
		jdoSetbuild(this, build);
	}

	public int getBuild () {
		return jdoGetbuild(this);
	}

	public void setVersion (String version) {
		StringTokenizer st = new StringTokenizer (version, ".");
		// Clears all four parts first so that a short string cannot leave parts from an earlier
		// version in place.
		jdoSetbuild(this, 0);
		jdoSetrelease(this, 0);
		jdoSetminor(this, 0);
		jdoSetmajor(this, 0);
		// A NumberFormatException stops parsing and is swallowed, so the parts parsed before it
		// are kept.
		try {
			if (st.hasMoreTokens()) {
				jdoSetmajor(this, Integer.parseInt(st.nextToken()));
				if (st.hasMoreTokens()) {
					jdoSetminor(this, Integer.parseInt(st.nextToken()));
					if (st.hasMoreTokens()) {
						jdoSetrelease(this, Integer.parseInt(st.nextToken()));
						if (st.hasMoreTokens()) {
							jdoSetbuild(this, Integer.parseInt(st.nextToken()));
						}
					}
				}
			}
		} catch (Exception x) {
		}
	}
	
	public String getVersionAsString () {
		return String.valueOf(jdoGetmajor(this)) + "." + String.valueOf(jdoGetminor(this)) + "." + 
		String.valueOf(jdoGetrelease(this)) + "." + String.valueOf(jdoGetbuild(this));
	}
	
	// Following are JDO generated methods used for implements PersistenceCapable.

	private static final String[] jdoFieldNames = { "build", "date",
										"major", "minor",
										"programName", "release" };
	/**
	 * Must line up with jdoFieldNames: build int, date long, major int, minor int, programName
	 * String, release int.
	 */
	private static final Class[] jdoFieldTypes;
	/**
	 * Cache for the String class, loaded on first use through loadClass.
	 */
	static private Class stringClass;
	static {
		jdoFieldTypes = new Class[] {int.class, long.class, int.class, int.class,
				stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
						int.class};
	}
	/**
	 * All six fields are registered with both read and write checks.
	 */
	private static final byte[] jdoFieldFlags = {CHECK_READ | CHECK_WRITE,
							CHECK_READ | CHECK_WRITE,
							CHECK_READ | CHECK_WRITE,
							CHECK_READ | CHECK_WRITE,
							CHECK_READ | CHECK_WRITE,
							CHECK_READ | CHECK_WRITE};
	/**
	 * Registered so that ID_Object's managed fields take the lower indexes and this class's fields
	 * follow them.
	 */
	private static final Class jdoPersistenceCapableSuperclass = ID_Object.class;
	static private Class programVersionClass;
	static {
		// Runs when the class loads. The throwaway instance gives JDOImplHelper a way to create
		// objects through jdoNewInstance.
		JDOImplHelper.registerClass(programVersionClass == null ? programVersionClass = loadClass("com.id.shared.app.persist.ProgramVersion") : programVersionClass,
				jdoFieldNames, jdoFieldTypes, jdoFieldFlags,
				jdoPersistenceCapableSuperclass,
						new ProgramVersion());
	}
	public static final long _pt_persistentClassUID = 2475431199871473921L;
	/**
	 * Offset added to each local field position; for example, if ID_Object managed 3 fields, build
	 * would be index 3 and release index 8.
	 */
	private static final int jdoInheritedFieldCount = com.id.shared.app.persist.ID_Object
			.jdoGetManagedFieldCount();
	// this class has no object id fields
	public void jdoCopyKeyFieldsFromObjectId(Object oid) {
	}
	public void jdoCopyKeyFieldsFromObjectId(
			PersistenceCapable.ObjectIdFieldConsumer consumer, Object oid) {
	}
	public void jdoCopyKeyFieldsToObjectId(Object oid) {
	}
	public void jdoCopyKeyFieldsToObjectId(
			PersistenceCapable.ObjectIdFieldSupplier supplier, Object oid) {
	}
	/**
	 * Returns null because the class defines no key fields from which to build an object id.
	 */
	public Object jdoNewObjectIdInstance() {
		return null;
	}
	public Object jdoNewObjectIdInstance(String key) {
		return null;
	}
	/**
	 * The state manager pushes a value into the field at the given absolute index; indexes outside
	 * 0–5 after the offset go to ID_Object.
	 */
	public void jdoReplaceField(int index) {
		// the array of private field indexes is sorted alphabetically.
		switch (index - jdoInheritedFieldCount) {
		case 0:
			build = jdoStateManager.replacingIntField(this, index);
			break;
		case 1:
			date = jdoStateManager.replacingLongField(this, index);
			break;
		case 2:
			major = jdoStateManager.replacingIntField(this, index);
			break;
		case 3:
			minor = jdoStateManager.replacingIntField(this, index);
			break;
		case 4:
			programName = jdoStateManager.replacingStringField(this, index);
			break;
		case 5:
			release = jdoStateManager.replacingIntField(this, index);
			break;
		default:
			super.jdoReplaceField(index);
			break;
		}
	}
	/**
	 * Works the other way from jdoReplaceField: it hands the current raw field value to the state
	 * manager.
	 */
	public void jdoProvideField(int index) {
		// the array of private field indexes is sorted alphabetically.
		switch (index - jdoInheritedFieldCount) {
		case 0:
			jdoStateManager.providedIntField(this, index, this.build);
			break;
		case 1:
			jdoStateManager.providedLongField(this, index, this.date);
			break;
		case 2:
			jdoStateManager.providedIntField(this, index, this.major);
			break;
		case 3:
			jdoStateManager.providedIntField(this, index, this.minor);
			break;
		case 4:
			jdoStateManager.providedStringField(this, index, this.programName);
			break;
		case 5:
			jdoStateManager.providedIntField(this, index, this.release);
			break;
		default:
			super.jdoProvideField(index);
			break;
		}
	}
	/**
	 * Copies the raw field with no state manager call; programName is shared by reference, not
	 * duplicated.
	 */
	protected void jdoCopyField(ProgramVersion original, int index) {
		// the array of private field indexes is sorted alphabetically.
		switch (index - jdoInheritedFieldCount) {
		case 0:
			this.build = original.build;
			break;
		case 1:
			this.date = original.date;
			break;
		case 2:
			this.major = original.major;
			break;
		case 3:
			this.minor = original.minor;
			break;
		case 4:
			this.programName = original.programName;
			break;
		case 5:
			this.release = original.release;
			break;
		default:
			super.jdoCopyField(original, index);
			break;
		}
	}
	/**
	 * LOAD_REQUIRED makes the getters ask the state manager until it marks fields loaded.
	 */
	public PersistenceCapable jdoNewInstance(StateManager sm) {
		ProgramVersion result = new ProgramVersion();
		result.jdoFlags = LOAD_REQUIRED;
		result.jdoStateManager = sm;
		return result;
	}
	/**
	 * The oid is ignored because the class has no key fields to copy from it.
	 */
	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
		ProgramVersion result = new ProgramVersion();
		result.jdoFlags = LOAD_REQUIRED;
		result.jdoStateManager = sm;
		return result;
	}
	/**
	 * Turns a ClassNotFoundException into an undeclared throw through rethrow.
	 */
	private static Class loadClass(String clsName) {
        try {
            return Class.forName(clsName);
        } catch (ClassNotFoundException cnfex) {
            throw rethrow(cnfex);
        }
    }	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked exception leaves without being declared. The
		// RuntimeException return type lets callers write "throw rethrow(...)".
		throw (T) thrown;
	}
	/**
	 * Reads the field directly when jdoFlags is READ_OK or READ_WRITE_OK (both at most 0), when
	 * there is no manager, or when the field is already loaded. Otherwise it asks the manager,
	 * passing the current value.
	 */
	private static int jdoGetbuild(ProgramVersion objPC) {
		if (objPC.jdoFlags <= 0 || objPC.jdoStateManager == null
				|| objPC.jdoStateManager
						.isLoaded(objPC, jdoInheritedFieldCount + 0))
			return objPC.build;
		return objPC.jdoStateManager.getIntField(objPC, jdoInheritedFieldCount
				+ 0, objPC.build);
	}

	/**
	 * Writes directly only when the flags are READ_WRITE_OK (0) or no manager is attached.
	 * Otherwise the manager gets both the old and the new value so it can record the change.
	 */
	private static void jdoSetbuild(ProgramVersion objPC, int val) {
		if (objPC.jdoFlags == 0 || objPC.jdoStateManager == null)
			objPC.build = val;
		else
			objPC.jdoStateManager.setIntField(objPC, jdoInheritedFieldCount + 0,
					objPC.build, val);
	}

	/**
	 * Follows the same pattern as jdoGetbuild, at local index 1.
	 */
	private static long jdoGetdate(ProgramVersion objPC) {
		if (objPC.jdoFlags <= 0 || objPC.jdoStateManager == null
				|| objPC.jdoStateManager
						.isLoaded(objPC, jdoInheritedFieldCount + 1))
			return objPC.date;
		return objPC.jdoStateManager.getLongField(objPC, jdoInheritedFieldCount
				+ 1, objPC.date);
	}

	private static void jdoSetdate(ProgramVersion objPC, long val) {
		if (objPC.jdoFlags == 0 || objPC.jdoStateManager == null)
			objPC.date = val;
		else
			objPC.jdoStateManager.setLongField(objPC, jdoInheritedFieldCount + 1,
					objPC.date, val);
	}

	/**
	 * Local index 2.
	 */
	private static int jdoGetmajor(ProgramVersion objPC) {
		if (objPC.jdoFlags <= 0 || objPC.jdoStateManager == null
				|| objPC.jdoStateManager
						.isLoaded(objPC, jdoInheritedFieldCount + 2))
			return objPC.major;
		return objPC.jdoStateManager.getIntField(objPC, jdoInheritedFieldCount
				+ 2, objPC.major);
	}

	private static void jdoSetmajor(ProgramVersion objPC, int val) {
		if (objPC.jdoFlags == 0 || objPC.jdoStateManager == null)
			objPC.major = val;
		else
			objPC.jdoStateManager.setIntField(objPC, jdoInheritedFieldCount + 2,
					objPC.major, val);
	}

	/**
	 * Local index 3.
	 */
	private static int jdoGetminor(ProgramVersion objPC) {
		if (objPC.jdoFlags <= 0 || objPC.jdoStateManager == null
				|| objPC.jdoStateManager
						.isLoaded(objPC, jdoInheritedFieldCount + 3))
			return objPC.minor;
		return objPC.jdoStateManager.getIntField(objPC, jdoInheritedFieldCount
				+ 3, objPC.minor);
	}

	private static void jdoSetminor(ProgramVersion objPC, int val) {
		if (objPC.jdoFlags == 0 || objPC.jdoStateManager == null)
			objPC.minor = val;
		else
			objPC.jdoStateManager.setIntField(objPC, jdoInheritedFieldCount + 3,
					objPC.minor, val);
	}

	/**
	 * Local index 4; a String travels through the manager's String field calls.
	 */
	private static String jdoGetprogramName(ProgramVersion objPC) {
		if (objPC.jdoFlags <= 0 || objPC.jdoStateManager == null
				|| objPC.jdoStateManager
						.isLoaded(objPC, jdoInheritedFieldCount + 4))
			return objPC.programName;
		return objPC.jdoStateManager.getStringField(objPC,
				jdoInheritedFieldCount + 4, objPC.programName);
	}

	private static void jdoSetprogramName(ProgramVersion objPC, String val) {
		if (objPC.jdoFlags == 0 || objPC.jdoStateManager == null)
			objPC.programName = val;
		else
			objPC.jdoStateManager.setStringField(objPC, jdoInheritedFieldCount + 4,
					objPC.programName, val);
	}

	/**
	 * Local index 5, the last local field.
	 */
	private static int jdoGetrelease(ProgramVersion objPC) {
		if (objPC.jdoFlags <= 0 || objPC.jdoStateManager == null
				|| objPC.jdoStateManager
						.isLoaded(objPC, jdoInheritedFieldCount + 5))
			return objPC.release;
		return objPC.jdoStateManager.getIntField(objPC, jdoInheritedFieldCount
				+ 5, objPC.release);
	}

	private static void jdoSetrelease(ProgramVersion objPC, int val) {
		if (objPC.jdoFlags == 0 || objPC.jdoStateManager == null)
			objPC.release = val;
		else
			objPC.jdoStateManager.setIntField(objPC, jdoInheritedFieldCount + 5,
					objPC.release, val);
	}

	/**
	 * Clears the flags and the manager so the clone is detached and its accessors touch the fields
	 * directly.
	 */
	private Object jdoSuperClone() throws CloneNotSupportedException {
		ProgramVersion o = (ProgramVersion) super.clone();
		o.jdoFlags = 0;
		o.jdoStateManager = null;
		return o;
	}

	/**
	 * Counts the inherited fields plus this class's six, which is the offset any subclass would
	 * build on.
	 */
	protected static int jdoGetManagedFieldCount() {
		return 6 + jdoInheritedFieldCount;
	}
}
