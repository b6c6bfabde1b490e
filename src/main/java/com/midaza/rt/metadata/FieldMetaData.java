/*
 * Holds the mapping options of one field of a persistent class: serialization, dependency,
 * unicode, incremental, embedding of the field and of its items, keys and values, element types,
 * null handling, persistence modifier and auto values. Each option is paired with an IsDefault
 * flag. propagateValues fills the options still marked default from the resolved field type or the
 * enclosing class, and keeps the ones set explicitly. Set the type metadata with setTypeMetaData
 * before propagateValues and before the collection, map and embedded lookups, because many of them
 * read it. copyUserOptionsInto passes only the explicitly set options on to another field; getDump
 * and visit expose the state for debugging and for traversal.
 */
package com.midaza.rt.metadata;

public class FieldMetaData extends MetaData implements com.bralevo.spi.FieldMetaData {

    // ---------------------------------------------------------------------------------------------------------
    // Constants

    public static final boolean DEFAULT_VALUE_KEY_CLASSES_MEMBERS_SERIALIZED = false;
    /**
     * The serialized constant above and this depend constant are the only defaults for those two
     * options. The unicode and incremental constants below are used only when the field has no
     * enclosing class.
     */
    public static final boolean DEFAULT_VALUE_KEY_CLASSES_MEMBERS_DEPEND = false;
    public static final boolean DEFAULT_VALUE_KEY_CLASSES_MEMBERS_UNICODE = false;
    public static final boolean DEFAULT_VALUE_KEY_CLASSES_MEMBERS_DISABLE_NULL_STRINGS = false;
    public static final boolean DEFAULT_VALUE_KEY_CLASSES_MEMBERS_INCREMENTAL = false;

    public static final int ATTRIBUTE_VALUE_NONE = 0;
    /**
     * These are the values stored in persistenceModifier. That field starts at 0, which equals
     * ATTRIBUTE_VALUE_NONE, and propagateValues never changes it, so only an explicit
     * setPersistenceModifier call gives it another value.
     */
    public static final int PC_MODIFIER_PERSISTENT = 1;
    public static final int PC_MODIFIER_TRANSACTIONAL = 2;

    /**
     * These are the codes for nullValue, nullElement and nullKey. Each of those starts at
     * NULL_VALUE_DEFAULT (1), and the derived defaults fall back to it when no type is known.
     */
    public static final int NULL_VALUE_DEFAULT = 1;
    public static final int NULL_VALUE_EXCEPTION = 2;

    public static final int AUTO_VALUE_NONE = 0;
    /**
     * These are the auto-value codes held in autoValue. getAutoValueString and
     * setAutoValue(String) translate only the three non-zero codes to and from their names.
     */
    public static final int INCREMENT_ON_CREATE = 0x1;
    private static final int _TIMESTAMP_ON_CREATE = 0x2; // do not use directly
    private static final int _IS_UTC_TIMESTAMP = 0x4; // do not use directly
    public static final int UTC_TIMESTAMP_ON_CREATE = _TIMESTAMP_ON_CREATE;
    /**
     * Worked values: UTC_TIMESTAMP_ON_CREATE is 0x2 and LOCAL_TIMESTAMP_ON_CREATE is 0x2 | 0x4 |
     * 0x4 = 0x6. So the two timestamp codes differ only in bit 0x4, and neither overlaps
     * INCREMENT_ON_CREATE (0x1).
     */
    public static final int LOCAL_TIMESTAMP_ON_CREATE = _TIMESTAMP_ON_CREATE | _IS_UTC_TIMESTAMP | 0x4;

    /**
     * These are the names accepted by setAutoValue(String) and returned by getAutoValueString.
     * Matching goes through String.equals, so it is exact and case-sensitive.
     */
    private static final String INCREMENT_ON_CREATE_STRING = "incrementOnCreate";
    private static final String UTC_TIMESTAMP_ON_CREATE_STRING = "UTCTimestampOnCreate";
    private static final String LOCAL_TIMESTAMP_ON_CREATE_STRING = "localTimestampOnCreate";

    // ---------------------------------------------------------------------------------------------------------
    // Fields

