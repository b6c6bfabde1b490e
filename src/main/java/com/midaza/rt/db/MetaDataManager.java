package com.midaza.rt.db;

import com.midaza.rt.classhelper.ClassHelperAdapter;
import com.midaza.rt.metadata.BasicTypeMetaData;
import com.midaza.rt.metadata.BuiltInClassMetaData;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.TypeMetaData;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * Provides access to ClassMetaData objects for the user's classes. In the
 * process the metadata is read in to construct the class and field objects.
 */

public abstract class MetaDataManager {

  /**
   * The JDO interface version. When incompatibilities between the version
   * of the enhancer and the version of the runtime are detected exceptions
   * are thrown.
   */
  public static final short JDO_INTERFACE_VERSION = 1;

  /**
   * Sentinel for an enhancer version that could not be read. getEnhancerVersion and
   * assertVersionCompatibility use the same value, -1.
   */
  private static final long UNKNOWN_ENHANCER_VERSION = -1;

  /**
   * This will allow various bits of debug metadata into the system.
   */
  public static final boolean DEBUG_METADATA = false;

  protected JDOImplHelper jdoImplHelper = JDOImplHelper.getInstance();

  private GlobalMetaData globalMetaData;

  private UserOptionsRetriever myUserOptionsAccessor;

  private static final String MAP_OF_STRING_TO_OBJECT_NAME = "com.midaza.odmg.util.MapOfStringToObject";

  private static Method setAccessibleMethod;

  private static ClassHelperAdapter classHelper = ClassHelperAdapter
          .getClassHelper();

  /**
   * Looks up the reflective setAccessible method, if available.
   */
  static {
    setAccessibleMethod = classHelper.getSetAccessibleMethod();
  }

  /**
   * A MetaDataManager uses a UserOptionsRetriever to actually input the files
   * used to store the metadata.
   */
  public MetaDataManager(UserOptionsRetriever userOptionsAccessor,
          boolean loading, BindingSupport bs) {
    // The global metadata is built and initialized before any lookup. Everything else in this
    // manager resolves types through it.
    globalMetaData = new GlobalMetaData(bs, true, loading);
    globalMetaData.initialize();
    myUserOptionsAccessor = userOptionsAccessor;

    // When loading, user options for MapOfStringToObject are copied into its global entry. A null
    // result copies nothing.
    if (loading) {
      // Set up special cases which are handled by editing the System
      // metadata file.

      try {

        // Add MapOfStringToObject
        ClassMetaData maptoobj = myUserOptionsAccessor
                .readUserOptionsForClass(MAP_OF_STRING_TO_OBJECT_NAME);
        if (maptoobj != null) {
          maptoobj.copyUserOptionsInto(globalMetaData
                  .getClassMetaData(MAP_OF_STRING_TO_OBJECT_NAME));
        }
      } catch (IOException ex) {
        throw globalMetaData.bindingSupport().runtime("IOException", ex)
                .Throw();
      }

    }
  }

  protected BindingSupport bindingSupport() {
    return globalMetaData.bindingSupport();
  }

  /**
   * Utility method to determine the element type of the field. Serialized
   * fields and simple types are returned as they are; other types are resolved
   * to their loaded class metadata.
   */
  public TypeMetaData getItemTypeForField(FieldMetaData field) {
    // Get current value.
    TypeMetaData type = field.getItemType();
    // Serialized fields and simple types are returned as stored, without loading any class
    // metadata.
    if (field.getSerialized() || type.isSimpleType()) {
      return type;
    }

    // Check for user option type
    TypeMetaData mappedType = type;
    // Class types are first mapped to their registered class. The lookup by name below then
    // returns fully loaded metadata.
    if (type instanceof ClassMetaData) {
      mappedType = ((ClassMetaData) type).getRegisteredClassMetaData();
    }

    type = getClassMetaData(mappedType.getName());
    return type;
  }

  /**
   * Gets the resolved key type for a map field.
   */
  public TypeMetaData getKeyTypeForField(FieldMetaData field) {
    // Get current value.
    TypeMetaData keytype = field.getKeyType();

    // Check for user option type
    if (keytype instanceof ClassMetaData) {
      // Non-class key types, such as simple types, are returned unchanged.
      ClassMetaData mappedType = ((ClassMetaData) keytype)
              .getRegisteredClassMetaData();
      keytype = getClassMetaData(mappedType.getName());
    }
    return keytype;
  }

