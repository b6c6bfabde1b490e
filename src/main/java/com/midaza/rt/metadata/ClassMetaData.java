package com.midaza.rt.metadata;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.util.misc.Collections;
import com.midaza.rt.util.misc.Comparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class used to configure a persistence-capable (PC) java class.
 * <p>
 * This object describes the mapping of a PC class to the storage it is
 * persisted to. Objects of this class are used during configuration and
 * also at runtime to store the attributes of a particular mapping.
 * <p>
 * Most attributes come in pairs: the value itself and an "isDefault" flag.
 * While the flag is set, <code>propagateValues</code> replaces the value by
 * its default, which is derived from the package meta data or from this class.
 */
public class ClassMetaData extends TypeMetaData
        implements com.bralevo.spi.ClassMetaData {

    /**
     * Returned by getClassId for every instance of this class.
     */
    static final int UNKNOWN_CLASS_ID = -1;

    private static final boolean DEFAULT_VALUE_KEY_CLASSES_PERSISTENT = false;

    private static final String DEFAULT_VALUE_KEY_CLASSES_SCHEMA = null;

    private static final String[] DEFAULT_VALUE_KEY_CLASSES_USEINDEXES =
            new String[]{};

    private static final boolean DEFAULT_VALUE_KEY_CLASSES_WEAK = true;

    /**
     * Marks "no slot". getSlotTypeId returns it unchanged instead of looking up a field.
     */
    public static final int NO_SLOT = -1;

    /**
     * The user specified alias. Only used if aliasIsDefault is false,
     * otherwise getName is returned (see <code>getAlias</code>).
     */
    private String alias = null;

    /**
     * If this is true (default) then alias is ignored and the value is
     * taken from getName (see <code>getAlias</code>), otherwise alias is used.
     */
    private boolean aliasIsDefault = true;

    /**
     * The unicode property of this class.
     *
     * @see #getUnicode
     */
    private boolean unicode;

    /**
     * If true then the unicode property is taken from the package.
     *
     * @see #getUnicode
     * @see #getUnicodeDefault
     */
    private boolean unicodeIsDefault = true;

    /**
     * True if this class was marked as incremental.
     *
     * @see #getIncremental
     * @see #setIncremental
     * @see #incrementalIsDefault
     */
    private boolean incremental;

    /**
     * If this is true then incremental is taken from the package.
     *
     * @see #getIncremental
     */
    private boolean incrementalIsDefault = true;

    /**
     * The embedded property of this class.
     *
     * @see #getEmbedded
     */
    private boolean embedded;

    /**
     * If this is set then embedded is replaced by its default.
     *
     * @see #getEmbeddedDefault
     */
    private boolean embeddedIsDefault = true;

    /**
     * The weak property of this class. Defaults to true for collections.
     *
     * @see #getWeak
     */
    private boolean weak;

    /**
     * If this is set then weak is replaced by its default.
     *
     * @see #getWeakDefault
     */
    private boolean weakIsDefault = true;

    /**
     * If this class is part of a tamper resistant inheritance hierarchy.
     */
    private boolean verifiable;

    /**
     * If this has a default value or not.
     */
    private boolean verifiableIsDefault = true;

    /**
     * If this is true then <code>implementator</code> is this class.
     *
     * @see #getImplementator
     */
    private boolean implementatorIsDefault = true;

    /**
     * Value of implementator. This is initialized to this.
     *
     * @see #getImplementator
     * @see #implementatorIsDefault
     */
    private ClassMetaData defaultImplementator = getImplementatorDefault();

    /**
     * If this is true then <code>userSpecBaseClass</code> equals null.
     */
    private boolean userSpecBaseClassIsDefault = true;

    /**
     * The user specified base class, or null.
     */
    private ClassMetaData defaultUserSpecBaseClass = null;

    /**
     * The extent flag of this class.
     *
     * @see #getHasExtent
     */
    private boolean hasExtent;

    /**
     * If true then the extent flag is taken from the package.
     *
     * @see #getHasExtent
     * @see #getHasExtentDefault
     */
    private boolean hasExtentIsDefault = true;

    /**
     * The class that is registered in the schema for this class. Defaults to this.
     *
     * @see #getRegisteredClassMetaData
     */
    private ClassMetaData myRegisteredClass = this;

    /**
     * Whether <code>myRegisteredClass</code> still has its default value.
     * Default is <code>true</code>.
     */
    private boolean myRegisteredClassIsDefault = true;

    /**
     * If this class has been enhanced.
     *
     * @serial
     */
    private boolean enhanced;


    /**
     * if this class is an interface.
     *
     * @serial
     */
    private boolean amInterface;

    /**
     * Whether or not instances of this class need to be tracked based
     * on their fields.
     */
    private boolean makeTrackedRequired_;


    /**
     * True if user options have been merged into this class.
     * @see #copyUserOptionsInto
     */
    private boolean mergedWithUserOptions;

    /**
     * Set only by setLoaded and never cleared here.
     */
    private boolean loaded = false;

    /**
     * Information about the indexes used by this class.
     */
    private List indexMetaData = new ArrayList(5);

    /**
     * Parallel to indexMetaData: position i holds the name of the index at position i. Adding and
     * removing keep both lists in step.
     */
    private List indexNames = new ArrayList(5);

    /**
     * map for locating field meta data by name, even if the field array isn't allocated
     */
    private Map name2FieldMetaData = new HashMap();

    /**
     * the persistent field info, sorted by name
     */
    private FieldMetaData[] fieldConfs;

    /**
     * Positions in fieldConfs of the tracked fields, ascending. It is rebuilt whenever fieldConfs
     * is set or propagated.
     */
    private int[] trackedFieldSlots;

    /**
     * Declared field order. It is null after setFieldMetaData and is preferred by makeSlotNums.
     */
    private FieldMetaData[] unsortedFieldConfs;

    /**
     * the global meta data this class belongs to
     *
     * @see #getPackageMetaData
     */
    private GlobalMetaData globalMetaData;

    /**
     * the interfaces of this class
     */
    private ClassMetaData[] myInterfaces;

    /**
     * immediate base class
     */
    private ClassMetaData baseClass;


    /**
     * The array index for each persistent field.
     */
    private int[] slotNums;

    /**
     * Lazily built cache, see getRefSlotNums.
     */
    private volatile int[] refSlotNums;


    /**
     * Create the named ClassMetaData.
     */
    public ClassMetaData(GlobalMetaData globalMetaData, String name) {
        // The object class itself keeps a null base class, so every base class chain ends there.
        super(name);
        this.globalMetaData = globalMetaData;
        if (!GlobalMetaData.OBJECT_CLASS_NAME.equals(name)) {
            setBaseClass(globalMetaData.OBJECT);
        }
        // hasExtentIsDefault stays true, so propagateValues can replace this with the package
        // default.
        setHasExtent(true);
        // True until propagateValues has inspected the fields.
        makeTrackedRequired_ = true;
    }

    public boolean isPersistenceCapableType()
    {
        return true;
    }

    public final boolean isInterface() {
        return amInterface;
    }

    public final void setInterface(boolean amInterface) {
        this.amInterface = amInterface;
    }

    public final boolean isEnhanced() {
        return enhanced;
    }

    public final boolean makeTrackedRequired() {
        return makeTrackedRequired_;
    }


    /**
     * Identity comparison with the global object class entry.
     */
    public final boolean isJavaLangObject() {
        return this == getGlobalMetaData().OBJECT;
    }


    public final ClassMetaData getObjectMetaData() {
        return getGlobalMetaData().OBJECT;
    }


    public final void setEnhanced(boolean b) {
        enhanced = b;
    }

    public final boolean isMergedWithUserOptions() {
        return mergedWithUserOptions;
    }

    private void setMergedWithUserOptions(boolean v) {
        mergedWithUserOptions = v;
    }


    // methods for diverse querying about the class

    /**
     * Not a built in
     */

    public boolean isBuiltIn() {
        return false;
    }

    public int getClassId() {
        return UNKNOWN_CLASS_ID;
    }


    public final int getClassVersion() {
        return 0;
    }

    public final ClassMetaData getImplementator() {
        return defaultImplementator;
    }

    private final boolean isImplementatorIsDefault() {
        return implementatorIsDefault;
    }

    /**
     * Set the implementatorIsDefault property.
     */
    final void setImplementatorIsDefault(boolean v) {
        implementatorIsDefault = v;
    }

    private final ClassMetaData getImplementatorDefault() {
        return this;
    }

    final void setImplementator(
            ClassMetaData v) {
        defaultImplementator = v;
    }

    /**
     * Set the userSpecBaseClassIsDefault property.
     */
    public final void setUserSpecBaseClassIsDefault(boolean v) {
        userSpecBaseClassIsDefault = v;
    }

    /**
     * Get the userSpecBaseClassIsDefault property.
     */
    private final boolean isUserSpecBaseClassIsDefault() {
        return userSpecBaseClassIsDefault;
    }

    /**
     * Get the user defined base class of this class or null.
     */
    public final ClassMetaData getUserSpecBaseClass() {
        return defaultUserSpecBaseClass;
    }

    /**
     * set the user defined base class of this class.
     */
    public final void setUserSpecBaseClass(ClassMetaData v) {
        defaultUserSpecBaseClass = v;
    }

    public final void setInterfaces(ClassMetaData[] interfaces) {
        myInterfaces = interfaces;
    }

    public final ClassMetaData[] getInterfaces() {
        return myInterfaces;
    }

    public final ClassMetaData getBaseClass() {
        return baseClass;
    }

    public final void setBaseClass(ClassMetaData baseClass) {
        this.baseClass = baseClass;
    }


    /**
     * Return the package part of qualifiedClassName if any or "" if there
     * is no package.
     */
    private static String getPackageName(String qualifiedClassName) {
        // Example: "a.b.C" gives "a.b", and "C" gives "".
        int i = qualifiedClassName.lastIndexOf('.');
        if (i >= 0) {
            return qualifiedClassName.substring(0, i);
        }
        return "";
    }


    /**
     * Return the unqualified part of qualifiedClassName.
     */
    public static String getShortName(String qualifiedClassName) {
        // lastIndexOf gives -1 when there is no dot, so the whole name is returned. Example:
        // "a.b.C" gives "C".
        int i = qualifiedClassName.lastIndexOf('.');
        String shortName = qualifiedClassName.substring(i + 1);
        return shortName;
    }


    /**
     * Get the unqualified name of this class.
     */
    public final String getShortName() {
        return getShortName(getName());
    }

    /**
     * Get the name of the package this class is in. This will be ""
     * if the class is not in a package.
     */
    public final String getPackageName() {
        return getPackageName(getName());
    }

    /**
     * Callers treat a null result as "no package".
     */
    private PackageMetaData getPackageMetaData() {
        return getGlobalMetaData().getPackageMetaData(getPackageName());
    }


    /**
     * get or create the metadata for a field of this metadata.
     *
     * @param fieldName the name of the field
     * @return the (new or existing) field metadata
     */
    public final FieldMetaData getOrCreateFieldMetaData(String fieldName) {

        FieldMetaData mf = getFieldMetaData(fieldName);
        if (mf != null) return mf;

        mf = new FieldMetaData(this, fieldName);

        // Only the name map is updated. fieldConfs is unchanged, so getNumberOfFields and the slot
        // lookups do not see this field until the array is set again.
        name2FieldMetaData.put(mf.getName(), mf);

        return mf;
    }

    /**
     * Look up the field meta data by name.
     *
     * @param fieldName the name of the field
     * @return the field meta data or null
     */
    public final FieldMetaData getFieldMetaData(String fieldName) {
        return (FieldMetaData) name2FieldMetaData.get(fieldName);
    }


    /**
     * Set the field meta data array and drop the unsorted field order.
     *
     * @param unsortedFieldInfoArray the field meta data
     */
    public final void setFieldMetaData(FieldMetaData[] unsortedFieldInfoArray) {
        // Clearing the unsorted order makes makeSlotNums use the given array for slot order as
        // well.
        __setFieldMetaData(unsortedFieldInfoArray);
        unsortedFieldConfs = null;
    }


    /**
     * Return true if the given field is tracked. This means its type has one
     * of the tracked type ids, it is a Collection or Map stored embedded, it is
     * of type Object, or it is a persistence-capable class stored embedded.
     */
    private static boolean isTrackedField(FieldMetaData fm) {
        // A field with no type yet is never tracked. Types with ids 11, 12 and 26 are tracked
        // whatever their embedding.
        TypeMetaData tmd = fm.getTypeMetaData();
        if (tmd == null) {
            return false;
        } else if (tmd.getId() == 11
                || tmd.getId() == 12
                || tmd.getId() == 26) {
            return true;
        } else if (tmd instanceof BuiltInClassMetaData) {
            BuiltInClassMetaData bcmd = (BuiltInClassMetaData) tmd;
            // Built-in collections and maps count only when stored embedded. A field of the object
            // class's type always counts.
            return (bcmd.isCollection() && fm.getStoredEmbedded())
                    || (bcmd.isMap() && fm.getStoredEmbedded())
                    || bcmd.getName().equals(GlobalMetaData.OBJECT_CLASS_NAME);

        } else if (tmd instanceof ClassMetaData) {
            // Fields whose type is a persistence-capable class count only when stored embedded.
            return fm.getStoredEmbedded();

        } else {
            return false;
        }

    }

    /**
     * The given array becomes fieldConfs without a copy, so whatever order it has is the "sorted"
     * order used by all index-based lookups. The name map is rebuilt from it alone, so fields that
     * were only added through getOrCreateFieldMetaData are dropped. With duplicate names, the
     * later entry wins in the map. makeTrackedRequired_ is not updated here.
     */
    private final void __setFieldMetaData(FieldMetaData[] unsortedFieldInfoArray) {
        int a[] = new int[unsortedFieldInfoArray.length];
        int index = 0;

        // remember untouched fieldinfo in local array
        fieldConfs = unsortedFieldInfoArray;

        name2FieldMetaData.clear();

        for (int i = 0; i < fieldConfs.length; i++) {
            FieldMetaData fm = fieldConfs[i];
            name2FieldMetaData.put(fm.getName(), fm);
            if (isTrackedField(fm)) {
                // Tracked positions are collected in ascending order into an array sized for the
                // worst case, then trimmed below.
                a[index++] = i;
            }
        }

        // An empty array rather than null when no field is tracked. getDump relies on it being
        // non-null whenever fieldConfs is set.
        trackedFieldSlots = new int[index];
        if (index > 0) {
            for (int i = 0; i < index; i++)
                trackedFieldSlots[i] = a[i];
        }


    } // __setFieldMetaData

    /**
     * Remember the given field order as the unsorted one and set the
     * field meta data sorted by name.
     *
     * @param fsa the fields in their unsorted order
     */
    public final void setUnsortedFieldMetaData(ArrayList fsa) {
        // The unsorted copy must be taken before sorting, so unsortedFieldConfs keeps the caller's
        // order while fieldConfs gets name order.
        unsortedFieldConfs = new FieldMetaData[fsa.size()];
        unsortedFieldConfs = (FieldMetaData[]) fsa.toArray(unsortedFieldConfs);
        Collections.sort(fsa, FieldSorter.INSTANCE);
        __setFieldMetaData((FieldMetaData[]) fsa.toArray(new FieldMetaData[fsa.size()]));

    } // setUnsortedFieldMetaData


    /**
     * Replaces only the declared order. fieldConfs, the tracked slots and an already cached
     * slotNums are unchanged.
     */
    public final void setUnsortedFieldOrder(FieldMetaData[] unsortedFieldOrder) {
        unsortedFieldConfs = unsortedFieldOrder;
    }

    public final FieldMetaData[] getFieldsMetaData() {
        return fieldConfs;
    }

    public final int[] getTrackedFieldsSlotArray() {
        return trackedFieldSlots;
    }

    public final FieldMetaData[] getUnsortedFieldsMetaData() {
        return unsortedFieldConfs;
    }

    /**
     * localIndex is a position in the name-sorted array.
     */
    public final FieldMetaData getFieldMetaData(int localIndex) {
        return fieldConfs[localIndex];
    }

    static class FieldSorter implements Comparator {
        public static final FieldSorter INSTANCE = new FieldSorter();

        private FieldSorter() {
        }

        public int compare(Object o1, Object o2) {
            // Orders by String.compareTo on field names. This is case-sensitive by UTF-16 code
            // unit, so "Z" sorts before "a". A null name throws.
            FieldMetaData fmd1 = (FieldMetaData) o1;
            FieldMetaData fmd2 = (FieldMetaData) o2;
            return fmd1.getName().compareTo(fmd2.getName());
        }
    }


    /**
     * Set this class's unicode property.
     */
    public final void setUnicode(boolean flag) {
        this.unicode = flag;

    }

    /**
     * Get this class's unicode property.
     *
     *
     * @see #setUnicode
     * @see #getUnicodeDefault
     */
    public final boolean getUnicode() {
        return unicode;
    }


    /**
     * Set this classes unicodeIsDefault property.
     *
     * @see #unicodeIsDefault
     */
    public final void setUnicodeIsDefault(boolean flag) {
        this.unicodeIsDefault = flag;
    }

    /**
     * Does this classes unicode property follow the default.
     *
     *
     * @see #unicodeIsDefault
     * @see #setUnicodeIsDefault
     */
    public final boolean getUnicodeIsDefault() {
        return unicodeIsDefault;
    }

    public final boolean getUnicodeDefault() {
        PackageMetaData pkg = getPackageMetaData();
        // false when the class has no package meta data.
        return pkg == null ? false : pkg.getUnicode();
    }

    /**
     * Set this class's incremental property.
     */
    public final void setIncremental(boolean flag) {
        this.incremental = flag;
    }


    /**
     * Get this class's incremental property.
     *
     * @see #setIncremental
     * @see #getIncrementalDefault
     */
    public final boolean getIncremental() {
        return incremental;
    }

    public final void setIncrementalIsDefault(boolean flag) {
        incrementalIsDefault = flag;
    }

    /**
     * Does this classes incremental property follow it's default.
     *
     *
     * @see #incrementalIsDefault
     * @see #getIncrementalDefault
     */
    public final boolean getIncrementalIsDefault() {
        return incrementalIsDefault;
    }

    public final boolean getIncrementalDefault() {
        PackageMetaData pkg = getPackageMetaData();
        return pkg == null ? false : pkg.getIncremental();
    }

    /**
     * Set this class's alias attribute.
     *
     * @see #getAlias
     */
    public final void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * @return the alias, or the default alias if aliasIsDefault is set
     */
    public final String getAlias() {
        // While the flag is set the stored alias is ignored, so setAlias alone has no visible
        // effect.
        if (aliasIsDefault) {
            return getAliasDefault();
        } else {
            return alias;
        }
    }

    /**
     * Set the aliasIsDefault property. See also <code>setAlias(String)</code>
     */
    public final void setAliasIsDefault(boolean aliasIsDefault) {
        this.aliasIsDefault = aliasIsDefault;
    }

    /**
     * Get the aliasIsDefault property.
     */
    public final boolean getAliasIsDefault() {
        return aliasIsDefault;
    }

    /**
     * @return what <code>getAlias</code> shall return if <code>aliasIsDefault</code>
     * is true, which is the name of this class.
     *
     * @see #getAlias
     */
    private final String getAliasDefault() {
        return getName();
    }


    /**
     * Set this class's verifiable property.
     *
     * @see #getVerifiable
     */
    public final void setVerifiable(boolean verifiable) {
        this.verifiable = verifiable;
    }


    /**
     * Get this class's verifiable property.
     *
     * @see #setVerifiable
     */
    public final boolean getVerifiable() {
        return verifiable;
    }


    public final void setVerifiableIsDefault(boolean defVal) {
        verifiableIsDefault = defVal;
    }

    /**
     * Does this classes verifiable property follow the default?
     *
     * @see #verifiableIsDefault
     * @see #getVerifiableDefault
     */
    public final boolean getVerifiableIsDefault() {
        return verifiableIsDefault;
    }

    /**
     * Get the default for verifiable, which is taken from the package (false if there is none).
     */
    public final boolean getVerifiableDefault() {
        PackageMetaData pkg = getPackageMetaData();
        return pkg == null ? false : pkg.getVerifiable();
    }

    /**
     * Set this class's embedded property.
     */
    public final void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    /**
     * Get this class's embedded property.
     *
     * @see #setEmbedded
     * @see #getEmbeddedIsDefault
     * @see #getEmbeddedDefault
     */
    public final boolean getEmbedded() {
        return embedded;
    }

    /**
     * Set the embeddedIsDefault property.
     */
    public final void setEmbeddedIsDefault(boolean v) {
        embeddedIsDefault = v;
    }

    /**
     * Does this embedded property follow its default.
     *
     * @see #embeddedIsDefault
     * @see #getEmbeddedDefault
     */
    public final boolean getEmbeddedIsDefault() {
        return embeddedIsDefault;
    }

    /**
     * Get the default for embedded. True iff collection.
     */
    public final boolean getEmbeddedDefault() {
        return isCollection();
    }


    /**
     * Set the weak property.
     */
    public final void setWeak(boolean weak) {
        this.weak = weak;
    }

    /**
     * Get the weak property.
     *
     * @see #setWeak
     */
    public final boolean getWeak() {
        return weak;
    }

    /**
     * Set the weakIsDefault property.
     */
    public final void setWeakIsDefault(boolean v) {
        weakIsDefault = v;
    }

    /**
     * Get the weakIsDefault property.
     *
     * @see #weakIsDefault
     */
    public final boolean getWeakIsDefault() {
        return weakIsDefault;
    }

    /**
     * Get the default of the weak property. True iff collection.
     */
    public final boolean getWeakDefault() {
        return isCollection();
    }


    /**
     * Set this class's hasExtent property.
     */
    public final void setHasExtent(boolean fv) {
        this.hasExtent = fv;
    }

    /**
     * Get the extent flag for this class.
     *
     * @see #setHasExtent
     * @see #getHasExtentIsDefault
     */
    public final boolean getHasExtent() {
        return hasExtent;
    }

    /** Set the hasExtentIsDefault property. */
    public final void setHasExtentIsDefault(boolean v) {
        hasExtentIsDefault = v;
    }

    /**
     * Does this class's extent flag follow its default.
     *
     * @see #getHasExtentDefault
     * @see #setHasExtent
     */
    public final boolean getHasExtentIsDefault() {
        return hasExtentIsDefault;
    }

    /** Get the default for hasExtent. */
    public final boolean getHasExtentDefault() {
        PackageMetaData pkg = getPackageMetaData();
        // Unlike unicode, incremental and verifiable, the extent default is true when there is no
        // package.
        return pkg == null ? true : pkg.getHasExtent();
    }

    /**
     * Remove the named index. Returns true if it was present.
     */
    public final boolean removeUsedIndex(String indexName) {
        int pos = getArrayIndexByName(indexName);
        if (pos != -1) {
            // Removes from both lists at the same position to keep them parallel.
            indexNames.remove(pos);
            indexMetaData.remove(pos);
            return true;
        } else {
            return false;
        }
    }

    private int getArrayIndexByName(String indexName) {
        // The bound comes from indexMetaData while names are read from indexNames, which relies on
        // the two lists having equal size.
        for (int i = 0; i < indexMetaData.size(); i++) {
            if (indexName.equals(indexNames.get(i)))
                return i;
        }
        return -1;
    }

    /**
     * Add the index unless an index of the same name is already present.
     */
    public final boolean addUsedIndex(IndexMetaData newIndexDef) {
        String indexName = newIndexDef.getName();
        // A duplicate name is rejected: the existing index is kept and false is returned.
        if (getArrayIndexByName(indexName)==-1)
        {
            indexNames.add(indexName);
            indexMetaData.add(newIndexDef);
            return true;
        }
        else
            return false;

    }


    /**
     * Returns the live list. Changing it directly breaks the pairing with indexMetaData.
     */
    public final Collection getUsedIndexNames() {
        return indexNames;
    }


    public final Collection getUsedIndexes() {
        return indexMetaData;
    }

    /**
     * Searches by the index's own name, not indexNames, and returns the first match or null.
     */
    public final IndexMetaData getUsedIndex(String name) {
        // looking for the name
        Iterator it = indexMetaData.iterator();

        while (it.hasNext())
        {
            IndexMetaData idx = (IndexMetaData)it.next();
            if (name.equals(idx.getName()))
                return idx;
        }

        return null;
    }


    public final int getNumberOfUsedIndexes() {
        return indexMetaData.size();
    }

    /**
     * @return true if this class has no index info
     */
    private boolean getUsedIndexesIsDefault() {
        return getNumberOfUsedIndexes() == 0;
    }

    /**
     * Get the global meta data.
     */
    public final GlobalMetaData getGlobalMetaData() {
        return globalMetaData;
    }

    public final ClassMetaData asClassMetaData() {
        return this;
    }

    public boolean isRegisteredInSchema() {
        return true;
    }


    /**
     * Set the class registered in the schema for this class.
     */
    public final void setRegisteredClassMetaData(ClassMetaData t) {
        myRegisteredClass = t;
    }

    /**
     * Get the class registered in the schema for this class.
     */
    public final ClassMetaData getRegisteredClassMetaData() {
        return myRegisteredClass;
    }

    /** Get the registeredClassMetaDataIsDefault property. */
    private final boolean isRegisteredClassMetaDataIsDefault() {
        return myRegisteredClassIsDefault;
    }

    /** Set the registeredClassMetaDataIsDefault property. */
    public final void setRegisteredClassMetaDataIsDefault(boolean v) {
        myRegisteredClassIsDefault = v;
    }


    /**
     * This is the alias of the registered class, which is this class unless set otherwise.
     */
    public final String getSchemaTypeName() {
        return getRegisteredClassMetaData().getAlias();
    }


    /**
     * Array order follows the map's iteration, and an empty map yields a zero-length array.
     */
    private FieldMetaData[] fieldMapToArray() {
        Collection vals = name2FieldMetaData.values();
        FieldMetaData[] cncf = new FieldMetaData[vals.size()];
        if (cncf.length > 0) {
            cncf = (FieldMetaData[]) vals.toArray(cncf);
        }
        return cncf;
    }


    /**
     * Replace all attributes flagged as default by their default values,
     * propagate the field values and compute the tracked field slots.
     */
    public final void propagateValues() {


        // Each flagged attribute is overwritten by its derived default. The flags stay set, so
        // calling this again re-derives the values, for example after the package options change.
        if (getEmbeddedIsDefault()) {
            embedded = getEmbeddedDefault();
        }
        if (getWeakIsDefault()) {
            weak = getWeakDefault();
        }
        if (getAliasIsDefault()) {
            alias = getAliasDefault();
        }
        if (getIncrementalIsDefault()) {
            incremental = getIncrementalDefault();
        }
        if (getUnicodeIsDefault()) {
            unicode = getUnicodeDefault();
        }

        if (getHasExtentIsDefault()) {
            hasExtent = getHasExtentDefault();
        }

        if (getVerifiableIsDefault()) {
            verifiable = getVerifiableDefault();
        }

        // Resets the implementator to this class whenever the flag is still set.
        if (isImplementatorIsDefault()) {
            setImplementator(getImplementatorDefault());
        }

        // If no field array was ever set, it is built from the name map. That order is the map's
        // iteration order, not name order.
        if (fieldConfs == null) {
            // if it doesn't exist yet
            fieldConfs = fieldMapToArray();
        }


        // Recomputed on each call: true only if at least one field is tracked. The true set by the
        // constructor holds only until the first propagation.
        makeTrackedRequired_ = false;
        int a[] = new int[fieldConfs.length];
        int index = 0;

        for (int fieldIndex = 0; fieldIndex < getNumberOfFields(); fieldIndex++)
        {
            // Each field is given its position in fieldConfs, so reordering fieldConfs afterwards
            // invalidates those positions.
            fieldConfs[fieldIndex].propagateValues(fieldIndex);
            if (isTrackedField(fieldConfs[fieldIndex])) {
                makeTrackedRequired_ = true;
                a[index++] = fieldIndex;
            }
        }


        // Same trimming as in __setFieldMetaData. Example: if fields 0 and 2 of three are tracked,
        // the result is {0, 2}.
        trackedFieldSlots = new int[index];
        if (index>0) {
            for (int i = 0; i < index; i++)
                trackedFieldSlots[i] = a[i];
        }
    }

    public final TypeMetaData getFieldTypeMetaData(int i) {
        return getFieldMetaData(i).getTypeMetaData();
    }

    public final int[] getSlotNums() {
        return slotNums;
    }

    /**
     * Computed once and cached. Later calls return the same array even if the field arrays change.
     * Slot i is read from the unsorted (declared) order when that order is set, and from the
     * name-sorted array otherwise. Unlike getRefSlotNums this method takes no lock.
     */
    public final int[] makeSlotNums() {
        FieldMetaData[] ifa = null;
        if (unsortedFieldConfs != null) {
            ifa = unsortedFieldConfs;
        } else {
            ifa = fieldConfs;
        }
        if (slotNums == null) {
            // Sized by the sorted array, so the unsorted array must hold at least as many entries.
            int[] sa = new int[getNumberOfFields()];
            for (int i = 0; i < sa.length; i++) {
                sa[i] = ifa[i].getFieldIndex();
            }
            slotNums = sa;
        }
        return slotNums;
    }

    // slots of fields that may hold references: serialized fields and non-simple types
    public final int[] getRefSlotNums() {
        // Lazily builds and caches the positions in the name-sorted field array of fields that may
        // hold references. A non-null cache is returned without taking the lock. Otherwise the
        // array is built under the lock on this, and a second null check stops two threads from
        // building it twice. The cache is never cleared, so later field changes are not reflected.
        if (refSlotNums != null) {
            return refSlotNums;
        }
        synchronized (this) {
            if (refSlotNums == null) {
                int[] sa = new int[getNumberOfFields()];
                int j = 0;
                for (int i = 0; i < sa.length; i++) {
                    FieldMetaData fmd = getFieldMetaData(i);
                    boolean addField = false;
                    if (fmd.getSerialized()) {
                        addField = true;
                    } else {
                        TypeMetaData tmd = fmd.getTypeMetaData();
                        if (!tmd.isSimpleType()) {
                            // Only for non-simple types: type ids 17 and 22 count only when their
                            // item type, or their key or value type, is not simple. Every other
                            // non-simple type always counts.
                            switch (tmd.getId()) {
                                case 17:
                                    addField = !fmd.getItemType().isSimpleType();
                                    break;
                                case 22:
                                    addField = !fmd.getKeyType().isSimpleType() ||
                                            !fmd.getValueType().isSimpleType();
                                    break;
                                default:
                                    addField = true;
                            }
                        }
                    }
                    if (addField) {
                        sa[i] = i;
                        j++;
                    } else {
                        // -1 marks a field without references. The compaction below drops these
                        // entries because it keeps only values >= 0.
                        sa[i] = -1;
                    }
                }
                // If every field qualifies, sa already holds 0..n-1 and is kept as it is. Example:
                // with 4 fields where only 1 and 3 qualify, sa is {-1, 1, -1, 3}, j is 2 and the
                // result is {1, 3}.
                if (j == sa.length) {
                    refSlotNums = sa;
                } else {
                    int[] na = new int[j];
                    j = 0;
                    for (int i = 0; i < sa.length; i++) {
                        if (sa[i] >= 0) {
                            na[j++] = sa[i];
                        }
                    }
                    refSlotNums = na;
                }
            }
        }
        return refSlotNums;
    }


    // methods return information about this class after propagation or
    // slot-lookup


    // number of fields; throws if the fields have not been initialized
    public final int getNumberOfFields() {
        // Throws through bindingSupport with the full dump of this class rather than failing later
        // on a null array.
        if (fieldConfs == null)
        {
            throw bindingSupport().runtime("incomplete initialization: fieldConfs == null. "+getDump()).Throw();
        }
        return fieldConfs.length;
    }

    /**
     * Linear scan over the sorted fields. Returns -1 (equal to NO_SLOT) for an unknown name.
     */
    public final int getSlotOffset(String fieldName) {
        for (int i = 0, max = getNumberOfFields(); i < max; i++) {
            if (getFieldMetaData(i).getName().equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * return if the field in the slot is embedded.
     */
    public final boolean slotIsEmbedded(int i) {
        return getFieldMetaData(i).getEmbedded();
    }
    
    public final boolean slotIsStoredEmbedded(int i) {
        return getFieldMetaData(i).getStoredEmbedded();
    }

    public final boolean slotIsCollection(int i) {
        return getFieldTypeMetaData(i).isCollection();
    }

    public final boolean slotIsArray(int i) {
        return getFieldTypeMetaData(i).isArray();
    }

    public final boolean slotIsItemsEmbedded(int i) {
        return getFieldMetaData(i).getItemsEmbedded();
    }

    public final boolean slotIsItemsUserEmbedded(int i) {
        // Requires the field to have an item type.
        TypeMetaData itemType = getFieldMetaData(i).getItemType(); 
        return (!itemType.isSimpleType() && itemType.getEmbedded());
    }

    public final int getSlotTypeId(int i) {
        // Because getSlotOffset returns -1 for unknown names, its result can be passed in directly
        // and yields NO_SLOT.
        if (i == NO_SLOT) return NO_SLOT;
        return getFieldTypeMetaData(i).getId();
    }


    public final DbOrSchemaMetaData getSchemaMetaData()
    {
         PackageMetaData pmd = getPackageMetaData();
         if (pmd==null)
         {
              // Without package meta data, the global default schema is used.
              return getGlobalMetaData().getSchemaMetaDataOrDefault(null);
         }
         else
            return pmd.getSchemaMetaData();
    }

    // methods for comparisons of classes

    /**
     * Is 'this' equal (base, id, name, number of fields, field name/embedding/serialization/type).
     * Indexes may differ
     * @param o the class to compare with
     * @return true if the class and fields are equal
     */
    public final boolean isEqualIndexesMayDiffer(ClassMetaData o) {

        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if ((getBaseClass() == null && o.getBaseClass() != null) ||
                (getBaseClass() != null && o.getBaseClass() == null)) {
            return false;
        }
        // Base classes are compared by name, not identity, so equal classes from different global
        // meta data can match.
        if ((getBaseClass() != null &&
                o.getBaseClass() != null)) {
            if (!getBaseClass().getName().equals(
                    o.getBaseClass().getName())) {
                return false;
            }
        }
        if (getId() != o.getId()) {
            return false;
        }
        if (!getName().equals(o.getName())) {
            return false;
        }
        if (getNumberOfFields() !=
                o.getNumberOfFields()) {
            return false;
        }
        // Fields are compared by position, so both classes must have their field arrays in the
        // same order.
        for (int i = 0; i < getNumberOfFields(); i++) {
            FieldMetaData fieldMetaData = getFieldMetaData(i);
            FieldMetaData oFieldMetaData = o.getFieldMetaData(i);
            if (!fieldMetaData.getName().equals(oFieldMetaData.getName())) {
                return false;
            }
            if (fieldMetaData.getStoredEmbedded() != oFieldMetaData.getStoredEmbedded()) {
                return false;
            }
            if (fieldMetaData.getSerialized() != oFieldMetaData.getSerialized()) {
                return false;
            }
           // A field without a type throws instead of returning false.
           if (fieldMetaData.getTypeMetaData() == null ||
                    oFieldMetaData.getTypeMetaData() == null) {
                throw bindingSupport().runtime("Field " + getName() + "." +
                        fieldMetaData.getName() + " not initialized").Throw();
            }
            if (fieldMetaData.getTypeMetaData().getId() !=
                    oFieldMetaData.getTypeMetaData().getId()) {
                return false;
            }
           if (!fieldMetaData.getTypeMetaData().getName().equals(
                    oFieldMetaData.getTypeMetaData().getName())) {
                return false;
            }
            // Item types must be the same object, except for serialized fields.
            if ((fieldMetaData.getItemType() !=
                    oFieldMetaData.getItemType()) &&
                    !fieldMetaData.getSerialized()) {
                return false;
            }
        }
        return true;
    }
    
    public final boolean isEqual(ClassMetaData o) {
        if (this == o) {
            return true;
        }
        if (!isEqualIndexesMayDiffer(o)) {
            return false;
        }
        if (getNumberOfUsedIndexes() !=
                o.getNumberOfUsedIndexes()) {
            return false;
        }
        Collection myIndexes = getUsedIndexes();
        if (myIndexes == null) 
        {
            return true; // special case
        }
        // Indexes are matched by name, so their order in the two classes may differ.
        for (Iterator iterator = myIndexes.iterator(); iterator.hasNext();) {
            IndexMetaData indexMetaData = (IndexMetaData) iterator.next();
            int position = o.
                    getArrayIndexByName(indexMetaData.getName());
            if (position == -1) {
                return false;
            }
            IndexMetaData indexMetaDataO = (IndexMetaData) o.
                    indexMetaData.get(position);
            if (indexMetaDataO != null) {
                if (!indexMetaData.isEqual(indexMetaDataO)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Copy the user defined options from this (e.g. a classMetaData
     * parsed from xml) into another (e.g. already made metaData by propagation of defaults),
     * including the field options, the indexes and the package options.
     *
     * @param target The target into which the options are copied.
     * @see #propagateValues()
     * @see #copyFieldOptionsInto
     * @see FieldMetaData#copyUserOptionsInto
     */
    public final void copyUserOptionsInto(ClassMetaData target) {


        // Only attributes whose isDefault flag is cleared are copied. The target's flag is cleared
        // too, so a later propagateValues on the target keeps the copied value.
        if (!isImplementatorIsDefault()) {
            target.setImplementator(getImplementator());
            target.setImplementatorIsDefault(false);
        }

        if (!getUnicodeIsDefault()) {
            target.setUnicode(getUnicode());
            target.setUnicodeIsDefault(false);
        }

        if (!getIncrementalIsDefault()) {
            target.setIncremental(getIncremental());
            target.setIncrementalIsDefault(false);
        }

        if (!getAliasIsDefault()) {
            target.setAlias(getAlias());
            target.setAliasIsDefault(false);
        }

        if (!getHasExtentIsDefault()) {
            target.setHasExtent(getHasExtent());
            target.setHasExtentIsDefault(false);
        }


        if (!getVerifiableIsDefault()) {
            target.setVerifiable(getVerifiable());
            target.setVerifiableIsDefault(false);
        }

        if (!getEmbeddedIsDefault()) {
            target.setEmbedded(getEmbedded());
            target.setEmbeddedIsDefault(false);
        }

        if (!getWeakIsDefault()) {
            target.setWeak(getWeak());
            target.setWeakIsDefault(false);
        }


        if (!isUserSpecBaseClassIsDefault()) {
            // Resolves this class's current base class, not the stored user base class, by name in
            // this class's global meta data. If there is no base class, nothing is copied.
            ClassMetaData javaPart = getBaseClass();
            if (javaPart != null) {
                String className = javaPart.getName();

                ClassMetaData splineBase = globalMetaData.getClassMetaData(className);
                if (splineBase == null) {
                    // Throws if the base class is not known to the global meta data.
                    throw
                    bindingSupport().runtime("Persistence-capable base class '" + className
                            + "' specified for '"
                            + getName()
                            + "' has not been found.").Throw();
                }
                target.setUserSpecBaseClass(splineBase);
                target.setUserSpecBaseClassIsDefault(false);
            }
        }


        if (!isRegisteredClassMetaDataIsDefault()) {
            target.setRegisteredClassMetaData(getRegisteredClassMetaData());
            target.setRegisteredClassMetaDataIsDefault(false);
        }


        copyFieldOptionsInto(target);


        // addUsedIndex skips names the target already has, so the target's existing index
        // definitions are kept. Added entries are the same IndexMetaData objects, now shared by
        // both classes.
        Iterator it = this.indexMetaData.iterator();
        while(it.hasNext())
        {
            IndexMetaData indxMtdt = (IndexMetaData)it.next();
            target.addUsedIndex(indxMtdt);
        }

        if (getPackageMetaData() != null) {
            // Package options go into the target's global meta data, and the package entry is
            // created there if it is missing.
            PackageMetaData thisPackage = target.getGlobalMetaData().getOrCreatePackageMetaData(getPackageName());
            getPackageMetaData().copyUserOptionsInto(thisPackage);
        }

        // Marks the target, not this, as merged.
        target.setMergedWithUserOptions(true);

    }

    /**
     * Copy the user defined field options from this (e.g. a classMetaData
     * parsed from xml) into the fields of the same name of another class.
     * Fields missing in the destination are skipped.
     *
     * @param destination The target into which the options are copied.
     * @see #propagateValues()
     * @see FieldMetaData#copyUserOptionsInto
     */
    public final void copyFieldOptionsInto(ClassMetaData destination) {
        // Walks only this class's fields. Fields that the destination lacks are skipped silently.
        Iterator it = name2FieldMetaData.keySet().iterator();
        while (it.hasNext())
        {
            String fieldName = (String)it.next();
            FieldMetaData thisField = getFieldMetaData(fieldName);
            FieldMetaData source = destination.getFieldMetaData(fieldName);
            if (source != null) thisField.copyUserOptionsInto(source);
        }
    }

    /**
     * Not supported for classes that are not built-in types; always throws.
     */
    public Object newInstance()
    {
        // Always throws for classes of this type.
        throw globalMetaData.bindingSupport().notImplemented("not a built-in type.").Throw();
    }


    public final void visit(MetaDataVisitor v) throws VisitorException {

        // finishedClass is called even when startClass declines. Fields are visited in the name
        // map's iteration order.
        if (v.startClass(this)) {

            v.startClassFields(this);
            Collection fieldCollection = name2FieldMetaData.values();
            Iterator iFields = fieldCollection.iterator();
            while (iFields.hasNext()) {
                FieldMetaData fmd = (FieldMetaData) iFields.next();
                fmd.visit(v);
            }
            v.finishedClassFields();
            v.startClassIndexes(this);
            Iterator iIndexes = indexMetaData.iterator();
            while (iIndexes.hasNext()) {
                IndexMetaData imd = (IndexMetaData) iIndexes.next();
                imd.visit(v);
            }
            v.finishedClassIndexes();
        }
        v.finishedClass();
    }

    public final String getDump() {
        StringBuffer sb = new StringBuffer();
        sb.append("Class: " + getName());
        if (!mergedWithUserOptions) {
            sb.append(" (*user options not read*)");
        }

        sb.append(" (alias: " + getAlias() + " (isDefault: " + getAliasIsDefault() + "))");
        sb.append(" (enhanced: " + isEnhanced() + ")");
        sb.append(" (makeTrackedRequired: " + makeTrackedRequired() + ")");
        sb.append(" (hasExtent: " + getHasExtent() + " (isDefault: " + getHasExtentIsDefault() + "))");

        sb.append(" (unicode: " + getUnicode() + " (isDefault: " + getUnicodeIsDefault() + "))");
        sb.append(" (incremental: " + getIncremental() + " (isDefault: " + getIncrementalIsDefault() + "))");
        sb.append(" (embedded: " + getEmbedded() + " (isDefault: " + getEmbeddedIsDefault() + "))");
        sb.append(" (verifiable: " + getVerifiable() + " (isDefault: " + getVerifiableIsDefault() + "))");
        if (myInterfaces != null) {
            sb.append(" (interfaces: ");
            for (int i = 0; i < myInterfaces.length; i++) {
                sb.append(myInterfaces[i].getName() + ", ");
            }
            sb.append(")\n");
        }
        if (baseClass != null) {
            sb.append(" (base class: " + baseClass.getName() + ")");
        }

        ClassMetaData imp = getImplementator();
        if (imp != this) {
            sb.append(" (imp: " + imp.getName() + ")");
        }
        if (!getName().equals(getAlias())) {
            sb.append(" (alias: " + getAlias() + ")");
        }
        if (globalMetaData == null) {
            sb.append(" (*no global*)");
        }

        if (fieldConfs == null) {
            sb.append(" (*no fields*)");
        } else {
            sb.append(" (fields:");
            for (int i = 0; i < fieldConfs.length; i++) {
                sb.append(" ");
                sb.append(fieldConfs[i].getDump());
            }
            sb.append(")");
            
            sb.append(" (trackedfields:");
            for (int i = 0; i < trackedFieldSlots.length; i++) {
                sb.append(" ");
                sb.append(fieldConfs[trackedFieldSlots[i]].getDump());
            }
            sb.append(")");
        }
        sb.append(" (Indizes: ");
        Iterator it = indexMetaData.iterator();
        while(it.hasNext())
        {
            IndexMetaData i = (IndexMetaData)it.next(); 
            sb.append(i.getDump());
        }
        sb.append(")");
        return sb.toString();
    }

    final BindingSupport bindingSupport() {
        return globalMetaData.bindingSupport();
    }

    public boolean isTrackedJavaCollection() {
        return false;
    }
    
    public void setLoaded() {
        loaded = true;
    }
    
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The recursion reaches the root first, so this returns the topmost verifiable class on the
     * chain, or cls itself, or null. Example: for Object -> A (verifiable) -> B (verifiable), it
     * returns A when called for B.
     */
    private static final ClassMetaData getTopVerifiableBaseClass(ClassMetaData cls) {
        if (cls == null) {
            return null;
        }
        ClassMetaData result = getTopVerifiableBaseClass(cls.getBaseClass());
        if (result != null) {
            return result;
        }
        if (cls.getVerifiable()) {
            return cls;
        }
        return null;
    }

    public void propagateVerifiable() {
        ClassMetaData verBase = getTopVerifiableBaseClass(this);
        // Only the topmost verifiable class receives the "_pt_seal" field. Subclasses just get
        // verifiable set. Here unsortedFieldConfs must already be set.
        if (verBase == this) {
            FieldMetaData[] uff = unsortedFieldConfs;
            for (int i = 0; i < uff.length; i++) {
                // Returns early if the field is already present, so repeated calls add it only
                // once.
                if (uff[i].getName().equals("_pt_seal")) {
                    return;
                }
            }
            ArrayList f = new ArrayList(unsortedFieldConfs.length + 1);
            for (int i = 0; i < uff.length; i++) {
                f.add(i, uff[i]);
            }
            FieldMetaData fmd = new FieldMetaData(this, "_pt_seal");
            fmd.setTypeMetaData(BasicTypeMetaData.get("long"));
            // First in the unsorted order. setUnsortedFieldMetaData re-sorts, so its position in
            // the sorted array depends only on its name.
            f.add(0, fmd); // the seal field goes first
            setUnsortedFieldMetaData(f);
        } else {
            if (verBase != null) {
                setVerifiable(true);
            }
        }
    }

// methods implementing com.bralevo.spi.ClassMetaData

    /** @see com.midaza.rt.metadata.ClassMetaData#getFieldMetaData(int)*/
    public com.bralevo.spi.FieldMetaData _getFieldMetaData(int i) {
        return getFieldMetaData(i);
    }

    /** @see com.midaza.rt.metadata.ClassMetaData#getFieldTypeMetaData(int)*/
    public com.bralevo.spi.TypeMetaData _getFieldTypeMetaData(int i) {
        return getFieldTypeMetaData(i);
    }

    /** @see com.midaza.rt.metadata.ClassMetaData#getRefSlotNums()*/
    public int[] _getRefSlotNums() {
        return getRefSlotNums();
    }

    /** @see com.midaza.rt.metadata.ClassMetaData#getSlotNums()*/
    public int[] _getSlotNums() {
        return getSlotNums();
    }

    /** @see com.midaza.rt.metadata.ClassMetaData#newInstance()*/
    public Object _newInstance() {
        return newInstance();
    }

    /**
     * @return the alias of this class
     * @see com.bralevo.spi.ClassMetaData#_getAlias()
     */
    public String _getAlias() {
        return getAlias();
    }
}