    // all defaults are false
    private boolean serialized = false;

    /**
     * Each IsDefault flag starts true, which means propagateValues will replace its value with the
     * derived default. Setting a flag to false marks the value as user-given: propagateValues then
     * keeps it and copyUserOptionsInto transfers it.
     */
    private boolean serializedIsDefault = true;
    private boolean depend = false;
    private boolean dependIsDefault = true;
    private boolean unicode = false;
    private boolean unicodeIsDefault = true;
    private boolean incremental = false;
    private boolean incrementalIsDefault = true;
    /**
     * The embedded flags for the field, its items, keys and values have no initializer, so they
     * stay false until propagateValues or a setter assigns them.
     */
    private boolean embedded;
    private boolean embeddedIsDefault = true;
    private boolean itemsEmbedded;
    private boolean itemsEmbeddedIsDefault = true;
    private boolean keysEmbedded;
    private boolean keysEmbeddedIsDefault = true;
    private boolean valuesEmbedded;
    private boolean valuesEmbeddedIsDefault = true;

    /**
     * These are the element types for collections (item) and maps (key, value). They are null
     * until propagateValues fills the defaulted ones from the field type or from the enclosing
     * class's object metadata.
     */
    private TypeMetaData itemType;
    private boolean itemTypeIsDefault = true;
    private TypeMetaData keyType;
    private boolean keyTypeIsDefault = true;
    private TypeMetaData valueType;
    private boolean valueTypeIsDefault = true;

    /*
    * the resolved type or reference type of this typeName
    */
    private TypeMetaData typeMetaData;

    /**
     * The owning class supplies the unicode and incremental defaults, the fallback object type,
     * the class name for getFullName, and the binding support used to raise errors.
     */
    private ClassMetaData enclosingClassMetaData;

    private int nullValue = NULL_VALUE_DEFAULT;
    private boolean nullValueIsDefault = true;
    private int nullElement = NULL_VALUE_DEFAULT;
    private boolean nullElementIsDefault = true;
    private int nullKey = NULL_VALUE_DEFAULT;
    private boolean nullKeyIsDefault = true;

    private int persistenceModifier;
    private boolean persistenceModifierIsDefault = true;

    /**
     * Holds one of the auto-value codes. 0 is AUTO_VALUE_NONE, which copyUserOptionsInto does not
     * copy.
     */
    private int autoValue = 0;

    /**
     * Stays -1 until setTypeLinks, setFieldIndex or propagateValues stores a position.
     */
    private int fieldIndex = -1;

    /**
     * Unresolved type names kept as given to setTypeLinks. This class only stores and returns them
     * and never turns them into typeMetaData.
     */
    private String itemTypeLink = null;
    private String typeLink = null;

    /**
     * These bits are combined by getSpecialFlags.
     */
    static final int MASK_UNICODE = 0x01;
    static final int MASK_INCREMENTAL = 0x02;

    // ---------------------------------------------------------------------------------------------------------
    // Initializers

