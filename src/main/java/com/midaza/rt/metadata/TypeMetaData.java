/*
 * Describes a type by a name and an integer id, and answers kind questions (collection, map,
 * reference, simple) purely from that id. A wrapper id is the primitive id plus MOD_WRAPPER, and
 * an array id ORs in MOD_ARRAY, so one int encodes both the base type and its variant. initialize
 * fills private static fields with one shared instance per built-in type, and they stay null until
 * it runs. getArrayOf lazily creates and caches one ArrayMetaData per type.
 */
package com.midaza.rt.metadata;

import com.bralevo.spi.TypeConfig;

/**
 * Base class of all type metadata hierarchy.
 *
 */
public class TypeMetaData extends MetaData
    implements com.bralevo.spi.TypeMetaData, TypeConfig {

    /**
     * Each call builds fresh instances and overwrites every static field below, including
     * BIG_DECIMAL and BIG_INTEGER, which start out null.
     */
    static void initialize(GlobalMetaData global) {
        BYTE = new BasicTypeMetaData("System.SByte", "byte", ID_BYTE);
        CHAR = new BasicTypeMetaData("System.Char", "char", ID_CHAR);
        INT = new BasicTypeMetaData("System.Int32", "int", ID_INT);
        SHORT = new BasicTypeMetaData("System.Int16", "short", ID_SHORT);
        LONG = new BasicTypeMetaData("System.Int64", "long", ID_LONG);
        STRING = BasicTypeMetaData.immutable("System.String", "java.lang.String", ID_STRING);
        FLOAT = new BasicTypeMetaData("System.Single", "float", ID_FLOAT);
        DOUBLE = new BasicTypeMetaData("System.Double", "double", ID_DOUBLE);
        BOOLEAN = new BasicTypeMetaData("System.Boolean", "boolean", ID_BOOLEAN);
        DATE = new BasicTypeMetaData("java.util.Date", ID_DATE);
        BLOB = new BasicTypeMetaData("com.midaza.jdo.Blob", ID_BLOB);
        STORAGE = new BasicTypeMetaData("com.midaza.jdo.Storage", ID_STORAGE);
        // ODMGBLOB reuses ID_BLOB, so getId, isSimpleType and the other id checks treat it exactly
        // like BLOB; only the instances differ.
        ODMGBLOB = new BasicTypeMetaData("com.midaza.odmg.Blob", ID_BLOB, "com.midaza.odmg.Blob");
        TIME = BasicTypeMetaData.immutable("com.midaza.jdo.Time", ID_TIME);
        DATE_ONLY = BasicTypeMetaData.immutable("com.midaza.jdo.Date", ID_DATE_ONLY);
        LOCALE = BasicTypeMetaData.immutable("java.util.Locale", ID_LOCALE);

        // Each wrapper id is its primitive id plus 128, e.g. java.lang.Integer gets ID_INT (4) +
        // 128 = 132.
        BYTE_WRAPPER = BasicTypeMetaData.immutable("java.lang.Byte", ID_BYTE_WRAPPER);
        CHAR_WRAPPER = BasicTypeMetaData.immutable("java.lang.Character", ID_CHAR_WRAPPER);
        INT_WRAPPER = BasicTypeMetaData.immutable("java.lang.Integer", ID_INT_WRAPPER);
        SHORT_WRAPPER = BasicTypeMetaData.immutable("java.lang.Short", ID_SHORT_WRAPPER);
        LONG_WRAPPER = BasicTypeMetaData.immutable("java.lang.Long", ID_LONG_WRAPPER);
        FLOAT_WRAPPER = BasicTypeMetaData.immutable("java.lang.Float", ID_FLOAT_WRAPPER);
        DOUBLE_WRAPPER = BasicTypeMetaData.immutable("java.lang.Double", ID_DOUBLE_WRAPPER);
        BOOLEAN_WRAPPER = BasicTypeMetaData.immutable("java.lang.Boolean", ID_BOOLEAN_WRAPPER);
        BIG_INTEGER = BasicTypeMetaData.immutable("java.math.BigInteger", ID_BIG_INTEGER);
        BIG_DECIMAL = BasicTypeMetaData.immutable("java.math.BigDecimal", "java.math.BigDecimal", ID_BIG_DECIMAL);
    }

    public boolean isPersistenceCapableType() {
        return true;
    }

    /**
     * ID_OBJECT (1) is the default id from the one-argument constructor and the value isReference
     * tests for; the other ids count up from it, e.g. ID_BYTE is 2 and ID_BLOB is 12. Base ids
     * must stay below 128 so that adding MOD_WRAPPER or OR-ing MOD_ARRAY never overlaps their own
     * bits.
     */
    public static final int ID_OBJECT = 1;
    public static final int ID_BYTE = ID_OBJECT + 1;
    public static final int ID_CHAR = ID_OBJECT + 2;
    public static final int ID_INT = ID_OBJECT + 3;
    public static final int ID_SHORT = ID_OBJECT + 4;
    public static final int ID_LONG = ID_OBJECT + 5;
    public static final int ID_STRING = ID_OBJECT + 6;
    public static final int ID_FLOAT = ID_OBJECT + 7;
    public static final int ID_DOUBLE = ID_OBJECT + 8;
    public static final int ID_BOOLEAN = ID_OBJECT + 9;
    public static final int ID_DATE = ID_OBJECT + 10;
    public static final int ID_BLOB = ID_OBJECT + 11;
    /**
     * ID_STORAGE is 26, outside the 2 to 12 run, yet distinct from every other id.
     */
    public static final int ID_STORAGE = ID_OBJECT + 25;

    /**
     * isCollection and isMap match exactly 17 and 22; getInnerType unwraps the collection case but
     * returns a map type itself.
     */
    public static final int ID_COLLECTION = ID_OBJECT + 16;
    public static final int ID_SERIALIZED = ID_OBJECT + 17;
    public static final int ID_BIG_DECIMAL = ID_OBJECT + 18;
    public static final int ID_BIG_INTEGER = ID_OBJECT + 19;
    public static final int ID_LOCALE = ID_OBJECT + 20;
    public static final int ID_MAP = ID_OBJECT + 21;

    // Bit marking the wrapper variant of a primitive type id
    public static final int MOD_WRAPPER = 128;
    public static final int ID_BYTE_WRAPPER = ID_BYTE + MOD_WRAPPER;
    public static final int ID_CHAR_WRAPPER = ID_CHAR + MOD_WRAPPER;
    public static final int ID_INT_WRAPPER = ID_INT + MOD_WRAPPER;
    public static final int ID_SHORT_WRAPPER = ID_SHORT + MOD_WRAPPER;
    public static final int ID_LONG_WRAPPER = ID_LONG + MOD_WRAPPER;
    public static final int ID_FLOAT_WRAPPER = ID_FLOAT + MOD_WRAPPER;
    public static final int ID_DOUBLE_WRAPPER = ID_DOUBLE + MOD_WRAPPER;
    public static final int ID_BOOLEAN_WRAPPER = ID_BOOLEAN + MOD_WRAPPER;

    public static final int ID_TIME = ID_OBJECT + 23;
    public static final int ID_DATE_ONLY = ID_OBJECT + 24;


    /**
     * Combined with |, e.g. ID_INT | MOD_ARRAY = 4 | 256 = 260, which isSimpleType accepts; a
     * wrapper array such as 132 | 256 = 388 is not in its list and yields false.
     */
    public static final int MOD_ARRAY = 256;

    /** Pseudonym of type - JDO Collection */
    protected static final String STR_COLLECTION = "<COLLECTION>";

    private static TypeMetaData BYTE;
    private static TypeMetaData CHAR;
    private static TypeMetaData INT;
    private static TypeMetaData SHORT;
    private static TypeMetaData LONG;
    private static TypeMetaData STRING;
    private static TypeMetaData FLOAT;
    private static TypeMetaData DOUBLE;
    private static TypeMetaData BOOLEAN;
    private static TypeMetaData DATE;
    private static TypeMetaData BLOB;
    private static TypeMetaData STORAGE;
    private static TypeMetaData ODMGBLOB;
    private static TypeMetaData TIME;
    private static TypeMetaData DATE_ONLY;
    private static TypeMetaData LOCALE;

    private static TypeMetaData BYTE_WRAPPER;
    private static TypeMetaData CHAR_WRAPPER;
    private static TypeMetaData INT_WRAPPER;
    private static TypeMetaData SHORT_WRAPPER;
    private static TypeMetaData LONG_WRAPPER;
    private static TypeMetaData FLOAT_WRAPPER;
    private static TypeMetaData DOUBLE_WRAPPER;
    private static TypeMetaData BOOLEAN_WRAPPER;

    private static TypeMetaData BIG_DECIMAL = null;
    private static TypeMetaData BIG_INTEGER = null;

    /**
     * Types built through this constructor get ID_OBJECT and so report isReference true until
     * setId changes the id.
     */
    TypeMetaData(String name) {
        this(name, ID_OBJECT);
    }

    TypeMetaData(String name, int id) {
        super(name);
        myId = id;
    }

    public boolean isBuiltIn() {
        return true;
    }

    private int myId;

    public final int getId() {
        return myId;
    }

    /**
     * isCollection, isMap, isReference and isSimpleType all follow the new value at once; an array
     * type already cached by getArrayOf is not rebuilt.
     */
    public final void setId(int id) {
        myId = id;
    }

    public final boolean isCollection() {
        return myId == ID_COLLECTION;
    }

    public final boolean isMap() {
        return myId == ID_MAP;
    }

    /**
     * getInnerType consults this, so a subclass returning true makes getInnerType delegate to
     * getItemType.
     */
    public boolean isArray() {
        return false;
    }

    public boolean isMutable() {
        return true;
    }

    public final boolean isReference() {
        return this.getId() == ID_OBJECT;
    }

    /**
     * Returns the type of the elements in collections of this type.
     *
     * @return always <code>null</code>
     */
    public TypeMetaData getItemType() {
        return null;
    }

    /**
     * Returns the element type for collections and arrays,
     * otherwise this type itself.
     *
     * @return item type or this type
     */
    public final TypeMetaData getInnerType() {
        // getItemType returns null at this level, so a subclass that reports a collection or array
        // without overriding it gets null here.
        if (isCollection() || isArray()) {
            return this.getItemType();
        } else
            return this;
    }

    public ClassMetaData asClassMetaData() {
        // Callers may only ask for class metadata on reference types; at this level every call
        // throws, naming this type through toString.
        throw new MetaDataRuntimeException(
            "Type is not a reference type: " + this
        );
    }

    public String toString() {
        return this.getName();
    }

    public final ArrayMetaData getArrayOf() {
        // The unsynchronized read is the fast path; the field is volatile, so a thread that sees a
        // non-null value also sees a fully built ArrayMetaData.
        if (arrayOfMyType != null) {
            return arrayOfMyType;
        } else {
            synchronized (this) {
                // Checked again under the lock because another thread may have created the array
                // type in between; without it two instances could be built.
                if (arrayOfMyType == null) {
                    arrayOfMyType = new ArrayMetaData(this);
                }
                return arrayOfMyType;
            }
        }
    }

    private volatile ArrayMetaData arrayOfMyType;

    public boolean getEmbedded() {
        return false;
    }

    /**
     * Starts at 1, and nothing in this class changes it.
     */
    private int nullValue = 1;

    public int getNullValue() {
        return nullValue;
    }

    public String _getName() {
        return this.getName();
    }

    /**
     * Gets whether or not this field is a simple type, which simply
     * means that the type is not actually compound or user-defined.
     *
     * @return true if simple type else false.
     */
    public final boolean isSimpleType() {
        // Accepts base, wrapper and array ids of the built-in value types; ID_OBJECT,
        // ID_COLLECTION, ID_MAP and ID_SERIALIZED fall to default. Case labels must be distinct
        // constants, so a new id equal to one listed here stops the class compiling.
        switch (this.getId()) {
        case ID_BYTE:
        case ID_CHAR:
        case ID_INT:
        case ID_SHORT:
        case ID_LONG:
        case ID_STRING:
        case ID_FLOAT:
        case ID_DOUBLE:
        case ID_BOOLEAN:
        case ID_DATE:
        case ID_BLOB:
        case ID_TIME:
        case ID_DATE_ONLY:
        case ID_LOCALE:
        case ID_STORAGE:
        case ID_BIG_INTEGER:
        case ID_BIG_DECIMAL:

        case ID_BYTE_WRAPPER:
        case ID_CHAR_WRAPPER:
        case ID_INT_WRAPPER:
        case ID_SHORT_WRAPPER:
        case ID_LONG_WRAPPER:
        case ID_FLOAT_WRAPPER:
        case ID_DOUBLE_WRAPPER:
        case ID_BOOLEAN_WRAPPER:

        case ID_BYTE | MOD_ARRAY:
        case ID_CHAR | MOD_ARRAY:
        case ID_INT | MOD_ARRAY:
        case ID_SHORT | MOD_ARRAY:
        case ID_LONG | MOD_ARRAY:
        case ID_FLOAT | MOD_ARRAY:
        case ID_DOUBLE | MOD_ARRAY:
        case ID_BOOLEAN | MOD_ARRAY:
        case ID_STRING | MOD_ARRAY:
        case ID_DATE | MOD_ARRAY:
        case ID_BLOB | MOD_ARRAY:
        case ID_BIG_DECIMAL | MOD_ARRAY:
        case ID_BIG_INTEGER | MOD_ARRAY:
        case ID_LOCALE | MOD_ARRAY:
        case ID_TIME | MOD_ARRAY:
        case ID_DATE_ONLY | MOD_ARRAY:
        case ID_STORAGE | MOD_ARRAY:

            return true;
        default:
            return false;
        }
    }
}
