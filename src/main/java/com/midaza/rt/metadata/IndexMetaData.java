package com.midaza.rt.metadata;

import com.bralevo.spi.IndexConfig;
import com.bralevo.spi.IndexMemberConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One index: its ordered member names, the per-member meta data stored by name, and settings such
 * as uniqueness, fulltext and entry limits. Names and meta data are stored separately, and
 * removing one does not remove the other.
 */
public class IndexMetaData extends MetaData implements IndexConfig {

    /**
     * <p>The default value for the <b>class</b> of the index.</p>
     */
    public static final String DEFAULT_VALUE_KEY_INDEXES_CLASS = null;

    /**
     * <p>The default value for the Field references of an index.</p>
     */
    public static final String[] DEFAULT_VALUE_KEY_INDEXES_MEMBERS = new String[0];

    /**
     * <p>The default value for whether the index is <b>unique</b>.</p>
     */
    public static final boolean DEFAULT_VALUE_KEY_INDEXES_UNIQUE = false;

    /**
     * <p>The default value for whether the index is enabled for <b>fulltext
     * </b> functionality.</p>
     */
    public static final boolean DEFAULT_VALUE_KEY_INDEXES_FULLTEXT = false;

    /**
     * <p>The default value for the fulltext <b>service</b> provider used for
     * this index.</p>
     * @see IndexMetaData#setService(String)
     */
    public static final String DEFAULT_VALUE_KEY_INDEXES_SERVICE = "verity";

    /**
     * <p>The default value for the maximum entries for an index.</p>
     */
    public static final int DEFAULT_VALUE_KEY_MAX_ENTRIES = 32;

    /**
     * <p>The default value for the maximum duplicate entries for an index.</p>
     */
    public static final int DEFAULT_VALUE_KEY_MAX_DUP_ENTRIES = 32;

    /**
     * <p>The default value for whether the index members are associated
     * explicitly or not.</p>
     */
    public static final boolean DEFAULT_VALUE_KEY_INDEXES_MEMBERS_EXPLICIT = false;

    /**
     * <p>The min value for the maximum entries for an index.</p>
     */
    public static final int MIN_VALUE_KEY_MAX_ENTRIES = 16;

    /**
     * <p>The min value for the maximum duplicate entries for an index.</p>
     */
    public static final int MIN_VALUE_KEY_MAX_DUP_ENTRIES = 16;

    /**
     * <p>The max value for the maximum entries for an index.</p>
     */
    public static final int MAX_VALUE_KEY_MAX_ENTRIES = 1024;

    /**
     * <p>The max value for the maximum duplicate entries for an index.</p>
     */
    public static final int MAX_VALUE_KEY_MAX_DUP_ENTRIES = 1024;

    /**
     * <p>The name of the class the index belongs to in dot-notation.</p>
     * <p><code>Can explicitely be set via {@link #setClassName(String)}
     * <code>.</p>
     */
    private String className = DEFAULT_VALUE_KEY_INDEXES_CLASS;

    /**
     * <p>If set to true, the index has the <b>unique</b> constraint.
     * </p>
     */
    private boolean unique = false;

    /**
     * <p>Whether the value of <code>unique</code> is the application
     * default or was set by the user explicitely.<br>
     * Per default <code>true</code>.</p>
     */
    private boolean uniqueIsDefault = true;

    /**
     * <p>The index is enabled for <b>fulltext</b> functionality, if
     * set to <code>true</code>.
     * </p>
     */
    private boolean fulltext;

    /**
     * <p>Whether the value of <code>fulltext</code> is the application
     * default or was set by the user explicitely.<br>
     * Per default <code>true</code>.</p>
     */
    private boolean fulltextIsDefault = true;

    /**
     * <p>The service name of the fulltext provider.</p>
     * @see #DEFAULT_VALUE_KEY_INDEXES_SERVICE
     */
    private String service;

    /**
     * <p>Whether the value of <code>service</code> is the application
     * default or was set by the user explicitely.<br>
     * Per default <code>true</code>.</p>
     */
    private boolean serviceIsDefault = true;

    /**
     * <p>This is the <b>MaxDupEntries</b> parameter for the index. The valid
     * range is from 16 to 1024. The default is 32.</p>
     */
    private int maxDupEntries = DEFAULT_VALUE_KEY_MAX_DUP_ENTRIES;

    /**
     * <p>Whether the value of <code>maxDupEntries</code> is the application
     * default or was set by the user explicitely.<br>
     * Per default <code>true</code>.</p>
     */
    private boolean maxDupEntriesIsDefault = true;

