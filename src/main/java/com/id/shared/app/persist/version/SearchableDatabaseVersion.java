/*
 * Adds one persistent field, an ArrayOfObject named "generations", to DatabaseVersion and plugs it
 * into the JDO PersistenceCapable protocol. The static block numbers the field just after the
 * superclass's managed fields and registers this class's field metadata with JDOImplHelper. The
 * public getter and setter go through static helpers that either touch the field directly or hand
 * the access to the instance's StateManager. The StateManager in turn reads and writes the field
 * by absolute field number through jdoProvideField and jdoReplaceField, and numbers below this
 * class's range go to DatabaseVersion.
 */
package com.id.shared.app.persist.version;

import com.midaza.odmg.util.ArrayOfObject;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

@SuppressWarnings({ "unused", "unchecked", "MethodDoesntCallSuperMethod", "CloneableImplementsClone" })
public class SearchableDatabaseVersion extends DatabaseVersion
{
	private ArrayOfObject generations;


	public static final long serialVersionUID = 382500293824989829L;
	private static final int jdoInheritedFieldCount;
	private static final String[] jdoFieldNames;
	private static final Class[] jdoFieldTypes;
	private static final byte[] jdoFieldFlags;
	private static final Class jdoPersistenceCapableSuperclass;
	private static Class arrayOfObjectClass;
	private static Class databaseVersionClass;
	private static Class searchableDatabaseVersionClass;


	static
	{
		// Has to run before any field number is used, because this class numbers its field from
		// the superclass count.
		jdoInheritedFieldCount = DatabaseVersion.jdoGetManagedFieldCount();
		jdoFieldNames = new String[] { "generations" };
		// The cached Class fields have no initializer, so they are still null here and
		// classForName always runs on this first pass.
		jdoFieldTypes = new Class[] { arrayOfObjectClass != null ? arrayOfObjectClass : (arrayOfObjectClass = classForName("com.midaza.odmg.util.ArrayOfObject")) };
		jdoFieldFlags = new byte[] { 5 };
		jdoPersistenceCapableSuperclass = databaseVersionClass != null ? databaseVersionClass : (databaseVersionClass = classForName("com.id.shared.app.persist.version.DatabaseVersion"));
		// The prototype instance created here is built during class initialization, after all
		// metadata arrays above are set.
		JDOImplHelper.registerClass(searchableDatabaseVersionClass != null ? searchableDatabaseVersionClass : (searchableDatabaseVersionClass = classForName("com.id.shared.app.persist.version.SearchableDatabaseVersion")), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new SearchableDatabaseVersion());
	}

	public SearchableDatabaseVersion()
	{
		super();
	}

	public ArrayOfObject getGenerations()
	{
		return (jdoGetgenerations(this));
	}

	public void setGenerations(ArrayOfObject generations)
	{
		jdoSetgenerations(this, generations);
	}

	private static final ArrayOfObject jdoGetgenerations(SearchableDatabaseVersion _jdoObj)
	{
		// Reads the field directly when jdoFlags is zero or negative, when no StateManager is
		// attached, or when the StateManager reports it loaded; otherwise the StateManager
		// supplies the value and receives the current one.
		if (_jdoObj.jdoFlags <= 0 || _jdoObj.jdoStateManager == null || _jdoObj.jdoStateManager.isLoaded(_jdoObj, jdoInheritedFieldCount + 0))
			return (_jdoObj.generations);
		else
			return ((ArrayOfObject) _jdoObj.jdoStateManager.getObjectField(_jdoObj, jdoInheritedFieldCount + 0, _jdoObj.generations));
	}

	private static final void jdoSetgenerations(SearchableDatabaseVersion _jdoObj, ArrayOfObject _jdoValue)
	{
		// Only a jdoFlags of exactly zero or a missing StateManager allows a direct write;
		// otherwise the StateManager is given both the old and the new value.
		if (_jdoObj.jdoFlags == 0 || _jdoObj.jdoStateManager == null)
			_jdoObj.generations = _jdoValue;
		else
			_jdoObj.jdoStateManager.setObjectField(_jdoObj, jdoInheritedFieldCount + 0, _jdoObj.generations, _jdoValue);
	}