  /**
   * Gets the resolved value type for a map field.
   */
  public TypeMetaData getValueTypeForField(FieldMetaData field) {
    // Get current value.
    TypeMetaData valuetype = field.getValueType();

    // Check for user option type
    if (valuetype instanceof ClassMetaData) {
      ClassMetaData mappedType = ((ClassMetaData) valuetype)
              .getRegisteredClassMetaData();
      valuetype = getClassMetaData(mappedType.getName());
    }
    return valuetype;
  }

  /**
   * Provides a ClassMetaData for class, in addition to the information in
   * ClassMetaData the meta data manager will also retrieve user options and add
   * field information.
   */
  protected void loadRuntimeClass(ClassMetaData classMeta)
          throws ClassNotFoundException, IOException {
    // Need to read class to determine fields, basically for user types.
    addClassSlots(classMeta);

    // Merge in user options for this class.
    ClassMetaData userOptions = myUserOptionsAccessor
            .readUserOptionsForClass(classMeta.getName());

    // A class without user options keeps only the fields found by reflection.
    if (userOptions != null) {
      userOptions.copyUserOptionsInto(classMeta);
    }

    // Merge in options for base classes.
    ClassMetaData baseClass = classMeta.getBaseClass();
    // Walks the base classes up to, but not including, OBJECT. Only field options are taken from
    // base classes; class-level options come from the class itself.
    while (baseClass != null && baseClass != globalMetaData.OBJECT) {
      userOptions = myUserOptionsAccessor.readUserOptionsForClass(baseClass
              .getName());
      if (userOptions != null) {
        userOptions.copyFieldOptionsInto(classMeta);
      }
      baseClass = baseClass.getBaseClass();
    }

    // Checked after all merges. An enhanced class must have been matched with user options, or
    // loading fails.
    if (classMeta.isEnhanced() && !classMeta.isMergedWithUserOptions()) {
      throw globalMetaData.bindingSupport().runtime(
              "class '" + classMeta.getName()
                      + "' is enhanced but jdo xml metadata could not"
                      + " be found.").Throw();
    }

    // Runs before propagateValues, so values are never propagated for an incompatible class.
    assertVersionCompatibility(classMeta);

    // Finally propagate values.
    classMeta.propagateValues();
  }

  /**
   * Called for each class upon initialization to generate a possibly different
   * filed order.
   * <p>
   * Set the unsorted field order for this class. A default ordering is
   * provided, but this may be overridden.
   */
  protected void setUnsortedFieldOrder(ClassMetaData that) {
    that.setUnsortedFieldOrder(that.getFieldsMetaData());
  }

  /**
   * @return an ordered array of slot ids for the supplied ClassMetaData.
   * Performs added initialization for new class metadata.
   * 
   */
  public final int[] getSlotNums(ClassMetaData classMeta) {
    // Fast path without a lock: once slot numbers exist they are returned directly.
    int[] result = classMeta.getSlotNums();
    if (result != null)
      return result;

    // The lock is per class, so different classes can build their slot numbers in parallel.
    synchronized (classMeta) {

      // determine and record different presentation of user-defined
      // field order if supplied through user options.
      if (classMeta.getUnsortedFieldsMetaData() == null) {

        // Sets the unsorted field order for the class and every base class. The null check looks
        // only at the class itself.
        ClassMetaData current = classMeta;
        while (current != null) {
          setUnsortedFieldOrder(current);
          current = current.getBaseClass();
        }
      }

      // make it and return it
      return classMeta.makeSlotNums();
    }
  }

  // Method for getting a class
  public final ClassMetaData getClassMetaData(String classname) {

    // The lock is held across loadRuntimeClass, which calls back into this method for base
    // classes, interfaces and field types. Java monitors are reentrant, so the same thread can
    // enter again.
    synchronized (globalMetaData) {
      ClassMetaData result = globalMetaData.getClassMetaData(classname);

      if (result != null)
        return result;

      boolean classNotInYet = true;
      result = globalMetaData.getOrCreateClassMetaData(classname);

      try {

        // Built-in classes are never loaded from a runtime class.
        if (!(result instanceof BuiltInClassMetaData)) {
          loadRuntimeClass(result);
        }
        classNotInYet = false;

      } catch (ClassNotFoundException ex) {
        // Checked exceptions from loading are rethrown as runtime errors. This one names the
        // class.
        throw globalMetaData.bindingSupport().runtime(
                "Class '" + classname + "' not found.", ex).Throw();
      } catch (IOException ex) {
        throw globalMetaData.bindingSupport().runtime("IOException", ex)
                .Throw();
      } finally {
        // Metadata whose loading failed is not kept, so the next request loads the class again.
        if (classNotInYet)
          globalMetaData.removeClassMetaData(result);
      }
      return result;
    }
  }

