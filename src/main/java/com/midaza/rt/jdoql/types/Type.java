package com.midaza.rt.jdoql.types;

/**
 * 
 * Type hierarchy used to classify JDOQL operands by their Java Class and to
 * promote numeric operands.
 */
public class Type {

  /**
   * Constants are created in text order, so every parent must be declared above its children.
   */
  public static Type NUMBER = new Type();

  // subclasses of NUMBER
  public static Type INTEGRAL = new Type(NUMBER);

  public static Type FLOATINGPOINT = new Type(NUMBER);

  // subclasses of INTEGRAL
  public static Type BYTE = new Type(INTEGRAL);

  public static Type CHAR = new Type(INTEGRAL);

  public static Type SHORT = new Type(INTEGRAL);

  public static Type INT = new Type(INTEGRAL);

  public static Type LONG = new Type(INTEGRAL);

  // subclasses of FLOATINGPOINT
  public static Type FLOAT = new Type(FLOATINGPOINT);

  public static Type DOUBLE = new Type(FLOATINGPOINT);

  /**
   * A separate root, so booleans never pass isAssignable(NUMBER) or any numeric branch.
   */
  public static Type BOOLEAN = new Type();

  // wrapper Java Classes of primitive Java base Classes
  public static Type BYTE_WRAPPER = new Type(BYTE,
      Type.byteClass != null ? Type.byteClass
          : (Type.byteClass = loadClass("java.lang.Byte")));

  public static Type CHAR_WRAPPER = new Type(CHAR,
      Type.characterClass != null ? Type.characterClass
          : (Type.characterClass = loadClass("java.lang.Character")));

  public static Type SHORT_WRAPPER = new Type(SHORT,
      Type.shortClass != null ? Type.shortClass
          : (Type.shortClass = loadClass("java.lang.Short")));

  public static Type INT_WRAPPER = new Type(INT,
      Type.integerClass != null ? Type.integerClass
          : (Type.integerClass = loadClass("java.lang.Integer")));

  public static Type LONG_WRAPPER = new Type(LONG,
      Type.longClass != null ? Type.longClass
          : (Type.longClass = loadClass("java.lang.Long")));

  public static Type FLOAT_WRAPPER = new Type(FLOAT,
      Type.floatClass != null ? Type.floatClass
          : (Type.floatClass = loadClass("java.lang.Float")));

  public static Type DOUBLE_WRAPPER = new Type(DOUBLE,
      Type.doubleClass != null ? Type.doubleClass
          : (Type.doubleClass = loadClass("java.lang.Double")));

  public static Type BOOLEAN_WRAPPER = new Type(BOOLEAN,
      Type.booleanClass != null ? Type.booleanClass
          : (Type.booleanClass = loadClass("java.lang.Boolean")));

  // primitive base Java Classes
  public static Type BYTE_PRIMITIVE = new PrimitiveType(BYTE, byte.class);

  public static Type CHAR_PRIMITIVE = new PrimitiveType(CHAR, char.class);

  public static Type SHORT_PRIMITIVE = new PrimitiveType(SHORT, short.class);

  public static Type INT_PRIMITIVE = new PrimitiveType(INT, int.class);

  public static Type LONG_PRIMITIVE = new PrimitiveType(LONG, long.class);

  public static Type FLOAT_PRIMITIVE = new PrimitiveType(FLOAT, float.class);

  public static Type DOUBLE_PRIMITIVE = new PrimitiveType(DOUBLE, double.class);

  public static Type BOOLEAN_PRIMITIVE = new PrimitiveType(BOOLEAN,
      boolean.class);

  // optional Java Base classes
  public static Type BIG_INTEGER;
  static {
    Class c;
    // If the class cannot be found, the constant stays null; isAssignable(null) is false, so
    // promote() then skips this branch.
    try {
      c = Class.forName("java.math.BigInteger");
      BIG_INTEGER = new Type(INTEGRAL, c);
    } catch (ClassNotFoundException e) {
      BIG_INTEGER = null;
    }
  }

