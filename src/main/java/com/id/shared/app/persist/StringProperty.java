/*
 * Stores one persistent string that can pack several language variants separated by a delimiter,
 * chosen by enum ordinal on read. Writes accept only the language-neutral form and go through
 * getDBConformValue, which shortens values the database check rejects. All access to the field
 * goes through jdoGetstring_value and jdoSetstring_value, which defer to an attached JDO
 * StateManager while one manages the instance. The remaining jdo members implement
 * PersistenceCapable for the single managed field. Equality and hashing use the stored string.
 */
package com.id.shared.app.persist;

import com.id.shared.Utils;
import com.id.shared.app.util.DBUtils;
import com.id.shared.app.util.TextUtils;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class StringProperty implements PropertyInterface<String>, PersistenceCapable {
    public static final transient String TRUNCATED_STRING_APPENDIX = "...";
    
    private static final char MULTI_LANGUAGE_DELIMITER = '║';

	private String string_value;

	/**
	 * Starts unset (null); the other constructors call this first so the field is initialised
	 * before any value is stored.
	 */
	public StringProperty() {
		jdoSetstring_value(this, null);
	}

    public StringProperty(String string) {
		this();
        set(string, (Enum)null);
	}

	/**
	 * Copies the raw stored value with all its language segments, skipping set and truncation; a
	 * null source leaves the value null.
	 */
	public StringProperty(StringProperty stringProperty) {
		this();
		if (stringProperty != null) {
			jdoSetstring_value(this, jdoGetstring_value(stringProperty));
		}
	}

    /**
     * Stores object.toString(), or null for a null object, through putAsObject.
     */
    public StringProperty(Object object) {
		this();
		putAsObject(object);
	}

	// Language values are separated by MULTI_LANGUAGE_DELIMITER and addressed by the enum ordinal;
	// the first language with a non-empty value wins.
	@Override
    public <L extends Enum> String get(L... languageSpecifics) {
		if (jdoGetstring_value(this) == null) {
			return null;
		}

		if (Utils.isEmpty(languageSpecifics)) {
			return getFirstLanguageValue();
		}

        for (Enum<?> languageSpecific : languageSpecifics) {
            if (languageSpecific == null) {
                return getFirstLanguageValue();
            }

            // Ordinal 0 reads from the start of the value; other ordinals find their segment
            // through TextUtils.countedFirstIndexOf.
            boolean getFirst = (languageSpecific.ordinal() == 0);

            int i1 = -1;
            // An empty stored value yields "" for the first language and is skipped for the
            // others.
            if (jdoGetstring_value(this).isEmpty()) {
                if (getFirst) {
                    return "";
                } else {
                    continue;
                }
            }

            if (getFirst) {
                i1 = 0;
            } else {
                i1 = TextUtils.countedFirstIndexOf(jdoGetstring_value(this), MULTI_LANGUAGE_DELIMITER, languageSpecific.ordinal());
            }

            if (i1 >= 0) {
                // Steps past the delimiter that was found, so the segment starts at the next
                // character.
                if (!getFirst) {
                    i1++;
                }
                // The segment ends at the next delimiter or at the end of the value; e.g. "en║de"
                // with ordinal 0 gives i1 = 0, i2 = 2 and returns "en".
                int i2 = jdoGetstring_value(this).indexOf(MULTI_LANGUAGE_DELIMITER, i1);
                String s = (i2 >= 0) ? jdoGetstring_value(this).substring(i1, i2) : jdoGetstring_value(this).substring(i1);
                // An empty segment moves on to the next requested language; for ordinal 0 this
                // happens when the value begins with a delimiter (i2 == 0).
                if (s.isEmpty()) {
                    if (!getFirst || i2 == 0) {
                        continue;
                    }
                }
                return s;
            }
        }
        // Reached when every requested language was skipped or not found.
        return null;
    }

    /**
     * Returns the first segment after any leading delimiters, e.g. "║║fr║x" skips to index 2 and
     * returns "fr"; a value of only delimiters returns "".
     */
    private String getFirstLanguageValue() {
        if (jdoGetstring_value(this) == null || jdoGetstring_value(this).isEmpty()) {
            return jdoGetstring_value(this);
        }


        int i = 0;
        for (int inext = 0; inext < jdoGetstring_value(this).length() && jdoGetstring_value(this).charAt(inext) == MULTI_LANGUAGE_DELIMITER; inext++) {
            i = inext +1;
        }
        
        int i2 =  jdoGetstring_value(this).indexOf(MULTI_LANGUAGE_DELIMITER, i);
        return (i2 < 0) ? jdoGetstring_value(this).substring(i): jdoGetstring_value(this).substring(i, i2);
	}

	@Override
	public Object getAsObject() {
		return jdoGetstring_value(this);
	}

	@Override
	public void putAsObject(Object object) {
		if (object != null) {
            set(object.toString(), (Enum)null);
        } else {
            set(null, (Enum)null);
        }
    }

    @Override
    public <L extends Enum> Boolean set(String string, L language) throws UnsupportedOperationException {
		if (language != null) {
			throw new UnsupportedOperationException("language specific set is not yet supported: " + language);
		}

        String dbConformValue = getDBConformValue(string);

        // Compared after truncation, so a too-long string whose truncated form is already stored
        // counts as unchanged.
        if (jdoGetstring_value(this) == null ? dbConformValue == null : jdoGetstring_value(this).equals(dbConformValue)) {
            return Boolean.FALSE;
        }

        // Written through the accessor so an attached StateManager sees the change.
        jdoSetstring_value(this, dbConformValue);


        return DBUtils.isDBConformValue(string) ? Boolean.TRUE : null;
	}

	@Override
	public String toString() {
		return jdoGetstring_value(this);
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof StringProperty)) {
			return false;
		}

		return jdoGetstring_value(this) == null ? (jdoGetstring_value(((StringProperty) object)) == null) : jdoGetstring_value(this).equals(jdoGetstring_value(((StringProperty) object)));
	}

	@Override
	public int hashCode() {
		// -1 stands for the null value; equals treats two null values as equal, so both agree.
		if (jdoGetstring_value(this) == null) {
			return -1;
		}

		return jdoGetstring_value(this).hashCode();
    }

    // Values that don't fit the column are cut and marked with TRUNCATED_STRING_APPENDIX.
    static String getDBConformValue(String string) {
    	String dbConformValue;

		if (DBUtils.isDBConformValue(string)) {
            dbConformValue = string;
        } else {
            dbConformValue = string.substring(0, 32764 - TRUNCATED_STRING_APPENDIX.length()) + TRUNCATED_STRING_APPENDIX;
		}

		return dbConformValue;
    }

    // -- members of the enhanced form (JDO 1.0.1)
    protected transient StateManager jdoStateManager;
    protected transient byte jdoFlags;
    private static final int jdoInheritedFieldCount = 0;
    private static final String[] jdoFieldNames = {"string_value"};
    private static final Class[] jdoFieldTypes = {String.class};
    private static final byte[] jdoFieldFlags = {5};

    static {
        // Registers the field names, types and flags with a template instance so the JDO
        // implementation can read the metadata and create instances through jdoNewInstance.
        JDOImplHelper.registerClass(StringProperty.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null, new StringProperty());
    }

    private static String jdoGetstring_value(StringProperty x) {
        // Asks the StateManager only when flags are positive, a manager is attached and field 0 is
        // not loaded; otherwise the local field is read directly.
        if (x.jdoFlags > 0 && x.jdoStateManager != null && !x.jdoStateManager.isLoaded(x, jdoInheritedFieldCount + 0)) {
            return x.jdoStateManager.getStringField(x, jdoInheritedFieldCount + 0, x.string_value);
        }
        return x.string_value;
    }

    private static void jdoSetstring_value(StringProperty x, String newValue) {
        // With nonzero flags and an attached manager, the write goes to setStringField with old
        // and new values, and the manager stores it; otherwise the field is assigned directly.
        if (x.jdoFlags != 0 && x.jdoStateManager != null) {
            x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 0, x.string_value, newValue);
        } else {
            x.string_value = newValue;
        }
    }

    /**
     * Each of these queries returns false, and the getters below return null, for an instance with
     * no StateManager.
     */
    public final boolean jdoIsPersistent() {
        return jdoStateManager == null ? false : jdoStateManager.isPersistent(this);
    }

    public final boolean jdoIsTransactional() {
        return jdoStateManager == null ? false : jdoStateManager.isTransactional(this);
    }

    public final boolean jdoIsNew() {
        return jdoStateManager == null ? false : jdoStateManager.isNew(this);
    }

    public final boolean jdoIsDirty() {
        return jdoStateManager == null ? false : jdoStateManager.isDirty(this);
    }

    public final boolean jdoIsDeleted() {
        return jdoStateManager == null ? false : jdoStateManager.isDeleted(this);
    }

    public final void jdoMakeDirty(String fieldName) {
        if (jdoStateManager != null) {
            jdoStateManager.makeDirty(this, fieldName);
        }
    }

    public final PersistenceManager jdoGetPersistenceManager() {
        return jdoStateManager == null ? null : jdoStateManager.getPersistenceManager(this);
    }

    public final Object jdoGetObjectId() {
        return jdoStateManager == null ? null : jdoStateManager.getObjectId(this);
    }

    public final Object jdoGetTransactionalObjectId() {
        return jdoStateManager == null ? null : jdoStateManager.getTransactionalObjectId(this);
    }

    /**
     * An existing manager decides on its replacement; a first assignment is checked by
     * checkAuthorizedStateManager, which can throw SecurityException. Synchronized so two threads
     * cannot attach managers at the same time.
     */
    public final synchronized void jdoReplaceStateManager(StateManager sm) throws SecurityException {
        if (jdoStateManager != null) {
            jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
        } else {
            JDOImplHelper.checkAuthorizedStateManager(sm);
            jdoStateManager = sm;
        }
    }

    public final void jdoReplaceFlags() {
        if (jdoStateManager != null) {
            jdoFlags = jdoStateManager.replacingFlags(this);
        }
    }

    public final void jdoReplaceFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; ++i) {
            jdoReplaceField(fieldNumbers[i]);
        }
    }

    public final void jdoProvideFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; ++i) {
            jdoProvideField(fieldNumbers[i]);
        }
    }

    public final void jdoCopyFields(Object other, int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; ++i) {
            jdoCopyField((StringProperty) other, fieldNumbers[i]);
        }
    }

    /**
     * Only field number 0 (string_value, with no inherited fields) is managed; any other number
     * throws JDOFatalInternalException, here and in the two methods below.
     */
    public void jdoReplaceField(int fieldNumber) {
        if (fieldNumber - jdoInheritedFieldCount != 0) {
            throw new JDOFatalInternalException("Illegal Field");
        }
        // Assigns the field directly rather than through jdoSetstring_value, because the value
        // comes from the manager itself.
        string_value = jdoStateManager.replacingStringField(this, fieldNumber);
    }

    public void jdoProvideField(int fieldNumber) {
        if (fieldNumber - jdoInheritedFieldCount != 0) {
            throw new JDOFatalInternalException("Illegal Field");
        }
        jdoStateManager.providedStringField(this, fieldNumber, string_value);
    }

    /**
     * Copies the raw field from another instance; the cast in jdoCopyFields throws
     * ClassCastException for any other type.
     */
    protected void jdoCopyField(StringProperty x, int fieldNumber) {
        if (fieldNumber - jdoInheritedFieldCount != 0) {
            throw new JDOFatalInternalException("Illegal Field");
        }
        string_value = x.string_value;
    }

    protected static int jdoGetManagedFieldCount() {
        return 1 + jdoInheritedFieldCount;
    }

    /**
     * Sets flags to 1 so that jdoGetstring_value routes reads of unloaded fields to the given
     * manager.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm) {
        StringProperty result = new StringProperty();
        result.jdoFlags = 1;
        result.jdoStateManager = sm;
        return result;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        return jdoNewInstance(sm);
    }

    /**
     * There is no object id class: both id factories return null and the key-field copy methods do
     * nothing.
     */
    public Object jdoNewObjectIdInstance() {
        return null;
    }

    public Object jdoNewObjectIdInstance(String key) {
        return null;
    }

    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
    }

    public void jdoCopyKeyFieldsToObjectId(Object oid) {
    }

    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
    }
}