  // Gets the map entry metadata for the key and value types of a map field.
  public final ClassMetaData getMapEntryClassMetaData(FieldMetaData fmd) {
    // A getNullKey() or getNullElement() value of 0 is passed as true.
    return getMapEntryClassMetaData(getKeyTypeForField(fmd),
            getValueTypeForField(fmd), fmd.getNullKey() == 0, fmd.getNullElement() == 0);
  }

  // Gets or creates the map entry metadata for the given key and value types.
  public final ClassMetaData getMapEntryClassMetaData(TypeMetaData keyType,
          TypeMetaData valueType, boolean nullKey, boolean nullValue) {

    // Assert that both k/v are loaded as ClassMetaData.
    synchronized (globalMetaData) {
      // Only class types are reloaded through getClassMetaData. Other types are passed as they
      // are.
      if (keyType instanceof ClassMetaData) {
        keyType = getClassMetaData(keyType.getName());
      }
      if (valueType instanceof ClassMetaData) {
        valueType = getClassMetaData(valueType.getName());
      }

      return globalMetaData.getOrCreateMapEntryClassMetaData(keyType,
              valueType, nullKey, nullValue);
    }
  }

  private final TypeMetaData getTypeMetaData(Class xclass) {

    Class componentType = xclass.getComponentType();
    if (componentType != null) {
      // Arrays recurse on their component type. For String[][], the recursion reaches String and
      // then applies getArrayOf twice.
      return getTypeMetaData(componentType).getArrayOf();
    }

    // Basic types are tried first. Anything else is treated as a user class and loaded.
    TypeMetaData result = BasicTypeMetaData.get(xclass);
    if (result == null) {
      result = getClassMetaData(xclass.getName());
    }

    return result;
  }

  /** Gets the class and slot information for classMeta. */
  private final void addClassSlots(ClassMetaData classMeta)
          throws ClassNotFoundException, IOException {
    List fields = new ArrayList();

    addClassSlots(fields, classMeta);

    // The empty array only gives toArray its element type.
    FieldMetaData[] result = new FieldMetaData[0];
    classMeta.setFieldMetaData((FieldMetaData[]) fields.toArray(result));
  }

  private final void addPcInterfaces(ClassMetaData classMeta, Class[] interfaces)
          throws IOException {
    List ints = new ArrayList(interfaces.length);

    // pos counts only interfaces that have user options, so the array size equals ints.size().
    int pos = 0;
    for (int i = 0; i < interfaces.length; i++) {
      ClassMetaData img = myUserOptionsAccessor
              .readUserOptionsForClass(interfaces[i]);

      if (img != null) {
        pos++;
        ints.add(getClassMetaData(img.getName()));
      }
    }

    classMeta
            .setInterfaces((ClassMetaData[]) ints.toArray(new ClassMetaData[pos]));
  }

  /**
   * In OE, you don't want to add the inherited slots. But in pro, you only
   * determine the base class after all the slots are added to the base class,
   * and then add the base class meta data to get the default index ordering
   * right. So flag to detect which case is in use.
   */
  protected abstract boolean addInheritedSlots();

  private final void addClassSlots(List fields, ClassMetaData classMeta)
          throws ClassNotFoundException, IOException {
    Class cls = loadClass(classMeta.getName());

    classMeta.setEnhanced(isEnhancedClass(cls));

    classMeta.setInterface(cls.isInterface());

    // A class that is not PersistenceCapable gets no base class, interfaces or slots, and its
    // field list stays empty.
    if (implementsPersistenceCapable(cls)) {
      addPcInterfaces(classMeta, cls.getInterfaces());

      ClassMetaData baseClass = getJdoSuperclass(cls);
      if (baseClass != null) {
        classMeta.setBaseClass(baseClass);
        // When inherited slots are wanted, the base class slots are added before this class's own
        // slots.
        if (addInheritedSlots())
          addClassSlots(fields, baseClass);
      }
      addSlotDescriptions(fields, classMeta, cls);
    }
  }

  private final boolean implementsPersistenceCapable(Class cls) {
    return PersistenceCapable.class.isAssignableFrom(cls);
  }