    /**
     * <p>This is the <b>MaxEntries</b> parameter for the index. The valid
     * range is from 16 to 1024. The default is 32.</p>
     */
    private int maxEntries = DEFAULT_VALUE_KEY_MAX_ENTRIES;

    /**
     * <p>Whether the value of <code>maxEntries</code> is the application
     * default or was set by the user explicitely.<br>
     * Per default <code>true</code>.</p>
     */
    private boolean maxEntriesIsDefault = true;

    /**
     * <p> The <b>mark</b> of this index.</p>
     */
    private String mark = null;

    /**
     * <p>If this flag is set then this is a built-in index.</p>
     */
    public final boolean isBuiltIn() {
        return builtIn;
    }

    final void setBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
    }

    private boolean builtIn;

    /**
     * <p>Whether the index members are associated explicitly rather than
     * automatically.</p>
     */
    private boolean explicitIndexesMembers = DEFAULT_VALUE_KEY_INDEXES_MEMBERS_EXPLICIT;

    /**
     * <p>Whether the value of {@link #explicitIndexesMembers} is the app.
     * default or was set by the user explicitely. Default is <b>true</b>
     * </p>
     */
    private boolean explicitIsDefault = true;

    /**
     * <p>The names of the members of this index.</p>
     */
    private List memberNames = new ArrayList(4);

    /**
     * <p>The {@link Map} the lets us access the {@link IndexMemberMetaData}
     * objects representing the members of this index.</p>
     */
    private Map name2MemberMetaData = new HashMap();

    /**
     * <p>The {@link ClassMetaData} objects that use this index.</p>
     */
    private transient List classMetaDataList;

    public IndexMetaData(String name) {
        super(name);
    }

    /**
     * Created lazily because the transient field comes back null after deserialization. Callers
     * always get a list, though it may be empty.
     */
    private List getClassMetaDataList() {
        if (classMetaDataList == null) {
            classMetaDataList = new ArrayList();
        }
        return classMetaDataList;
    }

    public final void addClassMetaData(ClassMetaData classMetaData) {
        getClassMetaDataList().add(classMetaData);
    }

    /**
     * The using classes must drop this index under its old name before setName and add it back
     * afterwards, because removeUsedIndex is given getName(). Swapping the steps would pass the
     * new name. The list is transient, so after deserialization it is empty and no class gets
     * updated.
     */
    public final void rename(String newName) {
        List usedBy = getClassMetaDataList();

        // Remove me on all ClassMetaData
        for (Iterator i = usedBy.iterator(); i.hasNext(); ) {
            ClassMetaData c = (ClassMetaData) i.next();
            c.removeUsedIndex(getName());
        }
        // rename the Index
        setName(newName);

        // Store me on all ClassMetaData
        for (Iterator i = usedBy.iterator(); i.hasNext(); ) {
            ClassMetaData c = (ClassMetaData) i.next();
            c.addUsedIndex(this);
        }
    }

    /**
     * <p>Sets the names of the fields that belong to this index.</p>
     * @param members The fields to mark as being part of this index.
     */
    public final void setMembers(List members) {
        // Keeps the caller's list itself, not a copy, so later appendMember calls add to that
        // list, and an unmodifiable list makes appendMember throw. Elements must be Strings or the
        // casts in the member loops throw ClassCastException. Meta data of names no longer listed
        // stays in name2MemberMetaData.
        this.memberNames = members;
    }

    /**
     * <p>Returns the {@link IndexMemberMetaData} objects for all members of
     * this index, creating and registering those that do not exist yet.</p>
     * @see #getIndexMemberMetaData()
     * @see #getIndexMemberMetaData(String)
     * @see #getOrCreateIndexMemberMetaData(String)
     */
    public final IndexMemberMetaData[] getOrCreateIndexMemberMetaData() {
        // Registers meta data for every member name as a side effect. A name listed twice gives
        // the same instance at both positions.
        IndexMemberMetaData[] result =
            new IndexMemberMetaData[memberNames.size()];
        for (int i = 0; i < memberNames.size(); i++) {
            result[i] =
                getOrCreateIndexMemberMetaData((String) memberNames.get(i));
        }
        return result;
    }

    /**
     * <p>Returns an array of the registered {@link IndexMemberMetaData}
     * objects representing the members of this Index. Members without
     * registered meta data yield <code>null</code> entries.</p>
     * @see #getOrCreateIndexMemberMetaData()
     * @see #getIndexMemberMetaData(String)
     */
    public final IndexMemberMetaData[] getIndexMemberMetaData() {
        // Creates nothing. Names without registered meta data give null entries, so callers must
        // check each element.
        IndexMemberMetaData[] result =
            new IndexMemberMetaData[memberNames.size()];
        for (int i = 0; i < memberNames.size(); i++) {
            result[i] =
                getIndexMemberMetaData((String) memberNames.get(i));
        }
        return result;
    }

    /**
     * <p>Returns the instance of {@link IndexMemberMetaData} with the
     * associated name, or <code>null</code> if none is registered.</p>
     * @see #getOrCreateIndexMemberMetaData()
     * @see #getIndexMemberMetaData()
     */
    public final IndexMemberMetaData getIndexMemberMetaData(String memberName) {
        return (IndexMemberMetaData) name2MemberMetaData.get(memberName);
    }

    /**
     * <p>Returns the instance of {@link IndexMemberMetaData} with the
     * associated name, creating it if needed, and registers it.</p>
     * @see #getOrCreateIndexMemberMetaData()
     * @see #getIndexMemberMetaData()
     */
    public final IndexMemberMetaData getOrCreateIndexMemberMetaData(
        String memberName) {
        // Fetch (and create if not yet existent) the IndexMemberMetaData
        IndexMemberMetaData idxMetaData =
            _getOrCreateIndexMemberMetaData(memberName);
        // (Re)add the index meta data to the mapping.
        addIndexMemberMetaData(idxMetaData);
        return idxMetaData;
    }

    /**
     * Returns a fresh default-valued instance without registering it, so a second call for an
     * unregistered name gives a different object and changes made to the first are lost.
     */
    private IndexMemberMetaData _getOrCreateIndexMemberMetaData(
        String memberName) {
        // Created instances are not registered here
        IndexMemberMetaData idxMetaData = getIndexMemberMetaData(memberName);
        if (idxMetaData != null)
            return idxMetaData;
        return new IndexMemberMetaData(this, memberName);
    }

    /**
     * <p>(Re)adds an {@link IndexMemberMetaData} as mapping to the Mapping
     * store.</p>
     * @param indexMemberMetaData The storable instance.
     */
    public final void addIndexMemberMetaData(IndexMemberMetaData
        indexMemberMetaData) {
        // Keyed by the member's current name, and an entry with the same name is replaced. If the
        // member is renamed later, it stays under the old key.
        name2MemberMetaData.put(indexMemberMetaData.getName(),
            indexMemberMetaData);
    }

    /**
     * <p>Removes an {@link IndexMemberMetaData} from the mapping store.</p>
     * @param name The Index Member name to be removed. If it is not yet set,
     * <code>false</code> is returned.
     * @return true if the name alread existed and <code>false</code> if not.
     */
    public final boolean removeIndexMemberMetaData(String name) {
        // Only the meta data is dropped. The name stays in memberNames, so the next getOrCreate
        // call builds a new instance with default values.
        return name2MemberMetaData.remove(name) != null;
    }

    /**
     * <p>Adds the specified field to this index members</p>
     * @param fieldName The name of the field that shall be a part of this
     * index.
     */
    public final void appendMember(String fieldName) {
        // Duplicates are not rejected, so the same field can be added twice.
        memberNames.add(fieldName);
    }

    /**
     * <p>Returns the names of the members that are specified as belonging to
     * this index.</p>
     */
    public final String[] getMembers() {
        // Returns a new array on each call, so changing it does not affect the index.
        return (String[]) memberNames.toArray(new String[memberNames
            .size()]);
    }

    /**
     * <p>Returns the fully qualified name of the class that this index refers to
     * .</p>
     */
    public final String getClassName() {
        return this.className;
    }

    /**
     * <p>You can <i>overwrite</i> the name of the class the index is referring
     * to. The default value for this is <code>null</code>
     * </p>
     */
    public final void setClassName(String classNameString) {
        this.className = classNameString;
    }

    /**
     * <p>Whether the index has a <b>unique</b> constraint or not.</p>
     */
    public final void setUnique(boolean bool) {
        this.unique = bool;
    }

    /**
     * <p>Whether the index has a <b>unique</b> constraint or not.</p>
     */
    public final boolean getUnique() {
        return this.unique;
    }

    /**
     * <p>Whether the value of <code>unique</code> is the application
     * default or was set by the user explicitely.<br>
     * Per default <code>true</code>.</p>
     */
    public final boolean getUniqueIsDefault() {
        return uniqueIsDefault;
    }

    /**
     * <p>Whether the value of <code>unique</code> is the application
     * default or was set by the user explicitely. Per default <code>true</code>
     * </p>
     */
    public final void setUniqueIsDefault(boolean uniqueIsDefault) {
        this.uniqueIsDefault = uniqueIsDefault;
    }

    /**
     * <p>The default constraint for <b>unique</b> is <code>false</code>. The
     * <code>unique</code> constraint indicates that all values in the index must
     * be unique.</p>
     */
    public final boolean getUniqueDefault() {
        return DEFAULT_VALUE_KEY_INDEXES_UNIQUE;
    }

    /**
     * <p>Defines whether the index should maintain fulltext functionality or
     * not for this index.</p>
     */
    public final void setFulltext(boolean bool) {
        this.fulltext = bool;
    }

    /**
     * <p>Whether the index indexes fulltext information or not.</p>
     */
    public final boolean getFulltext() {
        return this.fulltext;
    }

    public final boolean getFulltextIsDefault() {
        return fulltextIsDefault;
    }

    public final void setFulltextIsDefault(boolean fulltextIsDefault) {
        this.fulltextIsDefault = fulltextIsDefault;
    }

    /**
     * <p>Whether index associations are explicitly or automatically defined
     * .</p>
     * @see #explicitIndexesMembers
     */
    public final boolean getExplicit() {
        return explicitIndexesMembers;
    }

    /**
     * <p>Set whether index associations are explicitly or automatically defined
     * .</p>
     * @see #explicitIndexesMembers
     */
    public final void setExplicit(boolean explicitIndexesMembers) {
        this.explicitIndexesMembers = explicitIndexesMembers;
    }

    public final boolean getExplicitIsDefault() {
        return explicitIsDefault;
    }

    public final void setExplicitIsDefault(boolean explicitIsDefault) {
        this.explicitIsDefault = explicitIsDefault;
    }
    /**
     * <p>The default for the constraint <b>fulltext</b> is <code>false</code>.
     * </p>
     */
    public final boolean getFulltextDefault() {
        return DEFAULT_VALUE_KEY_INDEXES_FULLTEXT;
    }

    /**
     * <p>The fulltext search provider to use for this index.</p>
     */
    public final void setService(String value) {
        this.service = value;
    }

    /**
     * <p>The fulltext search provider to use for this index.</p>
     */
    public final String getService() {
        return this.service;
    }

    public final boolean getServiceIsDefault() {
        return serviceIsDefault;
    }

    public final void setServiceIsDefault(boolean serviceIsDefault) {
        this.serviceIsDefault = serviceIsDefault;
    }

    /**
     * <p>The default for the <b>service</b> is <i>verity</i>. This
     * indicates the fulltext service provider used for indexing.</p>
     */
    public final String getServiceDefault() {
        return DEFAULT_VALUE_KEY_INDEXES_SERVICE;
    }

    /**
     * <p>This is the <b>MaxEntries</b> parameter for the index. The valid
     * range is from 16 to 1024. The default is 32.</p>
     */
    public final void setMaxEntries(int value) {
        // Stores the value as given. The range MIN_VALUE_KEY_MAX_ENTRIES to
        // MAX_VALUE_KEY_MAX_ENTRIES (16 to 1024) is not checked here, and maxEntriesIsDefault
        // keeps its value.
        this.maxEntries = value;
    }

    /**
     * <p>This is the <b>MaxEntries</b> parameter for the index. The valid
     * range is from 16 to 1024. The default is 32.</p>
     */
    public final int getMaxEntries() {
        return this.maxEntries;
    }

    public final boolean getMaxEntriesIsDefault() {
        return maxEntriesIsDefault;
    }

    public final void setMaxEntriesIsDefault(boolean maxEntriesIsDefault) {
        this.maxEntriesIsDefault = maxEntriesIsDefault;
    }

    public final int getMaxEntriesDefault() {
        return DEFAULT_VALUE_KEY_MAX_ENTRIES;
    }

    /**
     * As with setMaxEntries, the value is not checked against 16 to 1024 and
     * maxDupEntriesIsDefault is left unchanged.
     */
    public final void setMaxDupEntries(int value) {
        this.maxDupEntries = value;
    }

    /**
     * <p>The maximum duplicate entries for the index.</p>
     */
    public final int getMaxDupEntries() {
        return this.maxDupEntries;
    }

    public final boolean getMaxDupEntriesIsDefault() {
        return maxDupEntriesIsDefault;
    }

    public final void setMaxDupEntriesIsDefault(boolean maxDupEntriesIsDefault) {
        this.maxDupEntriesIsDefault = maxDupEntriesIsDefault;
    }

    public final int getMaxDupEntriesDefault() {
        return DEFAULT_VALUE_KEY_MAX_DUP_ENTRIES;
    }

    public final String getMark() {
        return mark;
    }

    public final void setMark(String mark) {
        this.mark = mark;
    }

    public final String toString() {
        // Each class is appended through its own toString, with no separator between them.
        StringBuffer sb = new StringBuffer(super.toString() + " -- used by: ");
        for (Iterator i = getClassMetaDataList().iterator(); i.hasNext(); ) {
            sb.append(i.next());
        }
        return sb.toString();
    }

    /**
     * Sets every value that was not set explicitly to its default value.
     */
    private final void propagateValues() {
        if (getUniqueIsDefault()) {
            this.setUnique(this.getUniqueDefault());
        }
        if (getFulltextIsDefault()) {
            this.setFulltext(this.getFulltextDefault());
        }
        if (getServiceIsDefault()) {
            this.setService(this.getServiceDefault());
        }
        if (getMaxEntriesIsDefault()) {
            this.setMaxEntries(this.getMaxEntriesDefault());
        }
        if (getMaxDupEntriesIsDefault()) {
            this.setMaxDupEntries(this.getMaxDupEntriesDefault());
        }
    }

    /**
     * <p>Checks on equality of name, uniqueness, entry limits and members.</p>
     */
    public final boolean isEqual(IndexMetaData indexMetaData) {
        // A null argument ends in a NullPointerException. Fulltext, service, class name, mark and
        // per-member settings such as significance are not compared. Members are compared in
        // order, so [a, b] and [b, a] are not equal.
        if (this == indexMetaData) {
            return (true);
        }

        if (!this.getName().equals(indexMetaData.getName())) {
            return (false);
        }

        if (this.getUnique() != indexMetaData.getUnique()) {
            return (false);
        }
        if (this.getMaxEntries() != indexMetaData.getMaxEntries()) {
            return (false);
        }
        if (this.getMaxDupEntries() != indexMetaData.getMaxDupEntries()) {
            return (false);
        }

        // compare members
        if (this.memberNames.size() != indexMetaData.memberNames.size()) {
            return (false);
        }
        for (int i = 0; i < this.memberNames.size(); i++) {
            if (!this.memberNames.get(i).equals(
                indexMetaData.memberNames.get(i))) {
                return (false);
            }
        }
        return (true);
    }

    /**
     * <p>Visits this index and, if the visitor accepts it, the
     * {@link IndexMemberMetaData} objects of all its members.</p>
     */
    public final void visit(MetaDataVisitor visitor) {
        // Members are fetched without registering them, so visiting leaves name2MemberMetaData
        // unchanged and unregistered members are seen with default values. finishedIndex is called
        // even when startIndex declines, and startIndexMembers and finishedIndexMembers are not
        // called here.
        if (visitor.startIndex(this)) {
            for (int i = 0; i < memberNames.size(); i++) {
                IndexMemberMetaData idxMemMetaData =
                    _getOrCreateIndexMemberMetaData((String) memberNames.get(i));
                idxMemMetaData.visit(visitor);
            }
        }
        visitor.finishedIndex();
    }

    /**
     * Unlike visit, this registers meta data for every member as a side effect. Example: index
     * "idx" with members a (explicit significance 2) and b gives "(Index: idx ( a(significance:
     * 2)) ( b) (members: [a, b]))". Entry limits are not printed.
     */
    final String getDump() {
        StringBuffer sb = new StringBuffer();
        sb.append("(Index: " + getName());

        // (MemberName, SignFlag)
        for (int i = 0; i < memberNames.size(); i++) {
            sb.append(" ");
            sb.append(getOrCreateIndexMemberMetaData((String) memberNames.get(i)).getDump());
        }

        if (!getUniqueIsDefault()) {
            sb.append(" (unique: " + this.unique + ")");
        }
        if (!getFulltextIsDefault()) {
            sb.append(" (fulltext: " + this.fulltext + ")");
        }
        if (!getServiceIsDefault()) {
            sb.append(" (service: " + this.service + ")");
        }
        sb.append(" (members: " + memberNames + ")");
        sb.append(")");
        return (sb.toString());
    }

    /**
     * A repeated name is appended again but maps to the one registered meta data. That instance is
     * returned so the caller can set per-member options on it.
     */
    public IndexMemberConfig _appendMember(String memberName) {
        appendMember(memberName);
        return getOrCreateIndexMemberMetaData(memberName);
    }

    public void _setFulltext(boolean value) {
    }

    /**
     * Clears the IsDefault flag, so propagateValues keeps the value and getDump prints it.
     */
    public void _setUnique(boolean value) {
        setUnique(value);
        setUniqueIsDefault(false);
    }

}
