/*
 * Holds the storage options of one package under a GlobalMetaData, pairing each boolean with a
 * flag saying whether it still holds the class default. Plain setters change only the value, so an
 * explicit choice must also clear the matching flag, as copyUserOptionsInto does for its target.
 * propagateValues resets every option whose flag is still set. visit walks a MetaDataVisitor over
 * the global configuration's classes that belong to this package, and getDump renders the options
 * as text.
 */
package com.midaza.rt.metadata;

import java.util.Iterator;

public class PackageMetaData extends MetaData {

    /**
     * <p>The default value of {@link PackageMetaData#schema}.</p>
     */
    private static final String DEFAULT_VALUE_PACKAGES_SCHEMA = null;

    /**
     * <p>The default value of {@link PackageMetaData#unicode}.</p>
     */
    static final boolean DEFAULT_VALUE_KEY_PACKAGE_UNICODE = false;
    /**
     * <p>The default value of {@link PackageMetaData#hasExtent}.</p>
     */
    static final boolean DEFAULT_VALUE_KEY_PACKAGE_HASEXTENT = true;

    /**
     * <p>The default value of {@link PackageMetaData#incremental}.</p>
     */
    static final boolean DEFAULT_VALUE_KEY_PACKAGE_INCREMENTAL = false;

    /**
     * <p>The default value of {@link PackageMetaData#verifiable}.</p>
     */
    static final boolean DEFAULT_VALUE_KEY_PACKAGE_VERIFIABLE = false;

    /**
     * <p>The current schema this package places its items in. Initially
     * <code>null</code>, which means that the default schema is used.</p>
     */
    private String schema = DEFAULT_VALUE_PACKAGES_SCHEMA;
    /**
     * <p>The parent {@link GlobalMetaData} instance.</p>
     */
    private GlobalMetaData globalConf;

    /**
     * The setters below never touch the IsDefault flags, so setUnicode(true) alone leaves
     * unicodeIsDefault true, and propagateValues would then turn unicode back to false.
     */
    private boolean unicode = DEFAULT_VALUE_KEY_PACKAGE_UNICODE;
    private boolean unicodeIsDefault = true;

    private boolean incremental = DEFAULT_VALUE_KEY_PACKAGE_INCREMENTAL;
    private boolean incrementalIsDefault = true;

    private boolean hasExtent = DEFAULT_VALUE_KEY_PACKAGE_HASEXTENT;
    private boolean hasExtentIsDefault = true;

    private boolean verifiable = DEFAULT_VALUE_KEY_PACKAGE_VERIFIABLE;
    private boolean verifiableIsDefault = true;

    /**
     * Package-private, so only code in this package creates instances; globalConf must be non-null
     * for getSchemaMetaData and visit to work.
     */
    PackageMetaData(GlobalMetaData globalConf, String name) {
        super(name);
        this.globalConf = globalConf;
    }

    public final void setSchema(String schemaName) {
        this.schema = schemaName;
    }

    public final String getSchema() {
        return this.schema;
    }

    /**
     * The schema has no separate flag; its default state is derived from the value, so it is true
     * exactly while schema is null, and setSchema(null) restores it.
     */
    public final boolean getSchemaIsDefault() {
        return this.schema == DEFAULT_VALUE_PACKAGES_SCHEMA;
    }

    /**
     * Passing false leaves the schema unchanged, because only a non-null schema makes
     * getSchemaIsDefault return false.
     */
    public final void setSchemaIsDefault(boolean isDefault) {
        if (isDefault)
            this.schema = DEFAULT_VALUE_PACKAGES_SCHEMA;
    }

    /**
     * A null schema is passed through as is, leaving the choice of schema to
     * getSchemaMetaDataOrDefault on the global configuration.
     */
    final DbOrSchemaMetaData getSchemaMetaData() {
        return globalConf.getSchemaMetaDataOrDefault(getSchema());
    }

    public final boolean getUnicode() {
        return unicode;
    }

    public final void setUnicode(boolean unicode) {
        this.unicode = unicode;
    }

    public final boolean getUnicodeIsDefault() {
        return this.unicodeIsDefault;
    }

    public final void setUnicodeIsDefault(boolean unicodeIsDefault) {
        this.unicodeIsDefault = unicodeIsDefault;
    }

    public final boolean getUnicodeDefault() {
        return PackageMetaData.DEFAULT_VALUE_KEY_PACKAGE_UNICODE;
    }

    public final boolean getIncremental() {
        return incremental;
    }

    public final void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    public final boolean getIncrementalIsDefault() {
        return this.incrementalIsDefault;
    }

