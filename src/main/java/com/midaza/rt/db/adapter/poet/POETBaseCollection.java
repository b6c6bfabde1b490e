/*
 * Serves a read-only collection of base-type values held in an in-memory array. Reading either
 * hands the array over or copies it into the destination. Querying, single-element reads and every
 * write step throw runtime errors built by the persistence manager's binding support.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.tracked.LazyInitializableCollection;
import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;

final class POETBaseCollection extends Collection {

    private Object[] elements;

    POETBaseCollection(LocalPersistenceManager pm, Object[] es) {
        super(pm);
        elements = es;
    }

    protected String getItemType() {
        return null;
    }

    /**
     * A LazyInitializableCollection gets the whole array through tempSet, and size is ignored. Any
     * other destination gets the first size elements added one at a time, so size must not exceed
     * elements.length.
     */
    protected void readCollectionContent(java.util.Collection destCol, int size) {
        Object[] es = elements;
        if (destCol instanceof LazyInitializableCollection) {
            ((LazyInitializableCollection)destCol).tempSet(es);
        } else {
            for (int i = 0; i < size; i++) {
                destCol.add(es[i]);
            }
        }
    }

    public java.util.Collection query(String query, boolean opt) {
        // Builds the error through binding support and throws the object that Throw() returns, so
        // the method has no normal return.
        throw getPersistenceManager().bindingSupport().runtime("cannot query on sets of base types").Throw();
    }

    /**
     * Returns the array length as the element count.
     */
    protected int startReading() {
        return elements.length;
    }

    protected PersistenceCapable readElement() {
        throw getPersistenceManager().bindingSupport().runtime("base types are not referencable").Throw();
    }

    protected void endReading() {
    }

    protected void startWriting(int size) {
        throw getPersistenceManager().bindingSupport().runtime("base type can not write").Throw();
    }

    protected void writeElement(Referencable pc) {
        throw getPersistenceManager().bindingSupport().runtime("base type can not write").Throw();
    }

    protected void endWriting() {
        throw getPersistenceManager().bindingSupport().runtime("base type can not write").Throw();
    }

    /**
     * Returns the held array itself whatever cmd is.
     */
    public Object createArray(ClassMetaData cmd) {
        return elements;
    }

}
