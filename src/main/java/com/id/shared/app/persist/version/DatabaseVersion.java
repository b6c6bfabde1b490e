/*
 * Holds one persistent database-version record (a version string, creation and last-change dates,
 * creator and changer strings, int typeInfo and languages values, and a userModified flag) and
 * implements javax.jdo.spi.PersistenceCapable so a JDO StateManager can track it. Public getters
 * and setters go through static jdoGet/jdoSet helpers. These use the plain field while no manager
 * is attached and defer to the attached StateManager otherwise. The manager moves values in and
 * out by absolute field number through jdoReplaceField, jdoProvideField and jdoCopyField. Their
 * switch cases, jdoFieldNames, jdoFieldTypes and jdoFieldFlags all share one alphabetical field
 * order. A static initializer registers that metadata with JDOImplHelper when the class loads, and
 * jdoNewInstance or jdoReplaceStateManager attach a manager to an instance.
 */
package com.id.shared.app.persist.version;

import java.util.Date;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * The eight protected fields hold the record's values; the two transient jdo fields near the end
 * hold the attached manager and its flags and are not part of the stored record.
 */
public class DatabaseVersion implements PersistenceCapable
{

	public static final long serialVersionUID = 5694213081050583114L;

	/**
	 * Version number.
	 */

	protected String version;

	/**
	 * Creation date.
	 */

	protected Date creationDate;

	/**
	 * Created by.
	 */

	protected String createdBy;

	/**
	 * Last change date.
	 */

	protected Date lastChangeDate;

	/**
	 * Changed by.
	 */

	protected String changedBy;

	/**
	 * Type info.
	 */

	protected int typeInfo;

	/**
	 * User modified flag.
	 * 
	 * Defaults to false.
	 */

	protected boolean userModified;

	/**
	 * Languages.
	 */

	protected int languages;

	/**
	 * Every public accessor delegates to its static helper. Reading the field directly would skip
	 * the loaded-check and return a stale value while the field is not yet fetched.
	 */
	public boolean isUserModified()
	{
		return jdoGetuserModified( this );
	}

	/**
	 * Routed through jdoSetuserModified, so while managed the new value is handed to the
	 * StateManager instead of just being assigned.
	 */
	public void setUserModified( boolean userModified )
	{
		jdoSetuserModified( this, userModified );
	}

	public int getLanguages()
	{
		return jdoGetlanguages( this );
	}

	public void setLanguages( int languages )
	{
		jdoSetlanguages( this, languages );
	}

	public Date getCreationDate()
	{
		return jdoGetcreationDate( this );
	}

	public void setCreationDate( Date creationDate )
	{
		jdoSetcreationDate( this, creationDate );
	}

	public String getCreatedBy()
	{
		return jdoGetcreatedBy( this );
	}

	public void setCreatedBy( String createdBy )
	{
		jdoSetcreatedBy( this, createdBy );
	}

	public String getVersion()
	{
		return jdoGetversion( this );
	}

	public void setVersion( String version )
	{
		jdoSetversion( this, version );
	}

	public String getChangedBy()
	{
		return jdoGetchangedBy( this );
	}

	public void setChangedBy( String changedBy )
	{
		jdoSetchangedBy( this, changedBy );
	}

	public Date getLastChangeDate()
	{
		return jdoGetlastChangeDate( this );
	}

	public void setLastChangeDate( Date lastChangeDate )
	{
		jdoSetlastChangeDate( this, lastChangeDate );
	}

	public int getTypeInfo()
	{
		return jdoGettypeInfo( this );
	}

	public void setTypeInfo( int typeInfo )
	{
		jdoSettypeInfo( this, typeInfo );
	}

	// JDO Generated Methods

