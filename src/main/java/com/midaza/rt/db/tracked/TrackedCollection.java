/*
 * Abstract base for tracked collections built on SecondClassObject. It adds an item type name, a
 * modification counter, custom Java serialization, and helpers that turn elements into a wrapped
 * form and back. Subclasses supply the collection operations, clone, wrap and unwrap. writeObject
 * and readObject work only through size, iterator, clear and add, and unwrapCollection creates a
 * subclass by reflection and fills it through unwrap.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.SecondClassObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

abstract public class TrackedCollection extends SecondClassObject implements Collection, Serializable, Cloneable {
    /**
     * The type of items in this collection.
     */
    private String itemType;

    /**
     * A count of the number of actual items contained in this collection.
     */
    protected int count;

    /**
     * Passes a null state manager to the superclass.
     */
    protected TrackedCollection() {
        this(null);
    }

    public TrackedCollection(StateManager stateMgr) {
        super(stateMgr);
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    protected static boolean equal(Object one, Object two) {
        if (one == null) return two == null;
        return one.equals(two);
    }

    public void setItemType(String type) {
        itemType = type;
    }

    public String getItemType() {
        return itemType;
    }

    /**
     * Stream layout is item type, then element count, then each element; readObject must read them
     * back in this order.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.writeObject(itemType);
        s.writeInt(size());
        Iterator i = iterator();
        while (i.hasNext()) s.writeObject(i.next());
    }
    private void readObject(ObjectInputStream s) throws IOException {
        try {
            itemType = (String) s.readObject();
            int sz = s.readInt();
            // Clears before adding, so the result holds only the streamed elements, each inserted
            // through the subclass add.
            clear();
            for (int i=0; i<sz; i++) {
                add(s.readObject());
            }
        } catch (ClassNotFoundException e) {
            // The class-lookup failure is reported as an IOException that carries only its text.
            throw new IOException(e.toString());
        }
    }

    abstract public Object clone();

    /**
     * Elements are joined with commas, and the countdown skips the separator after the last one:
     * elements 1 and 2 give " [1, 2]", an empty collection gives " []".
     */
    public String toString() {
        String b = " [";
        int sz = size();
        Iterator i = iterator();
        while (i.hasNext()) {
            b += i.next();
            if (--sz > 0) b += ", ";
        }
        b += "]";
        return b;
    }

    //
    // MODIFICATION COUNTER PROVISIONS.
    //
    private int modCount = 0;

    public final void notifyModification() {
        modCount++;
    }

    protected final void initModificationTracking() {
        modCount = 0;
    }

    public final int getModificationCount() {
        return modCount;
    }

    /**
     * Throws only when the counter has moved past the expected value; an equal or larger expected
     * value passes.
     */
    public final void checkForModification(int expectedModCount) {
        if (expectedModCount < modCount)
            throw new ConcurrentModificationException();
    }

    //
    // COLLECTION SERIALIZATION UTILITIES.
    //

    abstract public Object wrap();
    abstract public void unwrap(Object wrappedColl, LocalPersistenceManager pm);

    final public Object wrapCollection() {
        return wrap();
    }

    /**
     * Needs an accessible no-argument constructor; instantiation or access failures return null,
     * while exceptions thrown by unwrap propagate.
     */
    final public static TrackedCollection unwrapCollection(Class collType, Object wrappedColl, LocalPersistenceManager pm) {
        try {
            TrackedCollection coll = (TrackedCollection) collType.newInstance();
            coll.unwrap(wrappedColl, pm);
            return coll;
        }
        catch (InstantiationException e) { return null; }
        catch (IllegalAccessException e) { return null; }
    }

    /**
     * Dates are copied by their millisecond value, persistence-capable objects are replaced by
     * their object ids, and anything else is returned unchanged.
     */
    protected final Object wrapRef(Object ref) {
        if (ref instanceof Date) return new Date(((Date) ref).getTime());
        if (ref instanceof PersistenceCapable) return ((PersistenceCapable) ref).jdoGetObjectId();
        return ref;
    }

    /**
     * Referencable values are checked first and resolved through the persistence manager; dates
     * are copied and other values are returned unchanged.
     */
    protected final Object unwrapRef(Object wrappedRef, LocalPersistenceManager pm) {
        if (wrappedRef instanceof Referencable) {
            return pm.getObject((Referencable) wrappedRef);
        }
        if (wrappedRef instanceof Date) return new Date(((Date) wrappedRef).getTime());
        return wrappedRef;
    }

    static final long serialVersionUID = 0;
}