  private final boolean isEnhancedClass(Class clazz) {
    Collection regClasses = jdoImplHelper.getRegisteredClasses();
    return regClasses.contains(clazz);
  }

  private final ClassMetaData getJdoSuperclass(Class cls) {
    Class superclass = jdoImplHelper.getPersistenceCapableSuperclass(cls);

    if (superclass != null) {
      return getClassMetaData(asString(superclass));
    } else {
      return null;
    }
  }

  private final void addSlotDescriptions(List fields, ClassMetaData classMeta,
          Class cls) {
    // Names and types are parallel arrays indexed by the same i.
    String[] fieldNames = jdoImplHelper.getFieldNames(cls);
    Class[] fieldTypes = jdoImplHelper.getFieldTypes(cls);
    jdoImplHelper.getFieldFlags(cls);

    for (int i = 0; i < fieldNames.length; ++i) {
      FieldMetaData field = new FieldMetaData(classMeta, fieldNames[i]);

      // A serialized field is typed as Object whatever its declared type.
      if (field.getSerialized()) {
        field.setTypeMetaData(getTypeMetaData(Object.class));
      } else {
        field.setTypeMetaData(getTypeMetaData(fieldTypes[i]));
      }
      // The index passed is the field's position within its own class, not within the combined
      // list.
      field.propagateValues(i);

      fields.add(field);
    }
  }

  // ===================
  // support


  protected final ClassMetaData getObjectMetaData() {
    return globalMetaData.OBJECT;
  }

  public final ClassMetaData getNewClassMetaData(String name) {
    return new ClassMetaData(globalMetaData, name);
  }

  public boolean isSpecial(int j) {
    return false;
  }

  protected Class loadClass(String classname) throws ClassNotFoundException {
    return myUserOptionsAccessor.loadUserClass(classname);
  }

  public static String asString(Class c) {
    // concatenate "[]" for each array rank
    Class cc = c.getComponentType();
    // Builds the source-style name for arrays. String[][] gives "java.lang.String[][]", whereas
    // getName gives "[[Ljava.lang.String;".
    return (cc == null) ? c.getName() : asString(cc) + "[]";
  }

  // --- Enhancer Version / Compatibility stuff

  private long getEnhancerVersion(ClassMetaData classMeta) {
    Class cls;
    Field f;
    // Stays -1 when the version cannot be read. Any failure, including a missing or non-static
    // field, is swallowed, and the check is then skipped.
    long res = -1;
    try {
      cls = loadClass(classMeta.getName());
      f = classHelper.getField(cls, "_pt_enhancerVersion");
      if (f != null) {
        if (setAccessibleMethod != null) {
          // FIXME is this adequate security for this?
          setAccessibleMethod.invoke(f, new Boolean(true));
        }
        // The null target means the field is read as a static field.
        res = f.getLong(null);
      }
    } catch (Throwable ignored) {
      res = -1;
    }
    return res;
  }

  /**
   * Checks the enhancer version i.e. the JDO version this class was enhanced
   * for. If the enhancer version is > JDO_INTERFACE_VERSION an exception is
   * thrown; if it cannot be determined the check is skipped.
   */
  private void assertVersionCompatibility(ClassMetaData classMeta) {
    long res = getEnhancerVersion(classMeta);
    short jdoVersion;

    if (res != -1) { // Version can be determined.
      // Only the low 16 bits hold the JDO version. For example, 0x00050014 gives 20, which is
      // greater than 1 and is rejected.
      jdoVersion = (short) (res & 0xffffL);

      if (jdoVersion > JDO_INTERFACE_VERSION) {
        incompatibleClassError(classMeta.getName(), jdoVersion);
      }
    }
  }

  // short form for Jdo Versions
  private static String getJdoVersionString(short version) {
    switch (version) {
    case 0:
      return "JDO 1.0";
    case 1:
      return "JDO 1.0.1";
    case 20:
      return "JDO 2.0";
    }
    // Codes not listed above are reported by their number.
    return "JDO <internal version " + version + ">";
  }

  private void incompatibleClassError(String clName, short jdoVersion) {
    throw globalMetaData.bindingSupport().runtime(
            "Enhanced class " + clName
                    + " is not compatible with runtime. Class is enhanced for "
                    + getJdoVersionString(jdoVersion)
                    + " and runtime system is for "
                    + getJdoVersionString(MetaDataManager.JDO_INTERFACE_VERSION)
                    + ".").Throw();
  }
}