    public FieldMetaData(ClassMetaData enclosingClassMetaData, String name) {
        super(name);
        // The owner is not null-checked here. The unicode and incremental defaults handle a null
        // owner, but getFullName, the error paths and the object-type fallbacks dereference it.
        this.enclosingClassMetaData = enclosingClassMetaData;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Methods -- public

    public final void setTypeLinks(String typeLink, String itemTypeLink, int fieldIndex) {
        // All three values are set together, which overwrites any index stored earlier by
        // setFieldIndex or propagateValues.
        this.itemTypeLink = itemTypeLink;
        this.typeLink = typeLink;
        this.fieldIndex = fieldIndex;
    }

    public final String getItemTypeLink() {
        return itemTypeLink;
    }

    public final String getTypeLink() {
        return typeLink;
    }

    public final ClassMetaData getEnclosingClassMetaData() {
        return enclosingClassMetaData;
    }

    public final void setTypeMetaData(TypeMetaData tmd) {
        // Many derived defaults and the collection, map and embedded lookups read this, so set it
        // before calling propagateValues.
        typeMetaData = tmd;
    }

    public final TypeMetaData getTypeMetaData() {
        return typeMetaData;
    }

    public final String getFullName() {
        // Example: a field "lines" in class "Order" gives "Order.lines". The result is used in the
        // error messages below.
        return getEnclosingClassMetaData().getName() + "." + getName();
    }

    public final ClassMetaData getCollectionClassMetaData() {
        // The type is returned as class metadata only when it reports being a collection.
        // Otherwise an internal error is built by the owner's binding support, naming the type and
        // this field, and thrown; the throw keyword lets the branch end without a return.
        if (typeMetaData.isCollection()) {
            return typeMetaData.asClassMetaData();
        } else {
            String typeName = typeMetaData != null ? typeMetaData.getName() : "<UNKNOWN>";
            throw enclosingClassMetaData.bindingSupport().internal("Type '" + typeName + "' of field '" + getFullName() + "' is not a collection.", null).Throw();
        }
    }

    public final ClassMetaData getMapClassMetaData() {
        // Same check as getCollectionClassMetaData, but for map types.
        if (typeMetaData.isMap()) {
            return typeMetaData.asClassMetaData();
        } else {
            String typeName = typeMetaData != null ? typeMetaData.getName() : "<UNKNOWN>";
            throw enclosingClassMetaData.bindingSupport().internal("Type '" + typeName + "' of field '" + getFullName() + "' is not a map.", null).Throw();
        }
    }

    // -----------

    public final boolean getSerialized() {
        return serialized;
    }

    public final void setSerialized(boolean serialized) {
        this.serialized = serialized;
    }

    public final boolean getSerializedIsDefault() {
        return serializedIsDefault;
    }

    public final void setSerializedIsDefault(boolean serializedIsDefault) {
        this.serializedIsDefault = serializedIsDefault;
    }

    /**
     * Always returns the constant false, whatever the type or class.
     */
    public final boolean getSerializedDefault() {
        return DEFAULT_VALUE_KEY_CLASSES_MEMBERS_SERIALIZED;
    }

    // -----------

    public final boolean getDepend() {
        return depend;
    }

    public final void setDepend(boolean depend) {
        this.depend = depend;
    }

    public final boolean getDependIsDefault() {
        return dependIsDefault;
    }

    public final void setDependIsDefault(boolean dependIsDefault) {
        this.dependIsDefault = dependIsDefault;
    }

    public final boolean getDependDefault() {
        return DEFAULT_VALUE_KEY_CLASSES_MEMBERS_DEPEND;
    }

    // -----------

    public final boolean getUnicode() {
        return unicode;
    }

    public final boolean getUnicodeDefault() {
        // Inherits the enclosing class's unicode setting, and falls back to the constant false
        // when there is no owner.
        return enclosingClassMetaData == null ? DEFAULT_VALUE_KEY_CLASSES_MEMBERS_UNICODE :
                enclosingClassMetaData.getUnicode();
    }

    public final void setUnicode(boolean unicode) {
        this.unicode = unicode;
    }

    public final boolean getUnicodeIsDefault() {
        return unicodeIsDefault;
    }

    public final void setUnicodeIsDefault(boolean unicodeIsDefault) {
        this.unicodeIsDefault = unicodeIsDefault;
    }

    // -----------

    public final boolean getIncremental() {
        return incremental;
    }

    public final boolean getIncrementalDefault() {
        // Inherits the enclosing class's incremental setting, and falls back to the constant false
        // when there is no owner.
        return enclosingClassMetaData == null ? DEFAULT_VALUE_KEY_CLASSES_MEMBERS_INCREMENTAL :
                enclosingClassMetaData.getIncremental();
    }

    public final void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    public final boolean getIncrementalIsDefault() {
        return incrementalIsDefault;
    }

    public final void setIncrementalIsDefault(boolean incrementalIsDefault) {
        this.incrementalIsDefault = incrementalIsDefault;
    }

    // -----------

    public final int getNullValue() {
        return nullValue;
    }

    public final void setNullValue(int nullValue) {
        this.nullValue = nullValue;
    }

    public final boolean getNullValueIsDefault() {
        return nullValueIsDefault;
    }

    public final void setNullValueIsDefault(boolean nullValueIsDefault) {
        this.nullValueIsDefault = nullValueIsDefault;
    }

    public final int getNullValueDefault() {
        // Takes the resolved type's own null-value code. Before a type is set, the result is
        // NULL_VALUE_DEFAULT (1).
        return typeMetaData != null ? typeMetaData.getNullValue() : NULL_VALUE_DEFAULT;
    }

    public final int getNullElement() {
        return nullElement;
    }

    public final void setNullElement(int nullElement) {
        this.nullElement = nullElement;
    }

    public final boolean getNullElementIsDefault() {
        return nullElementIsDefault;
    }

    public final void setNullElementIsDefault(boolean nullElementIsDefault) {
        this.nullElementIsDefault = nullElementIsDefault;
    }

    /**
     * Maps take their null handling from the value type and everything else, including a field
     * whose type is not known yet, from the item type.
     */
    public final int getNullElementDefault() {
        // Worked case: for a map whose valueType reports 2, the default becomes
        // NULL_VALUE_EXCEPTION. For a list field, the item type is read instead.
        final TypeMetaData td = typeMetaData != null && typeMetaData.isMap() ? getValueType() : getItemType();
        if (td == null) return NULL_VALUE_DEFAULT;  // e.g. an unresolvable item type
        return td.getNullValue();
    }

    public final int getNullKey() {
        return nullKey;
    }

    public final void setNullKey(int nullKey) {
        this.nullKey = nullKey;
    }

    public final boolean getNullKeyIsDefault() {
        return nullKeyIsDefault;
    }

    public final void setNullKeyIsDefault(boolean nullKeyIsDefault) {
        this.nullKeyIsDefault = nullKeyIsDefault;
    }

    public final int getNullKeyDefault() {
        // Reads keyType as stored, so the result reflects a derived key type only after
        // propagateValues has assigned it.
        TypeMetaData keyType = getKeyType();
        return keyType != null ? keyType.getNullValue() : NULL_VALUE_DEFAULT;
    }

    public final int getAutoValue() {
        return autoValue;
    }

    public final String getAutoValueString() {
        // Worked mapping: 1 gives "incrementOnCreate", 2 gives "UTCTimestampOnCreate" and 6 gives
        // "localTimestampOnCreate". 0 and any other code fall through to the empty-string return.
        switch (autoValue) {
            case INCREMENT_ON_CREATE:
                return INCREMENT_ON_CREATE_STRING;
            case UTC_TIMESTAMP_ON_CREATE:
                return UTC_TIMESTAMP_ON_CREATE_STRING;
            case LOCAL_TIMESTAMP_ON_CREATE:
                return LOCAL_TIMESTAMP_ON_CREATE_STRING;
        }
        return "";
    }

    public final void setAutoValue(String autoValueString) {
        // The constant is the receiver of equals, so a null argument matches nothing and reaches
        // the error branch instead of raising a NullPointerException.
        if (INCREMENT_ON_CREATE_STRING.equals(autoValueString)) {
            autoValue = INCREMENT_ON_CREATE;
        } else if (UTC_TIMESTAMP_ON_CREATE_STRING.equals(autoValueString)) {
            autoValue = UTC_TIMESTAMP_ON_CREATE;
        } else if (LOCAL_TIMESTAMP_ON_CREATE_STRING.equals(autoValueString)) {
            autoValue = LOCAL_TIMESTAMP_ON_CREATE;
        } else {
            // An unknown name leaves autoValue unchanged and raises an internal error through the
            // owner's binding support.
            throw enclosingClassMetaData.bindingSupport().internal(
                    "Auto value '" + autoValueString + "' of field '" + getFullName() + "' is not a supported.", null
            ).Throw();
        }
    }

    public final void setAutoValue(int autoValue) {
        // Stores any int without checking it against the known codes. copyUserOptionsInto uses
        // this form.
        this.autoValue = autoValue;
    }

    // -----------

    public final int getPersistenceModifier() {
        return persistenceModifier;
    }

    public final void setPersistenceModifier(int persistenceModifier) {
        this.persistenceModifier = persistenceModifier;
    }

    public final boolean getPersistenceModifierIsDefault() {
        return persistenceModifierIsDefault;
    }

    public final void setPersistenceModifierIsDefault(boolean persistenceModifierIsDefault) {
        this.persistenceModifierIsDefault = persistenceModifierIsDefault;
    }

    // -----------

    public final TypeMetaData getItemType() {
        return itemType;
    }

    public final void setItemType(TypeMetaData itemType) {
        this.itemType = itemType;
    }

    public final boolean getItemTypeIsDefault() {
        return itemTypeIsDefault;
    }

    public final void setItemTypeIsDefault(boolean itemTypeIsDefault) {
        this.itemTypeIsDefault = itemTypeIsDefault;
    }

    public final TypeMetaData getItemTypeDefault() {
        // Uses the resolved type's item type. When there is no type, or the type has no item type,
        // the enclosing class's object metadata is used instead, so after propagateValues a
        // defaulted item type is null only if that fallback is null.
        TypeMetaData type = null;
        if (typeMetaData != null) {
            type = typeMetaData.getItemType();
        }
        if (type == null) type = enclosingClassMetaData.getObjectMetaData();
        return type;
    }

    // -----------

    public final TypeMetaData getKeyType() {
        return keyType;
    }

    public final void setKeyType(TypeMetaData keyType) {
        this.keyType = keyType;
    }

    public final boolean getKeyTypeIsDefault() {
        return keyTypeIsDefault;
    }

    public final void setKeyTypeIsDefault(boolean keyTypeIsDefault) {
        this.keyTypeIsDefault = keyTypeIsDefault;
    }

    public final TypeMetaData getKeyTypeDefault() {
        // Derived the same way as getItemTypeDefault: from the type's getItemType(), with the same
        // object-metadata fallback.
        TypeMetaData type = null;
        if (typeMetaData != null) {
            type = typeMetaData.getItemType();
        }
        if (type == null) type = enclosingClassMetaData.getObjectMetaData();
        return type;
    }

    // -----------

    public final TypeMetaData getValueType() {
        return valueType;
    }

    public final void setValueType(TypeMetaData valueType) {
        this.valueType = valueType;
    }

    public final boolean getValueTypeIsDefault() {
        return valueTypeIsDefault;
    }

    public final void setValueTypeIsDefault(boolean valueTypeIsDefault) {
        this.valueTypeIsDefault = valueTypeIsDefault;
    }

    public final TypeMetaData getValueTypeDefault() {
        // Same derivation as getItemTypeDefault: the type's getItemType(), or else the enclosing
        // class's object metadata.
        TypeMetaData type = null;
        if (typeMetaData != null) {
            type = typeMetaData.getItemType();
        }
        if (type == null) type = enclosingClassMetaData.getObjectMetaData();
        return type;
    }    
    
    // -----------

    public final boolean getEmbedded() {
        return embedded;
    }

    /**
     * An untracked built-in collection is stored according to this field's own embedded flag; any
     * other type uses the type's embedded flag. typeMetaData must be set, because it is
     * dereferenced first.
     */
    public final boolean getStoredEmbedded() {
        // built-in collections that are not tracked use the field's own setting
        if (typeMetaData.isCollection() && typeMetaData instanceof BuiltInClassMetaData
                && !((BuiltInClassMetaData) typeMetaData).isTrackedJavaCollection()) return getEmbedded();
        else if (typeMetaData instanceof ClassMetaData)
            typeMetaData = ((ClassMetaData) typeMetaData).getRegisteredClassMetaData();
        // The branch above replaces the typeMetaData field itself with the registered class
        // metadata, so this read and every later reader of the field see the registered entry.
        return typeMetaData.getEmbedded();
    }

    public final void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public final boolean getEmbeddedIsDefault() {
        return embeddedIsDefault;
    }

    public final void setEmbeddedIsDefault(boolean embeddedIsDefault) {
        this.embeddedIsDefault = embeddedIsDefault;
    }

    public final boolean getEmbeddedDefault() {
        // Returns false before a type is known, and the type's embedded flag afterwards.
        return typeMetaData != null ? this.typeMetaData.getEmbedded() : false;
    }

    // -----------

    public final boolean getItemsEmbedded() {
        return itemsEmbedded;
    }

    public final void setItemsEmbedded(boolean itemsEmbedded) {
        this.itemsEmbedded = itemsEmbedded;
    }

    public final boolean getItemsEmbeddedIsDefault() {
        return itemsEmbeddedIsDefault;
    }

    public final void setItemsEmbeddedIsDefault(boolean itemsEmbeddedIsDefault) {
        this.itemsEmbeddedIsDefault = itemsEmbeddedIsDefault;
    }

    public final boolean getItemsEmbeddedDefault() {
        // Worked cases: no item type gives false, a reference item type gives that type's own
        // embedded flag, and any non-reference item type gives true.
        final TypeMetaData itemType = getItemType();
        if (itemType == null) return false;
        if (itemType.isReference()) return itemType.getEmbedded();
        return true;    // everything else is embedded
    }

    // -----------

    public final boolean getKeysEmbedded() {
        return keysEmbedded;
    }

    public final void setKeysEmbedded(boolean keysEmbedded) {
        this.keysEmbedded = keysEmbedded;
    }

    public final boolean getKeysEmbeddedIsDefault() {
        return keysEmbeddedIsDefault;
    }

    public final void setKeysEmbeddedIsDefault(boolean keysEmbeddedIsDefault) {
        this.keysEmbeddedIsDefault = keysEmbeddedIsDefault;
    }

    public final boolean getKeysEmbeddedDefault() {
        // Applies the same rule as getItemsEmbeddedDefault to keyType, which must already have
        // been set by propagateValues.
        final TypeMetaData keyType = getKeyType();
        if (keyType == null) return false;
        if (keyType.isReference()) return keyType.getEmbedded();
        return true;    // everything else is embedded
    }

    // -----------

    public final boolean getValuesEmbedded() {
        return valuesEmbedded;
    }

    public final void setValuesEmbedded(boolean valuesEmbedded) {
        this.valuesEmbedded = valuesEmbedded;
    }

    public final boolean getValuesEmbeddedIsDefault() {
        return valuesEmbeddedIsDefault;
    }

    public final void setValuesEmbeddedIsDefault(boolean valuesEmbeddedIsDefault) {
        this.valuesEmbeddedIsDefault = valuesEmbeddedIsDefault;
    }

    public final boolean getValuesEmbeddedDefault() {
        // Applies the same rule as getItemsEmbeddedDefault to valueType.
        final TypeMetaData valueType = getValueType();
        if (valueType == null) return false;
        if (valueType.isReference()) return valueType.getEmbedded();
        return true;    // everything else is embedded
    }

    // -----------

    public final boolean isNotCachable() {
        // True when the field is incremental or its type's id equals 26. Because of
        // short-circuiting, typeMetaData is dereferenced whenever incremental is false, so it must
        // be set then.
        return getIncremental() || getTypeMetaData().getId() == 26;
    }

    /**
     * Order matters here. The items/keys/values embedded defaults and the null-element and
     * null-key defaults below read getItemType(), getValueType() and getKeyType(), so the type
     * steps must run before them. Options whose IsDefault flag is false keep their explicit value.
     */
    public final void propagateValues(int fieldIndex) {
        // The index is stored before any defaults are computed, replacing any index given through
        // setTypeLinks.
        this.fieldIndex = fieldIndex;
        // persistenceModifier and autoValue have no step here and keep whatever their setters
        // stored.
        if (this.getSerializedIsDefault()) {
            this.setSerialized(this.getSerializedDefault());
        }
        if (this.getDependIsDefault()) {
            this.setDepend(this.getDependDefault());
        }
        if (this.getUnicodeIsDefault()) {
            // Unicode and incremental are read from the owning class at this moment, so later
            // changes to the class's settings are not reflected in this field.
            this.setUnicode(this.getUnicodeDefault());
        }
        if (this.getIncrementalIsDefault()) {
            this.setIncremental(this.getIncrementalDefault());
        }
        if (this.getEmbeddedIsDefault()) {
            this.setEmbedded(this.getEmbeddedDefault());
        }
        if (this.getItemTypeIsDefault()) {
            // If the field type has no item type, the type defaults fall back to the enclosing
            // class's object metadata.
            this.setItemType(this.getItemTypeDefault());
        }
        if (this.getKeyTypeIsDefault()) {
            this.setKeyType(this.getKeyTypeDefault());
        }
        if (this.getValueTypeIsDefault()) {
            this.setValueType(this.getValueTypeDefault());
        }
        if (this.getItemsEmbeddedIsDefault()) {
            this.setItemsEmbedded(this.getItemsEmbeddedDefault());
        }
        if (this.getKeysEmbeddedIsDefault()) {
            this.setKeysEmbedded(this.getKeysEmbeddedDefault());
        }
        if (this.getValuesEmbeddedIsDefault()) {
            this.setValuesEmbedded(this.getValuesEmbeddedDefault());
        }
        if (this.getNullValueIsDefault()) {
            this.setNullValue(this.getNullValueDefault());
        }
        // Reads typeMetaData.isMap() when the type is set.
        if (this.getNullElementIsDefault()) {
            this.setNullElement(this.getNullElementDefault());
        }
        if (this.getNullKeyIsDefault()) {
            this.setNullKey(this.getNullKeyDefault());
        }
    }

    // -----------

    public final int getFieldIndex() {
        return fieldIndex;
    }

    public final void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    // -----------

    public final int getSpecialFlags() {
        // Example: unicode true and incremental false give 0x01; both true give 0x03.
        int flags = 0;
        if (getUnicode()) flags |= MASK_UNICODE;
        if (getIncremental()) flags |= MASK_INCREMENTAL;
        return flags;
    }

    // -----------

    public final void visit(MetaDataVisitor visitor) {
        // The field is reported as a leaf: start and finish are sent back to back, with nothing
        // visited in between.
        visitor.startField(this);
        visitor.finishedField();
    }

    // ---------------------------------------------------------------------------------------------------------
    // Methods -- protected / package-wide only

    final void copyUserOptionsInto(FieldMetaData fmd) {
        // Only user-given options are copied, and each is marked non-default on the target, so a
        // later propagateValues on fmd keeps them instead of recomputing them. Options that are
        // still defaulted on fmd are left as they were.
        if (!getSerializedIsDefault()) {
            fmd.setSerialized(getSerialized());
            fmd.setSerializedIsDefault(false);
        }
        if (!getDependIsDefault()) {
            fmd.setDepend(getDepend());
            fmd.setDependIsDefault(false);
        }
        if (!getUnicodeIsDefault()) {
            fmd.setUnicode(getUnicode());
            fmd.setUnicodeIsDefault(false);
        }
        if (!getIncrementalIsDefault()) {
            fmd.setIncremental(getIncremental());
            fmd.setIncrementalIsDefault(false);
        }
        if (!getEmbeddedIsDefault()) {
            fmd.setEmbedded(getEmbedded());
            fmd.setEmbeddedIsDefault(false);
        }
        if (!getItemsEmbeddedIsDefault()) {
            fmd.setItemsEmbedded(getItemsEmbedded());
            fmd.setItemsEmbeddedIsDefault(false);
        }
        if (!getKeysEmbeddedIsDefault()) {
            fmd.setKeysEmbedded(getKeysEmbedded());
            fmd.setKeysEmbeddedIsDefault(false);

        }
        if (!getValuesEmbeddedIsDefault()) {
            fmd.setValuesEmbedded(getValuesEmbedded());
            fmd.setValuesEmbeddedIsDefault(false);
        }
        if (!getItemTypeIsDefault()) {
            fmd.setItemType(getItemType());
            fmd.setItemTypeIsDefault(false);
        }
        if (!getKeyTypeIsDefault()) {
            fmd.setKeyType(getKeyType());
            fmd.setKeyTypeIsDefault(false);
        }
        if (!getValueTypeIsDefault()) {
            fmd.setValueType(getValueType());
            fmd.setValueTypeIsDefault(false);
        }
        if (!getNullValueIsDefault()) {
            fmd.setNullValue(getNullValue());
            fmd.setNullValueIsDefault(false);
        }
        if (!getNullElementIsDefault()) {
            fmd.setNullElement(getNullElement());
            fmd.setNullElementIsDefault(false);
        }
        if (!getNullKeyIsDefault()) {
            fmd.setNullKey(getNullKey());
            fmd.setNullKeyIsDefault(false);
        }
        if (!getPersistenceModifierIsDefault()) {
            fmd.setPersistenceModifier(getPersistenceModifier());
            fmd.setPersistenceModifierIsDefault(false);
        }
        // autoValue has no IsDefault flag, so any non-zero code counts as user-given. A zero here
        // never clears a code already set on fmd.
        if (getAutoValue() != AUTO_VALUE_NONE) {
            fmd.setAutoValue(getAutoValue());
        }
    }

    final String getDump() {
        // Builds a one-line debug string. It lists only the explicitly set options, then the
        // collection item type, the resolved type tagged by its kind, and any extension.
        StringBuffer sb = new StringBuffer();
        sb.append(getName());

        sb.append(" (props: ");

        // Example: a field "qty" with only embedded set to true, and no type or extension, prints
        // "qty (props:  E-true)".
        if (!embeddedIsDefault)
            sb.append(" E-" + embedded);
        if (!itemsEmbeddedIsDefault)
            sb.append(" IE-" + itemsEmbedded);
        if (!keysEmbeddedIsDefault)
            sb.append(" KE-" + keysEmbedded);
        if (!valuesEmbeddedIsDefault)
            sb.append(" VE-" + valuesEmbedded);
        if (!itemTypeIsDefault)
            sb.append(" itemtype: " + itemType);
        if (!keyTypeIsDefault)
            sb.append(" keytype: " + keyType);
        if (!valueTypeIsDefault)
            sb.append(" valuetype: " + valueType);
        if (!dependIsDefault)
            sb.append(" D-" + depend);
        if (!unicodeIsDefault)
            sb.append(" U-" + unicode);
        if (!incrementalIsDefault)
            sb.append(" I-" + incremental);
        if (!serializedIsDefault)
            sb.append(" S-" + serialized);

        // Collections show the type's item type, which can differ from the field's own itemType
        // override listed above.
        if (typeMetaData != null && typeMetaData.isCollection()) {
            sb.append(" (coll: ");
            sb.append(typeMetaData.getItemType());
            sb.append(")");
        }

        if (typeMetaData != null) {
            // The tag is chosen by kind: btype for basic types, ctype for class metadata, and
            // plain type otherwise.
            if (typeMetaData instanceof BasicTypeMetaData) {
                sb.append(" (btype: ");
            } else if (typeMetaData instanceof ClassMetaData) {
                sb.append(" (ctype: ");
            } else {
                sb.append(" (type: ");
            }
            sb.append(typeMetaData + ")");
        }

        Object ext = getExtension();
        // The extension comes from the base class's getExtension and is appended without a leading
        // space.
        if (ext != null) {
            sb.append("(ext: ");
            sb.append(ext.toString());
            sb.append(")");
        }
        sb.append(")");

        return sb.toString();

    }

    // ---------------------------------------------------------------------------------------------------------
    // Aliases of the plain getters

    public boolean _getItemsEmbedded() {
        // The underscored methods return exactly what the plain getters return, with no defaulting
        // of their own.
        return getItemsEmbedded();
    }

    public boolean _getKeysEmbedded() {
        return getKeysEmbedded();
    }

    public boolean _getValuesEmbedded() {
        return getValuesEmbedded();
    }

    public boolean _getEmbedded() {
        return getEmbedded();
    }

    public com.bralevo.spi.TypeMetaData _getItemType() {
        // Returns the stored item type as the SPI TypeMetaData type. It is null before
        // propagateValues if no item type was set.
        return getItemType();
    }

    // ---------------------------------------------------------------------------------------------------------
}