	/**
	 * @category JDO Reflection
	 */
	@Override
	public final boolean jdoIsPersistent()
	{

		// With no manager attached, this and the other state queries answer false or null, and
		// jdoMakeDirty and jdoReplaceFlags return without doing anything.
		if( this.jdoStateManager == null )
		{
			return false;
		}
		return this.jdoStateManager.isPersistent( this );

	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public final boolean jdoIsTransactional()
	{
		if( this.jdoStateManager == null )
		{
			return false;
		}
		return this.jdoStateManager.isTransactional( this );
	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public final boolean jdoIsNew()
	{
		if( this.jdoStateManager == null )
		{
			return false;
		}
		return this.jdoStateManager.isNew( this );
	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public final boolean jdoIsDirty()
	{
		if( this.jdoStateManager == null )
		{
			return false;
		}
		return this.jdoStateManager.isDirty( this );
	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public final boolean jdoIsDeleted()
	{
		if( this.jdoStateManager == null )
		{
			return false;
		}
		return this.jdoStateManager.isDeleted( this );
	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public final void jdoMakeDirty( java.lang.String fieldName )
	{
		if( this.jdoStateManager == null )
		{
			return;
		}
		this.jdoStateManager.makeDirty( this, fieldName );
	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public final javax.jdo.PersistenceManager jdoGetPersistenceManager()
	{
		if( this.jdoStateManager == null )
		{
			return null;
		}
		return this.jdoStateManager.getPersistenceManager( this );
	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public final Object jdoGetObjectId()
	{
		if( this.jdoStateManager == null )
		{
			return null;
		}
		return this.jdoStateManager.getObjectId( this );
	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public final Object jdoGetTransactionalObjectId()
	{
		if( this.jdoStateManager == null )
		{
			return null;
		}
		return this.jdoStateManager.getTransactionalObjectId( this );
	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public final void jdoReplaceFlags()
	{
		if( this.jdoStateManager == null )
		{
			return;
		}
		// The getters and setters consult jdoFlags on every call, so whatever the manager returns
		// here changes whether later accesses go through it.
		this.jdoFlags = this.jdoStateManager.replacingFlags( this );
	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public final void jdoReplaceFields( int[] fields )
	{
		// An empty array does nothing; each number is dispatched separately, and a number outside
		// this class's range makes jdoReplaceField throw.
		for( int i = 0; i < fields.length; i++ )
		{
			jdoReplaceField( fields[i] );
		}
	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public final void jdoProvideFields( int[] fields )
	{
		for( int i = 0; i < fields.length; i++ )
		{
			jdoProvideField( fields[i] );
		}
	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public final void jdoCopyFields( Object pc, int[] fields )
	{
		for( int i = 0; i < fields.length; i++ )
		{
			// The cast means pc must be a DatabaseVersion, or a ClassCastException is raised
			// before any field is copied.
			jdoCopyField( (DatabaseVersion) pc, fields[i] );
		}
	}

	/**
	 * @category JDO Methods
	 */
	protected static final java.lang.String jdoGetchangedBy( DatabaseVersion pc )
	{
		// Asks the manager only when jdoFlags is positive, a manager is attached and the field is
		// not marked loaded. In every other case the raw field value is returned.
		if( pc.jdoFlags > 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			// The absolute field number is inheritedFieldCount plus the field's index in
			// jdoFieldNames, so changedBy is 0 + 0 = 0.
			if( sm != null && !sm.isLoaded( pc, pc.inheritedFieldCount + 0 ) )
			{
				return sm.getStringField( pc, pc.inheritedFieldCount + 0,
						pc.changedBy );
			}
		}
		return pc.changedBy;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final void jdoSetchangedBy( DatabaseVersion pc,
			java.lang.String str )
	{
		// Any non-zero flag value, negative included, sends the write to the manager; the getters
		// above only consult it for positive values.
		if( pc.jdoFlags != 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			if( sm != null )
			{
				sm.setStringField( pc, pc.inheritedFieldCount + 0,
						pc.changedBy, str );
				// Returning here leaves the field untouched. The manager is expected to store the
				// value, for example by later calling jdoReplaceField.
				return;
			}
		}
		pc.changedBy = str;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final java.lang.String jdoGetcreatedBy( DatabaseVersion pc )
	{
		if( pc.jdoFlags > 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			if( sm != null && !sm.isLoaded( pc, pc.inheritedFieldCount + 1 ) )
			{
				return sm.getStringField( pc, pc.inheritedFieldCount + 1,
						pc.createdBy );
			}
		}
		return pc.createdBy;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final void jdoSetcreatedBy( DatabaseVersion pc,
			java.lang.String str )
	{
		if( pc.jdoFlags != 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			if( sm != null )
			{
				sm.setStringField( pc, pc.inheritedFieldCount + 1,
						pc.createdBy, str );
				return;
			}
		}
		pc.createdBy = str;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final java.util.Date jdoGetcreationDate( DatabaseVersion pc )
	{
		if( pc.jdoFlags > 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			if( sm != null && !sm.isLoaded( pc, pc.inheritedFieldCount + 2 ) )
			{
				// getObjectField returns Object, so the Date cast relies on the manager supplying
				// a Date for field number 2.
				return (java.util.Date) sm.getObjectField( pc,
						pc.inheritedFieldCount + 2, pc.creationDate );
			}
		}
		return pc.creationDate;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final void jdoSetcreationDate( DatabaseVersion pc,
			java.util.Date date )
	{
		if( pc.jdoFlags != 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			if( sm != null )
			{
				sm.setObjectField( pc, pc.inheritedFieldCount + 2,
						pc.creationDate, date );
				return;
			}
		}
		pc.creationDate = date;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final int jdoGetlanguages( DatabaseVersion pc )
	{
		if( pc.jdoFlags > 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			// languages sits at index 3 of jdoFieldNames, giving field number 0 + 3 = 3; the same
			// number must appear in jdoReplaceField, jdoProvideField and jdoCopyField.
			if( sm != null && !sm.isLoaded( pc, pc.inheritedFieldCount + 3 ) )
			{
				return sm.getIntField( pc, pc.inheritedFieldCount + 3,
						pc.languages );
			}
		}
		return pc.languages;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final void jdoSetlanguages( DatabaseVersion pc, int value )
	{
		if( pc.jdoFlags != 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			if( sm != null )
			{
				sm.setIntField( pc, pc.inheritedFieldCount + 3, pc.languages,
						value );
				return;
			}
		}
		pc.languages = value;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final java.util.Date jdoGetlastChangeDate(
			DatabaseVersion pc )
	{
		if( pc.jdoFlags > 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			if( sm != null && !sm.isLoaded( pc, pc.inheritedFieldCount + 4 ) )
			{
				return (java.util.Date) sm.getObjectField( pc,
						pc.inheritedFieldCount + 4, pc.lastChangeDate );
			}
		}
		return pc.lastChangeDate;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final void jdoSetlastChangeDate( DatabaseVersion pc,
			java.util.Date date )
	{
		if( pc.jdoFlags != 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			if( sm != null )
			{
				sm.setObjectField( pc, pc.inheritedFieldCount + 4,
						pc.lastChangeDate, date );
				return;
			}
		}
		pc.lastChangeDate = date;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final int jdoGettypeInfo( DatabaseVersion pc )
	{
		if( pc.jdoFlags > 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			if( sm != null && !sm.isLoaded( pc, pc.inheritedFieldCount + 5 ) )
			{
				return sm.getIntField( pc, pc.inheritedFieldCount + 5,
						pc.typeInfo );
			}
		}
		return pc.typeInfo;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final void jdoSettypeInfo( DatabaseVersion pc, int value )
	{
		if( pc.jdoFlags != 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			if( sm != null )
			{
				sm.setIntField( pc, pc.inheritedFieldCount + 5, pc.typeInfo,
						value );
				return;
			}
		}
		pc.typeInfo = value;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final boolean jdoGetuserModified( DatabaseVersion pc )
	{
		if( pc.jdoFlags > 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			if( sm != null && !sm.isLoaded( pc, pc.inheritedFieldCount + 6 ) )
			{
				return sm.getBooleanField( pc, pc.inheritedFieldCount + 6,
						pc.userModified );
			}
		}
		return pc.userModified;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final void jdoSetuserModified( DatabaseVersion pc,
			boolean value )
	{
		if( pc.jdoFlags != 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			if( sm != null )
			{
				sm.setBooleanField( pc, pc.inheritedFieldCount + 6,
						pc.userModified, value );
				return;
			}
		}
		pc.userModified = value;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final java.lang.String jdoGetversion( DatabaseVersion pc )
	{
		if( pc.jdoFlags > 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			if( sm != null && !sm.isLoaded( pc, pc.inheritedFieldCount + 7 ) )
			{
				return sm.getStringField( pc, pc.inheritedFieldCount + 7,
						pc.version );
			}
		}
		return pc.version;
	}

	/**
	 * @category JDO Methods
	 */
	protected static final void jdoSetversion( DatabaseVersion pc,
			java.lang.String str )
	{
		if( pc.jdoFlags != 0 )
		{
			javax.jdo.spi.StateManager sm = pc.jdoStateManager;
			if( sm != null )
			{
				sm.setStringField( pc, pc.inheritedFieldCount + 7, pc.version,
						str );
				return;
			}
		}
		pc.version = str;
	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public final synchronized void jdoReplaceStateManager(
			javax.jdo.spi.StateManager sm )
			throws java.lang.SecurityException
	{
		// Once a manager is attached, the current one decides the handover: replacingStateManager
		// returns the manager to keep.
		if( this.jdoStateManager != null )
		{
			this.jdoStateManager = this.jdoStateManager.replacingStateManager(
					this, sm );
			return;
		}
		// The authorization check runs only when attaching to a detached object, before the field
		// is set.
		javax.jdo.spi.JDOImplHelper.checkAuthorizedStateManager( sm );
		this.jdoStateManager = sm;
	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public void jdoReplaceField( int i )
	{
		// Subtracting inheritedFieldCount turns the absolute number into a local index, for
		// example i = 4 gives case 4, lastChangeDate. The value is pulled from the manager, which
		// must therefore be attached.
		switch( i - inheritedFieldCount )
		{

			case 0:
				this.changedBy = jdoStateManager.replacingStringField( this, i );
				break;

			case 1:
				this.createdBy = jdoStateManager.replacingStringField( this, i );
				break;

			case 2:
				this.creationDate = (java.util.Date) jdoStateManager
						.replacingObjectField( this, i );
				break;

			case 3:
				this.languages = jdoStateManager.replacingIntField( this, i );
				break;

			case 4:
				this.lastChangeDate = (java.util.Date) jdoStateManager
						.replacingObjectField( this, i );
				break;

			case 5:
				this.typeInfo = jdoStateManager.replacingIntField( this, i );
				break;

			case 6:
				this.userModified = jdoStateManager.replacingBooleanField( this,
						i );
				break;

			case 7:
				this.version = jdoStateManager.replacingStringField( this, i );
				break;

			default:
				// Any number outside 0 to 7 after the offset is rejected rather than ignored.
				throw new javax.jdo.JDOFatalInternalException( "Illegal Field" );
		}
	}

	/**
	 * @category JDO Reflection
	 */
	@Override
	public void jdoProvideField( int i )
	{
		// The reverse of jdoReplaceField: it pushes the current raw value of field i to the
		// manager, using the same numbering.
		switch( i - inheritedFieldCount )
		{

			case 0:
				jdoStateManager.providedStringField( this, i, this.changedBy );
				break;

			case 1:
				jdoStateManager.providedStringField( this, i, this.createdBy );
				break;

			case 2:
				jdoStateManager.providedObjectField( this, i, this.creationDate );
				break;

			case 3:
				jdoStateManager.providedIntField( this, i, this.languages );
				break;

			case 4:
				jdoStateManager
						.providedObjectField( this, i, this.lastChangeDate );
				break;

			case 5:
				jdoStateManager.providedIntField( this, i, this.typeInfo );
				break;

			case 6:
				jdoStateManager.providedBooleanField( this, i,
						this.userModified );
				break;

			case 7:
				jdoStateManager.providedStringField( this, i, this.version );
				break;

			default:
				throw new javax.jdo.JDOFatalInternalException( "Illegal Field" );
		}
	}

	/**
	 * @category JDO Reflection
	 */
	protected void jdoCopyField( DatabaseVersion pc, int field )
	{
		// Copies raw fields from pc without going through the accessors, so no manager calls or
		// loaded-checks happen on either object.
		switch( field - inheritedFieldCount )
		{

			case 0:
				this.changedBy = pc.changedBy;
				break;

			case 1:
				this.createdBy = pc.createdBy;
				break;

			case 2:
				this.creationDate = pc.creationDate;
				break;

			case 3:
				this.languages = pc.languages;
				break;

			case 4:
				this.lastChangeDate = pc.lastChangeDate;
				break;

			case 5:
				this.typeInfo = pc.typeInfo;
				break;

			case 6:
				this.userModified = pc.userModified;
				break;

			case 7:
				this.version = pc.version;
				break;

			default:
				throw new javax.jdo.JDOFatalInternalException( "Illegal Field" );
		}
	}

	/**
	 * @category JDO
	 */
	protected final void jdoPreSerialize()
	{
		// Gives the manager a chance to act on this object before serialization; a detached object
		// is serialized as it is.
		if( this.jdoStateManager == null )
		{
			return;
		}
		this.jdoStateManager.preSerialize( this );
	}

	/* JDO Fields */

	protected transient javax.jdo.spi.StateManager jdoStateManager;
	/**
	 * Zero in an object created with new, and set to 1 by jdoNewInstance. Getters test for a
	 * positive value and setters for any non-zero one.
	 */
	protected transient byte jdoFlags;

	public static final long _pt_enhancerVersion = 864691137058766849L;
	/**
	 * Zero because jdoPersistenceCapableSuperclass is null, so this class's field numbers start at
	 * 0.
	 */
	private static final int inheritedFieldCount = 0;
	/**
	 * Alphabetical order; a name's index here is its local field number in every switch and
	 * accessor above, so reordering this array requires changing all of them.
	 */
	private static final String[] jdoFieldNames =
	{
			"changedBy", "createdBy", "creationDate", "languages",
			"lastChangeDate", "typeInfo", "userModified", "version"
	};
	/**
	 * One entry per field, in the same order as jdoFieldNames.
	 */
	private static final byte[] jdoFieldFlags =
	{
			5, 5, 5, 5, 5, 5, 5, 5
	};
	private static final Class jdoFieldTypes[];
	private static final Class jdoPersistenceCapableSuperclass = null;
	public static final long _pt_persistentClassUID = 6250599179844458298L;

	protected static int jdoGetManagedFieldCount()
	{

		// Eight own fields plus zero inherited gives 8, matching the length of jdoFieldNames.
		return 8 + inheritedFieldCount - 0;

	}

	/**
	 * Class.forName can throw checked exceptions; they are rethrown unchanged through rethrow
	 * instead of being wrapped.
	 */
	private static Class classForName( String s )
	{
		try
		{
			return Class.forName( s );
		}
		catch( Throwable thrown )
		{
			throw rethrow( thrown );
		}
	}

	/**
	 * Rethrows any throwable without wrapping it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable thrown ) throws T
	{
		// The unchecked cast to the type parameter lets a checked Throwable escape without a
		// throws clause. The RuntimeException return type only lets callers write throw
		// rethrow(...); the method never returns normally.
		throw (T) thrown;
	}

	private static Class stringClass;
	private static Class dateClass;
	private static Class databaseVersionClass;
	static
	{
		// Types follow jdoFieldNames order: String, String, Date, int, Date, int, boolean, String.
		// The cached class fields mean each class is looked up at most once.
		jdoFieldTypes = new Class[]
		{
				stringClass == null ? stringClass =
						classForName( "java.lang.String" ) : stringClass,
				stringClass == null ? stringClass =
						classForName( "java.lang.String" ) : stringClass,
				dateClass == null ? dateClass =
						classForName( "java.util.Date" ) : dateClass,
				Integer.TYPE,
				dateClass == null ? dateClass =
						classForName( "java.util.Date" ) : dateClass,
				Integer.TYPE,
				Boolean.TYPE,
				stringClass == null ? stringClass =
						classForName( "java.lang.String" ) : stringClass
		};
		// Registers the field metadata together with a prototype instance. That instance is built
		// during class initialization, so the no-argument constructor must work at that point.
		javax.jdo.spi.JDOImplHelper.registerClass(
				databaseVersionClass == null ? databaseVersionClass =
						classForName( "com.id.shared.app.persist.version.DatabaseVersion" ) :
						databaseVersionClass,
				jdoFieldNames, jdoFieldTypes, jdoFieldFlags,
				jdoPersistenceCapableSuperclass, new DatabaseVersion());
	}

	private Object jdoSuperClone()
	{
		try
		{
			DatabaseVersion o = (DatabaseVersion) super.clone();
			// The copy is detached: clearing the flags and manager keeps it from sharing the
			// original's StateManager.
			o.jdoFlags = 0;
			o.jdoStateManager = null;
			return o;
		}
		catch( Throwable thrown )
		{
			throw rethrow( thrown );
		}
	}

	@Override
	public PersistenceCapable jdoNewInstance( StateManager sm, Object obj )
	{
		// Attaches sm directly, without the authorization check that jdoReplaceStateManager makes.
		// A flag of 1 makes the accessors consult sm from the first call. The obj argument is not
		// used.
		DatabaseVersion result = new DatabaseVersion();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		return result;
	}

	@Override
	public PersistenceCapable jdoNewInstance( StateManager sm )
	{
		DatabaseVersion result = new DatabaseVersion();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		return result;
	}

	/**
	 * This class declares no key fields, so this and the other key-field copy methods do nothing.
	 */
	@Override
	public void jdoCopyKeyFieldsToObjectId( Object obj )
	{
	}

	public void jdoCopyKeyFieldsFromObjectId( Object obj )
	{
	}

	@Override
	public void jdoCopyKeyFieldsToObjectId(
			javax.jdo.spi.PersistenceCapable.ObjectIdFieldSupplier fm,
			Object obj )
	{
	}

	@Override
	public void jdoCopyKeyFieldsFromObjectId(
			javax.jdo.spi.PersistenceCapable.ObjectIdFieldConsumer fm,
			Object obj )
	{
	}

	@Override
	public Object jdoNewObjectIdInstance()
	{
		// Both overloads return null rather than building an object-id instance.
		return null;
	}

	@Override
	public Object jdoNewObjectIdInstance( String str )
	{
		return null;
	}

}