  public static Type BIG_DECIMAL;
  static {
    Class c;
    try {
      c = Class.forName("java.math.BigDecimal");
      BIG_DECIMAL = new Type(FLOATINGPOINT, c);
    } catch (ClassNotFoundException e) {
      BIG_DECIMAL = null;
    }
  }

  // Other assorted Java Base classes
  public static Type STRING;
  static {
    STRING = new Type(Type.stringClass != null ? Type.stringClass
        : (Type.stringClass = loadClass("java.lang.String")));
  }

  public static Type DATE;
  static {
    DATE = new Type(Type.dateClass != null ? Type.dateClass
        : (Type.dateClass = loadClass("java.util.Date")));
  }

  public static Type COLLECTION;
  static {
    COLLECTION = new Type(Type.collectionClass != null ? Type.collectionClass
        : (Type.collectionClass = loadClass("java.util.Collection")));
  }

  public static Type CLASS;
  static {
    CLASS = new Type(Type.classClass != null ? Type.classClass
        : (Type.classClass = loadClass("java.lang.Class")));
  }

  public static Type PERSISTENCE_CAPABLE;
  static {
    PERSISTENCE_CAPABLE = new Type(
        Type.persistenceCapableClass != null ? Type.persistenceCapableClass
            : (Type.persistenceCapableClass = loadClass("javax.jdo.spi.PersistenceCapable")));
  }

  // Any non-enumerated classes are given this type by default
  public static Type TRANSIENT;
  static {
    TRANSIENT = new Type(Type.objectClass != null ? Type.objectClass
        : (Type.objectClass = loadClass("java.lang.Object")));
  }

  // for a null Java Class
  public static Type NULL = new Type();

  // first-level parent for branch
  protected Type superType = null;

  // Actual Java Class being represented
  // or
  // null if not set
  protected Class clazz = null;

  public Type() {
  }

  // used by enumeration
  public Type(Type superType) {
    this.superType = superType;
  }

  // used by enumeration
  public Type(Type superType, Class clazz) {
    this.superType = superType;
    this.clazz = clazz;
  }

  // used for created unbalanced Type
  public Type(Class clazz) {
    this.clazz = clazz;
  }

  // cached Java Classes, loaded on first use