    public final void setIncrementalIsDefault(boolean incrementalIsDefault) {
        this.incrementalIsDefault = incrementalIsDefault;
    }

    public final boolean getIncrementalDefault() {
        return DEFAULT_VALUE_KEY_PACKAGE_INCREMENTAL;
    }

    public final void setHasExtent(boolean hasExtent) {
        this.hasExtent = hasExtent;
    }

    public final boolean getHasExtent() {
        return hasExtent;
    }

    public final void setHasExtentIsDefault(boolean hasExtentIsDefault) {
        this.hasExtentIsDefault = hasExtentIsDefault;
    }

    public final boolean getHasExtentIsDefault() {
        return hasExtentIsDefault;
    }

    public final boolean getHasExtentDefault() {
        return DEFAULT_VALUE_KEY_PACKAGE_HASEXTENT;
    }

    public final void setVerifiable(boolean verifiable) {
        this.verifiable = verifiable;
    }

    public final boolean getVerifiable() {
        return this.verifiable;
    }

    public final void setVerifiableIsDefault(boolean verifiableIsDefault) {
        this.verifiableIsDefault = verifiableIsDefault;
    }

    public final boolean getVerifiableIsDefault() {
        return this.verifiableIsDefault;
    }

    public final boolean getVerifiableDefault() {
        return DEFAULT_VALUE_KEY_PACKAGE_VERIFIABLE;
    }

    /**
     * copy the options that were set explicitly in this package meta data
     * into the given package meta data.
     */
    final void copyUserOptionsInto(PackageMetaData metaData) {
        // only copy the options if they were overwritten by the developer
        if (!getUnicodeIsDefault()) {
            // Each copied value is also marked non-default in the target, so a later
            // propagateValues on the target keeps it instead of resetting it.
            metaData.setUnicode(this.getUnicode());
            metaData.setUnicodeIsDefault(false);
        }

        if (!getIncrementalIsDefault()) {
            metaData.setIncremental(this.getIncremental());
            metaData.setIncrementalIsDefault(false);
        }

        if (!getHasExtentIsDefault()) {
            metaData.setHasExtent(this.getHasExtent());
            metaData.setHasExtentIsDefault(false);
        }

        if (!getVerifiableIsDefault()) {
            metaData.setVerifiable(this.getVerifiable());
            metaData.setVerifiableIsDefault(false);
        }
    }

    /**
     * unicode and hasExtent are assigned directly and the others go through setters; the effect is
     * the same, since those setters only assign.
     */
    private void propagateValues() {
        if (getUnicodeIsDefault())
            this.unicode = getUnicodeDefault();

        if (getHasExtentIsDefault())
            this.hasExtent = getHasExtentDefault();

        if (getIncrementalIsDefault())
            this.setIncremental(getIncrementalDefault());

        if (getVerifiableIsDefault())
            this.setVerifiable(getVerifiableDefault());
    }

    public final void visit(MetaDataVisitor visitor) throws VisitorException {
        // When startPackage returns false, no class callbacks happen but finishedPackage is still
        // called; a VisitorException from startPackage skips finishedPackage.
        if (visitor.startPackage(this)) {
            visitor.startPackageClasses(this);
            // Every class of the global configuration is scanned, and only those whose package
            // name equals this name exactly are visited.
            for (Iterator i = globalConf.getAllClassMetaData(); i.hasNext(); ) {
                ClassMetaData cmd = (ClassMetaData) i.next();
                if (cmd.getPackageName().equals(this.getName())) {
                    cmd.visit(visitor);
                }
            }
            visitor.finishedPackageClasses();
        }
        visitor.finishedPackage();
    }

    /**
     * For a fresh package named p this yields "(Package: p (hasExtent: true (isDefault: true))
     * (unicode: false (isDefault: true)) (verifiable: false (isDefault: true)))". The schema part
     * appears only when a schema is set.
     */
    final String getDump() {
        StringBuffer sb = new StringBuffer();

        sb.append("(Package: " + this.getName());
        if (!getSchemaIsDefault()) {
            sb.append(" (schema: ");
            sb.append(this.getSchema());
            sb.append(")");
        }
        sb.append(" (hasExtent: " + getHasExtent() + " (isDefault: " +
            getHasExtentIsDefault() + "))");
        sb.append(" (unicode: " + getUnicode() + " (isDefault: " +
            getUnicodeIsDefault() + "))");
        sb.append(" (verifiable: " + getVerifiable() + " (isDefault: " +
            getVerifiableIsDefault() + "))");
        sb.append(")");
        return (sb.toString());
    }
}
