package com.midaza.rt.metadata;

import com.bralevo.spi.IndexMemberConfig;

/**
 * Per-member settings of one index: sort direction, lexical ordering and significance. Each value
 * has an IsDefault flag that only the underscore setters clear, so values set through the plain
 * setters still count as defaults and propagateValues resets them.
 */
public class IndexMemberMetaData extends MetaData implements IndexMemberConfig {

    /**
     * <p>The default value for whether the members of this index are in
     * descending order or not.</p>
     */
    public static final boolean DEFAULT_VALUE_KEY_INDEXES_MEMBERS_DESCENDING =
        false;
    /**
     * <p>The default value for whether this particular field is ordered by
     * lexical order or not. This value is only used in case the field is of
     * type {@link java.lang.String}.</p>
     */
    public static final boolean DEFAULT_VALUE_KEY_INDEXES_MEMBERS_LEXICALORDER =
        true;
    /**
     * <p>The default value for the <b>significance</b> of this index member.
     * </p>
     * @see #setSignificance(int)
     */
    public static final int DEFAULT_SIGNIFICANCE = 0;
    /**
     * <p>Whether the ordering in the index is descending or not.</p>
     * <p>The elements of a database index can be ordered in decreasing
     * (descending) or ascending order, with ascending being the default.</p>
     */
    private boolean descending = DEFAULT_VALUE_KEY_INDEXES_MEMBERS_DESCENDING;
    /**
     * <p>Whether the value of <code>descending</code> is the application default
     * or was set by the user explicitely.<br>
     * Per default <code>true</code>.</p>
     */
    private boolean descendingIsDefault = true;
    /**
     * <p>The <b>lexical order</b> flag is set if the order of the indexed field
     * should be the standard lexical ordering.</p>
     * <p>By default this flag is set.</p>
     * <p>This value is only used in case the field referred to is of type
     * {@link java.lang.String}.</p>
     */
    private boolean lexicalOrder = DEFAULT_VALUE_KEY_INDEXES_MEMBERS_LEXICALORDER;
    /**
     * <p>Whether the value of <code>lexicalOrder</code> is the application
     * default or was set by the user explicitely.<br>
     * Per default <code>true</code>.</p>
     */
    private boolean lexicalOrderIsDefault = true;
    /**
     * <p>The <b>significance</b> determines the ranking of each member.</p>
     */
    private int significance = DEFAULT_SIGNIFICANCE;
    /**
     * <p>Whether the value of <code>significance</code> is the application
     * default or was set by the user explicitely.<br>
     * Per default <code>true</code>.</p>
     */
    private boolean significanceIsDefault = true;
    /**
     * <p>The {@link IndexMetaData} that this member belongs to.</p>
     */
    private IndexMetaData enclosingIndexMetaData;

    /**
     * Package-private. In the shown code only IndexMetaData creates instances, passing itself as
     * owner and the member name as name.
     */
    IndexMemberMetaData(IndexMetaData indexMeta, String name) {
        super(name);
        this.enclosingIndexMetaData = indexMeta;
    }

    /**
     * <p>Get the {@link IndexMetaData} that this member belongs to.</p>
     */
    public final IndexMetaData getIndexMetaData() {
        return enclosingIndexMetaData;
    }

    /**
     * <p>Whether the ordering in the index is descending or not.</p>
     * <p>The elements of a database index can be ordered in decreasing
     * (descending) or ascending order, with ascending being the default.</p>
     */
    public final boolean getDescending() {
        return descending;
    }

    /**
     * Leaves descendingIsDefault untouched. Use _setDescending to mark the value as chosen by the
     * user.
     */
    public final void setDescending(boolean value) {
        this.descending = value;
    }

    /**
     * <p>Whether the value of <code>descending</code> is the application default
     * or was set by the user explicitely.<br>
     * Per default <code>true</code>.</p>
     */
    public final boolean getDescendingIsDefault() {
        return this.descendingIsDefault;
    }

    public final void setDescendingIsDefault(boolean value) {
        this.descendingIsDefault = value;
    }