  static Class loadClass(String s) {
    // Converts the checked exception to an Error so field initializers and ternaries can call this
    // without a try block.
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * These caches have no initializer; one would run after the constants above and overwrite the
   * classes they already cached.
   */
  static Class byteClass;

  static Class characterClass;

  static Class shortClass;

  static Class integerClass;

  static Class longClass;

  static Class floatClass;

  static Class doubleClass;

  static Class booleanClass;

  static Class stringClass;

  static Class dateClass;

  static Class collectionClass;

  static Class classClass;

  static Class persistenceCapableClass;

  static Class objectClass;

  static Class bigDecimalClass;

  static Class bigIntegerClass;

  // Class methods

  /**
   * creates a TYPE for a supplied Java Class
   * 
   * @param c the Java Class (can be a base numeric Java Class pr an user
   *          defined Class)
   * @return a Type class for the supplied Java Class
   */
  public static Type forJavaClass(Class c) {
    // Exact-class checks come first; the later isAssignableFrom checks also match subclasses and
    // implementors.
    if (c == null) {
      return NULL;
    }
    // test for boolean
    if (c
        .equals(booleanClass != null ? booleanClass
            : (booleanClass = loadClass("java.lang.Boolean")))) {
      return BOOLEAN_WRAPPER;
    }
    if (c.equals(boolean.class)) {
      return BOOLEAN_PRIMITIVE;
    }

    // test for byte
    if (c
        .equals(byteClass != null ? byteClass
            : (byteClass = loadClass("java.lang.Byte")))) {
      return BYTE_WRAPPER;
    }
    if (c.equals(byte.class)) {
      return BYTE_PRIMITIVE;
    }

    // test for char
    if (c
        .equals(characterClass != null ? characterClass
            : (characterClass = loadClass("java.lang.Character")))) {
      return CHAR_WRAPPER;
    }
    if (c.equals(char.class)) {
      return CHAR_PRIMITIVE;
    }

    // test for short
    if (c
        .equals(shortClass != null ? shortClass
            : (shortClass = loadClass("java.lang.Short")))) {
      return SHORT_WRAPPER;
    }
    if (c.equals(short.class)) {
      return SHORT_PRIMITIVE;
    }

    // test for int
    if (c
        .equals(integerClass != null ? integerClass
            : (integerClass = loadClass("java.lang.Integer")))) {
      return INT_WRAPPER;
    }
    if (c.equals(int.class)) {
      return INT_PRIMITIVE;
    }

    // test for long
    if (c.equals(longClass != null ? longClass
        : (longClass = loadClass("java.lang.Long")))) {
      return LONG_WRAPPER;
    }
    if (c.equals(long.class)) {
      return LONG_PRIMITIVE;
    }

    // test for float
    if (c
        .equals(floatClass != null ? floatClass
            : (floatClass = loadClass("java.lang.Float")))) {
      return FLOAT_WRAPPER;
    }
    if (c.equals(float.class)) {
      return FLOAT_PRIMITIVE;
    }

    // test for double
    if (c
        .equals(doubleClass != null ? doubleClass
            : (doubleClass = loadClass("java.lang.Double")))) {
      return DOUBLE_WRAPPER;
    }
    if (c.equals(double.class)) {
      return DOUBLE_PRIMITIVE;
    }

    // test for Big Decimal
    if (c
        .equals(bigDecimalClass != null ? bigDecimalClass
            : (bigDecimalClass = loadClass("java.math.BigDecimal")))) {
      return BIG_DECIMAL;
    }

    // test for BigInteger
    if (c
        .equals(bigIntegerClass != null ? bigIntegerClass
            : (bigIntegerClass = loadClass("java.math.BigInteger")))) {
      return BIG_INTEGER;
    }

    // test for Date
    if ((dateClass != null ? dateClass
        : (dateClass = loadClass("java.util.Date"))).isAssignableFrom(c)) {
      return DATE;
    }

    // test for String
    if (c.equals(stringClass != null ? stringClass
        : (stringClass = loadClass("java.lang.String")))) {
      return STRING;
    }

    // test for Collection
    if ((collectionClass != null ? collectionClass
        : (collectionClass = loadClass("java.util.Collection")))
        .isAssignableFrom(c)) {
      // A fresh instance on each call keeps the concrete class, so compare results with
      // isAssignable, not ==.
      return new Type(COLLECTION, c);
    }

    // test for PersistenceCapable
    if ((persistenceCapableClass != null
        ? persistenceCapableClass
        : (persistenceCapableClass = loadClass("javax.jdo.spi.PersistenceCapable")))
        .isAssignableFrom(c)) {
      return new Type(PERSISTENCE_CAPABLE, c);
    }

    // test for Class
    if ((classClass != null ? classClass
        : (classClass = loadClass("java.lang.Class"))).isAssignableFrom(c)) {
      return CLASS;
    }

    // default to Object/TRANSIENT
    return TRANSIENT;
  }

  // instance methods
  /**
   * the Java Class for the Type
   * 
   * @return the Java Class
   */
  public Class getJavaClass() {
    return this.clazz;
  }

  /**
   * <P>
   * Determines whether this Type is the given Type or descends from it in the
   * Type hierarchy.
   * 
   * @param other the Type to compare against
   * @return true if this Type is other or one of its descendants, otherwise
   *         false (also false if other is null)
   */
  public boolean isAssignable(Type other) {
    // Walks the superType chain upward. Example: INT_PRIMITIVE -> INT -> INTEGRAL -> NUMBER, so
    // INT_PRIMITIVE.isAssignable(NUMBER) is true.
    if (other == null) {
      return false;
    }

    // trivial case
    if (other == this) {
      return true;
    }

    // delegate to the parent in the hierarchy
    if (superType != null) {
      // Recursion ends at a root such as NUMBER or BOOLEAN, whose superType is null.
      return (superType.isAssignable(other));
    }

    return false;
  }

  /**
   * flag indicating whether the type represents a primitive Java type
   * 
   * @return true if this is a primitive data type
   */
  public boolean isPrimitive() {
    return false;
  }

  /**
   * promotes small numeric types (byte, short, char) to integer
   * 
   * @param t the Type to be promoted
   * @return an integer Type, or t unchanged if it is not byte, short or char
   */
  public static Type promote(Type t) {
    // t must not be null. Wrapper inputs give the abstract INT node, whose getJavaClass() is null.
    if (t.isAssignable(Type.BYTE) || t.isAssignable(Type.SHORT)
        || t.isAssignable(Type.CHAR)) {
      if (t.isPrimitive()) {
        return Type.INT_PRIMITIVE;
      } else {
        return Type.INT;
      }
    } else
      return t;
  }

  /**
   * promotes two numeric Types to the wider of the two; the result is
   * primitive only if both Types are primitive
   * 
   * @param t1 one Type of promotion
   * @param t2 and other Type of comparison
   * @return the assigned promoted Type
   */
  public static Type promote(Type t1, Type t2) {
    // Checks run from widest to narrowest and the first match wins. Both arguments must be
    // non-null.
    if (t1.isAssignable(BIG_DECIMAL) || t2.isAssignable(BIG_DECIMAL)) {
      return BIG_DECIMAL;
    }
    if (t1.isAssignable(BIG_INTEGER) || t2.isAssignable(BIG_INTEGER)) {
      // BigInteger combined with float or double widens to BIG_DECIMAL so the fraction is kept.
      if (!(t1.isAssignable(FLOAT) || t2.isAssignable(FLOAT)
          || t1.isAssignable(DOUBLE) || t2.isAssignable(DOUBLE))) {
        return BIG_INTEGER;
      } else {
        return BIG_DECIMAL;
      }
    }
    if (t1.isAssignable(DOUBLE) || t2.isAssignable(DOUBLE)) {
      // The result is primitive only when both inputs are. Example: Long with int gives LONG.
      if (t1.isPrimitive() && t2.isPrimitive()) {
        return Type.DOUBLE_PRIMITIVE;
      } else {
        return Type.DOUBLE;
      }
    }
    if (t1.isAssignable(FLOAT) || t2.isAssignable(FLOAT)) {
      if (t1.isPrimitive() && t2.isPrimitive()) {
        return Type.FLOAT_PRIMITIVE;
      } else {
        return Type.FLOAT;
      }
    }
    if (t1.isAssignable(LONG) || t2.isAssignable(LONG)) {
      if (t1.isPrimitive() && t2.isPrimitive()) {
        return Type.LONG_PRIMITIVE;
      } else {
        return Type.LONG;
      }
    }
    // Reached by every pair that matched none of the checks above. Example: byte with short gives
    // INT_PRIMITIVE.
    if (t1.isPrimitive() && t2.isPrimitive()) {
      return Type.INT_PRIMITIVE;
    } else {
      return Type.INT;
    }
  }

  /**
   * Constants returned by forJavaClass are shared, so changing one changes it for every caller.
   */
  public void setJavaClass(Class c) {
    this.clazz = c;
  }

  /**
   * text description for error handling
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // Abstract nodes have no class and print as "Type for Java Class:null".
    return new StringBuffer("Type for Java Class:").append(this.clazz)
        .toString();
  }
}
