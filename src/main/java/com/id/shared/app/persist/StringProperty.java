package com.id.shared.app.persist;

import com.id.shared.Utils;
import com.id.shared.app.util.DBUtils;
import com.id.shared.app.util.TextUtils;

public class StringProperty implements PropertyInterface<String> {
    public static final transient String TRUNCATED_STRING_APPENDIX = "...";
    
    /**
     * Separates per-language values inside one stored string, indexed by enum ordinal.
     */
    private static final char MULTI_LANGUAGE_DELIMITER = '║';

	private String string_value;

	public StringProperty() {
		string_value = null;
	}

    public StringProperty(String string) {
		this();
        set(string, (Enum)null);
	}

	public StringProperty(StringProperty stringProperty) {
		this();
		if (stringProperty != null) {
			string_value = stringProperty.string_value;
		}
	}

    public StringProperty(Object object) {
		this();
		putAsObject(object);
	}

	// Language values are separated by MULTI_LANGUAGE_DELIMITER and addressed by the enum ordinal;
	// the first language with a non-empty value wins.
	@Override
    public <L extends Enum> String get(L... languageSpecifics) {
		if (string_value == null) {
			return null;
		}

		if (Utils.isEmpty(languageSpecifics)) {
			return getFirstLanguageValue();
		}

        for (Enum<?> languageSpecific : languageSpecifics) {
            if (languageSpecific == null) {
                return getFirstLanguageValue();
            }

            // Ordinal 0 reads from the start; other ordinals start just after the delimiter found
            // by countedFirstIndexOf.
            boolean getFirst = (languageSpecific.ordinal() == 0);

            int i1 = -1;
            // An empty value answers only the first language; later ones are skipped.
            if (string_value.isEmpty()) {
                if (getFirst) {
                    return "";
                } else {
                    continue;
                }
            }

            if (getFirst) {
                i1 = 0;
            } else {
                i1 = TextUtils.countedFirstIndexOf(string_value, MULTI_LANGUAGE_DELIMITER, languageSpecific.ordinal());
            }

            if (i1 >= 0) {
                if (!getFirst) {
                    i1++;
                }
                int i2 = string_value.indexOf(MULTI_LANGUAGE_DELIMITER, i1);
                String s = (i2 >= 0) ? string_value.substring(i1, i2) : string_value.substring(i1);
                if (s.isEmpty()) {
                    // An empty slot falls through to the next requested language; for ordinal 0
                    // that happens when the value starts with the delimiter.
                    if (!getFirst || i2 == 0) {
                        continue;
                    }
                }
                return s;
            }
        }
        // Null when no requested language yields a non-empty value.
        return null;
    }

    private String getFirstLanguageValue() {
        if (string_value == null || string_value.isEmpty()) {
            return string_value;
        }


        int i = 0;
        // Skips leading delimiters, e.g. "║║de║en" yields "de".
        for (int inext = 0; inext < string_value.length() && string_value.charAt(inext) == MULTI_LANGUAGE_DELIMITER; inext++) {
            i = inext +1;
        }
        
        int i2 =  string_value.indexOf(MULTI_LANGUAGE_DELIMITER, i);
        return (i2 < 0) ? string_value.substring(i): string_value.substring(i, i2);
	}

	@Override
	public Object getAsObject() {
		return string_value;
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

        // An unchanged value returns FALSE and leaves the field untouched.
        if (string_value == null ? dbConformValue == null : string_value.equals(dbConformValue)) {
            return Boolean.FALSE;
        }

        string_value = dbConformValue;


        // TRUE when stored as given, null when it had to be truncated.
        return DBUtils.isDBConformValue(string) ? Boolean.TRUE : null;
	}

	@Override
	public String toString() {
		return string_value;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof StringProperty)) {
			return false;
		}

		return this.string_value == null ? (((StringProperty) object).string_value == null) : this.string_value.equals(((StringProperty) object).string_value);
	}

	@Override
	public int hashCode() {
		// Null hashes to -1, matching equals, which treats two nulls as equal.
		if (this.string_value == null) {
			return -1;
		}

		return this.string_value.hashCode();
    }

    // Values that don't fit the column are cut and marked with TRUNCATED_STRING_APPENDIX.
    static String getDBConformValue(String string) {
    	String dbConformValue;

		if (DBUtils.isDBConformValue(string)) {
            dbConformValue = string;
        } else {
            // 32761 kept chars plus the 3-char appendix give 32764 chars.
            dbConformValue = string.substring(0, 32764 - TRUNCATED_STRING_APPENDIX.length()) + TRUNCATED_STRING_APPENDIX;
		}

		return dbConformValue;
    }
}
