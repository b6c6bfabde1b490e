/*
 * Callbacks for a walk over the metadata tree, driven by each node's visit method. In the package
 * and index walks, a boolean start call decides whether children are visited, while the matching
 * finished call is made either way.
 */
package com.midaza.rt.metadata;

public interface MetaDataVisitor {
    boolean startGlobal(GlobalMetaData gmd);

    void startGlobalPackages();

    void finishedGlobalPackages();

    void finishedGlobal();

    boolean startPackage(PackageMetaData pmd) throws VisitorException;

    void startPackageClasses(PackageMetaData pmd);

    void finishedPackageClasses() throws VisitorException;

    void finishedPackage();

    boolean startClass(ClassMetaData cmd) throws VisitorException;

    void startClassFields(ClassMetaData cmd);

    void finishedClassFields();

    void startClassIndexes(ClassMetaData cmd);

    void finishedClassIndexes();

    void finishedClass();

    boolean startIndex(IndexMetaData indMeta);

    void startIndexMembers();

    void finishedIndexMembers();

    void finishedIndex();

    /**
     * IndexMemberMetaData.visit ignores this result and calls finishedIndexMember right away,
     * since a member has no children.
     */
    boolean startIndexMember(IndexMemberMetaData indMemMeta);

    void finishedIndexMember();

    boolean startField(FieldMetaData fmd);

    void finishedField();
}