	public void jdoReplaceField(int _jdoFieldNumber)
	{
		// Absolute field numbers are turned into this class's local numbers, so 0 is "generations"
		// and any other value belongs to DatabaseVersion.
		switch (_jdoFieldNumber - jdoInheritedFieldCount)
		{
		case 0:
			// Assumes a StateManager is attached, since it is dereferenced without a check.
			generations = (ArrayOfObject) jdoStateManager.replacingObjectField(this, _jdoFieldNumber);
			break;
		default:
			super.jdoReplaceField(_jdoFieldNumber);
			break;
		}
	}

	public void jdoProvideField(int _jdoFieldNumber)
	{
		switch (_jdoFieldNumber - jdoInheritedFieldCount)
		{
		case 0:
			jdoStateManager.providedObjectField(this, _jdoFieldNumber, generations);
			break;
		default:
			super.jdoProvideField(_jdoFieldNumber);
			break;
		}
	}

	protected void jdoCopyField(SearchableDatabaseVersion _jdo, int _jdoFieldNumber)
	{
		switch (_jdoFieldNumber - jdoInheritedFieldCount)
		{
		case 0:
			// Plain assignment, so both instances end up sharing the same ArrayOfObject.
			generations = _jdo.generations;
			break;
		default:
			super.jdoCopyField(_jdo, _jdoFieldNumber);
			break;
		}
	}

	private static Class classForName(String _jdoClsName)
	{
		try
		{
			return (Class.forName(_jdoClsName));
		} catch (Throwable ex)
		{
			// rethrow always throws, so this throw never completes and the original Throwable
			// reaches the caller unwrapped.
			throw rethrow(ex);
		}
	}

	private Object jdoSuperClone()
	{
		try
		{
			final SearchableDatabaseVersion _jdo = (SearchableDatabaseVersion) super.clone();
			// The clone starts detached, with no StateManager and zero flags, so its accessors use
			// the field directly.
			_jdo.jdoFlags = 0;
			_jdo.jdoStateManager = null;
			return (_jdo);
		} catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	protected static int jdoGetManagedFieldCount()
	{
		// With, say, 3 fields managed by DatabaseVersion, "generations" is field 3 and this
		// returns 4, which a subclass would use as its own offset.
		return (jdoInheritedFieldCount + 1);
	}

	// The object id is not used; the new instance gets jdoFlags 1 and the given StateManager.
	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid)
	{
		DatabaseVersion _jdo = new SearchableDatabaseVersion();
		_jdo.jdoFlags = 1;
		_jdo.jdoStateManager = sm;
		return (_jdo);
	}

	public PersistenceCapable jdoNewInstance(StateManager _jdoStateManager)
	{
		DatabaseVersion _jdoObj = new SearchableDatabaseVersion();
		_jdoObj.jdoFlags = 1;
		_jdoObj.jdoStateManager = _jdoStateManager;
		return (_jdoObj);
	}

	// No object id class is provided, so both variants return null and the key copy methods below
	// do nothing.
	public Object jdoNewObjectIdInstance()
	{
		return (null);
	}

	public Object jdoNewObjectIdInstance(String _jdoKeyString)
	{
		return (null);
	}

	public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier _jdoOidFS, Object _jdoOidO)
	{
	}

	public void jdoCopyKeyFieldsToObjectId(Object _jdoOidO)
	{
	}

	public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer _jdoOidFC, Object _jdoOidO)
	{
	}

	public void jdoCopyKeyFieldsFromObjectId(Object _jdoOidO)
	{
	}

	// Rethrows the given throwable unchanged, even if it is a checked exception.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	final public static long _pt_persistentClassUID = 5551773299354472311L;

} // SearchableDatabaseVersion