    public final boolean getDescendingDefault() {
        return DEFAULT_VALUE_KEY_INDEXES_MEMBERS_DESCENDING;
    }

    /**
     * <p>Whether lexical ordering is used for the index or not.</p>
     * <p>This value is only used in case the field is of type
     * {@link java.lang.String}.
     * @see #DEFAULT_VALUE_KEY_INDEXES_MEMBERS_LEXICALORDER
     */
    public final boolean getLexicalOrder() {
        return this.lexicalOrder;
    }

    /**
     * <p>Set whether lexical ordering is used for the index or not.</p>
     */
    public final void setLexicalOrder(boolean value) {
        this.lexicalOrder = value;
    }

    /**
     * <p>Whether the value of <code>lexicalOrder</code> is the application
     * default or was set by the user explicitely.<br>
     * Per default <code>true</code>.</p>
     */
    public final boolean getLexicalOrderIsDefault() {
        return this.lexicalOrderIsDefault;
    }

    public final void setLexicalOrderIsDefault(boolean value) {
        this.lexicalOrderIsDefault = value;
    }

    public final boolean getLexicalOrderDefault() {
        return DEFAULT_VALUE_KEY_INDEXES_MEMBERS_LEXICALORDER;
    }

    /**
     * <p>The <code>significance</code> of this member used for ranking.</p>
     * @see #_setSignificance(int)
     */
    public final int getSignificance() {
        return this.significance;
    }

    /**
     * <p>Set the <code>significance</code> of this index member, per default <b>
     * 0</b>.</p>
     *
     * <p>The <b>significance</b> determines the ranking of each member.</p>
     */
    public final void setSignificance(int value) {
        this.significance = value;
    }

    public final void setSignificanceIsDefault(boolean value) {
        this.significanceIsDefault = value;
    }

    /**
     * <p>Whether the value of <code>significance</code> is the application
     * default or was set by the user explicitely.<br>
     * Per default <code>true</code>.</p>
     */
    public final boolean getSignificanceIsDefault() {
        return this.significanceIsDefault;
    }

    /**
     * <p>The default value for the member's significance is 0.</p>
     * @see IndexMemberMetaData#DEFAULT_SIGNIFICANCE
     */
    public final int getSignificanceDefault() {
        return DEFAULT_SIGNIFICANCE;
    }

    /**
     * The boolean from startIndexMember is ignored and finishedIndexMember always follows, since a
     * member has no children to skip.
     */
    public final void visit(MetaDataVisitor visitor) {
        visitor.startIndexMember(this);
        visitor.finishedIndexMember();
    }

    /**
     * Only the name and an explicit significance are printed; direction and lexical order never
     * are. Example: member "age" after _setSignificance(3) gives "( age(significance: 3))",
     * otherwise "( age)".
     */
    final String getDump() {
        StringBuffer sb = new StringBuffer();
        sb.append("( " + getName());
        if (!getSignificanceIsDefault()) {
            sb.append("(significance: ");
            sb.append(getSignificance());
            sb.append(")");
        }
        sb.append(")");
        return (sb.toString());
    }

    /**
     * Resets every value whose IsDefault flag is still set to the class default. For example, a
     * significance of 5 set through setSignificance alone becomes 0 again.
     */
    private final void propagateValues() {
        if (getDescendingIsDefault()) {
            this.setDescending(this.getDescendingDefault());
        }
        if (getLexicalOrderIsDefault()) {
            this.setLexicalOrder(this.getLexicalOrderDefault());
        }
        if (getSignificanceIsDefault()) {
            this.setSignificance(this.getSignificanceDefault());
        }
    }

    /**
     * Marks the value as explicit, so it survives propagateValues and appears in getDump.
     */
    public void _setSignificance(int value) {
        setSignificance(value);
        setSignificanceIsDefault(false);
    }

    /**
     * Explicit counterpart of setDescending; after this call propagateValues no longer resets the
     * value.
     */
    public void _setDescending(boolean value) {
        setDescending(value);
        setDescendingIsDefault(false);
    }

    public void _setLexicalOrder(boolean value) {
        setLexicalOrder(value);
        setLexicalOrderIsDefault(false);
    }

}
