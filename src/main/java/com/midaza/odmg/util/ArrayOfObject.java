package com.midaza.odmg.util;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.tracked.TrackedCollection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.odmg.DArray;

/**
 * Elements live in objects[0, count). Any slots past count are spare capacity.
 */
public final class ArrayOfObject extends CollectionOfObject implements Cloneable, DArray {
    private static final int jdoInheritedFieldCount = 0;
    private static final String[] jdoFieldNames = {"count", "objects"};
    private static final Class[] jdoFieldTypes = {Integer.TYPE, ArrayOfObject.objectArrayClass != null ? ArrayOfObject.objectArrayClass : (ArrayOfObject.objectArrayClass = classForName("[Ljava.lang.Object;"))};
    private static final byte[] jdoFieldFlags = {5, 5};
    private static final Class jdoPersistenceCapableSuperclass = ArrayOfObject.collectionOfObjectClass != null ? ArrayOfObject.collectionOfObjectClass : (ArrayOfObject.collectionOfObjectClass = classForName("com.midaza.odmg.util.CollectionOfObject"));

    private static final int INITIAL_SIZE = 8;

    /**
     * Shared zero-length array. The first add replaces it with an array of INITIAL_SIZE slots.
     */
    private static final Object[] emptyField;

    private Object[] objects = emptyField;

    static Class objectArrayClass;
    static Class collectionOfObjectClass;
    static Class arrayOfObjectClass;

    // Registers the class with the JDO implementation helper before the shared empty array is created.
    static {
        // The prototype is built before emptyField is assigned, so its objects field is null. It
        // only serves as a factory for jdoNewInstance.
        JDOImplHelper.registerClass(arrayOfObjectClass != null ? arrayOfObjectClass : (arrayOfObjectClass = classForName("com.midaza.odmg.util.ArrayOfObject")), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new ArrayOfObject());
        emptyField = new Object[0];
    }

    public ArrayOfObject() {}

    private ArrayOfObject(LocalStateManager lsm) {
        super(lsm);
    }

    /**
     * Create a new instance of DArray, given a Collection.
     *
     * @param collection
     * @exception NullPointerException
     *        The collection is null.
     */
    public ArrayOfObject(Collection collection) {
        // A null collection throws NullPointerException from addAll.
        addAll(collection);
        initModificationTracking();
    }

    /**
     * Create a new instance of DArray, given an array of objects.
     *
     * @param array
     */
    public ArrayOfObject(Object[] array) {
        if (array != null) {
            if (objects.length < array.length)
                objects = new Object[array.length];
            System.arraycopy(array, 0, objects, 0, array.length);
            count = array.length;
        }
    }

    private void _ensureCapacity(int capacity) {
        // Notifies even when no growth is needed, so every write path through here reports a
        // change.
        notifyModification();

        if (capacity <= getCapacity())
            return;

        // increase the capacity to the next power of 2.
        int newCapacity = roundUp(capacity);
        // roundUp never returns less than 4, so this floor only affects requests up to 4. For
        // example, 3 gives 8 and 9 gives 16.
        if (newCapacity < INITIAL_SIZE)
            newCapacity = INITIAL_SIZE;

        Object[] newArray = new Object[newCapacity];
        System.arraycopy(objects, 0, newArray, 0, count);

        objects = newArray;
    }

    private int _indexOf(Object o, int startingAt) {
        for (int i = startingAt; i < count; i++) {
            if (TrackedCollection.equal(o, objects[i]))
                return i;
        }
        return -1;
    }

    private void _insertElementAt(Object obj, int index) {
        _ensureCapacity(count + 1);
        // The caller has checked 0 <= index < count. The tail shifts right by one slot.
        System.arraycopy(objects, index, objects, index + 1, count - index);

        // Place the element
        objects[index] = obj;
        count++;
    }

    /**
     * Scans backwards from startingAt. count - 1 on an empty array skips the loop and yields -1.
     */
    private int _lastIndexOf(Object o, int startingAt) {
        for (int i = startingAt; i >= 0; i--) {
            if (TrackedCollection.equal(o, objects[i]))
                return i;
        }
        return -1;
    }

    private Object _removeElementAt(int index) {
        return _removeElementsAt(index, 1);
    }

    /**
     * Shifts the tail left over the removed range, then nulls the vacated trailing slots. Only the
     * first removed element is returned. For example, with count 5, index 1 and 2 to remove,
     * elements 3 and 4 move to 1 and 2, slots 3 and 4 are nulled, and count becomes 3.
     */
    private Object _removeElementsAt(int index, int numberToRemove) {
        Object result = objects[index];

        int numberToMove = count - index - numberToRemove;

        notifyModification();
        System.arraycopy(objects, index + numberToRemove, objects, index, numberToMove);
        for (int i = 0; i < numberToRemove; i++)
            objects[--count] = null;

        _trimCapacity(count, false);

        return result;
    }

    private void _resize(int size) {
        if (size == count)
            return;

        if (size < count) {
            _trimCapacity(size, true);
            // Clears up to objects.length, so every slot from size onward is nulled, not just
            // those below the old count.
            for (int i = size; i < objects.length; i++)
                objects[i] = null;
        } else {
            _ensureCapacity(size);
        }

        count = size;
    }

    /**
     * Shrinks only when a smaller power of two still holds minimumSize. Capacity 32 with
     * minimumSize 5 becomes 8, while capacity 8 with minimumSize 5 stays 8. The result can be 4,
     * below INITIAL_SIZE.
     */
    private void _trimCapacity(int minimumSize, boolean forceNotify) {
        if (forceNotify)
            notifyModification();

        if (minimumSize >= getCapacity())
            return;

        int newCapacity = roundUp(minimumSize);
        // don't decrease to the next power of two.
        if (newCapacity >= getCapacity())
            return;

        // Decrease the capacity to the nearest power of two
        Object[] newArray = new Object[newCapacity];
        System.arraycopy(objects, 0, newArray, 0, minimumSize);
        objects = newArray;
    }

    /**
     * Add an <code>Object</code> to this <code>DArray</code> at a specified index.
     *
     * @exception IndexOutOfBoundsException
     *        index is less than 0 or greater than the size of this
     *        <code>DArray</code> and this <code>DArray</code> implementation does
     *        not allow such an operation.
     */
    public synchronized void add(int index, Object obj) {
        preWrite();

        // Index count appends. Any other index must lie in [0, count).
        if (index == count) {
            add(obj);
        } else {
            checkIndex(index);
            _insertElementAt(obj, index);
        }
    }

    /**
     * Add an <code>Object</code> to this <code>DArray</code>.
     *
     * @return true if the DArray is modified by this operation.
     */
    public synchronized boolean add(Object obj) {
        preWrite();
        _ensureCapacity(count + 1);

        objects[count] = obj;

        count++;

        return true;
    }

    /**
     * Add a Collection to this <code>DArray</code> at a specified index.
     *
     * @exception IndexOutOfBoundsException
     *        index is less than 0 or greater than the size of this
     *        <code>DArray</code> and this <code>DArray</code> implementation does
     *        not allow such an operation.
     * @exception NullPointerException
     *        c is null.
     * @return true if the DArray is modified by this operation.
     */
    public synchronized boolean addAll(int index, Collection c) {
        // The tail moves right by c.size() before the iterator fills the gap, so c must yield
        // exactly that many elements. An index outside [0, count] makes System.arraycopy throw
        // IndexOutOfBoundsException.
        int size = c.size();

        ensureCapacity(size() + size);

        System.arraycopy(objects, index, objects, index + size, (count - index));

        Iterator iter = c.iterator();
        boolean result = false;

        while (iter.hasNext()) {
            objects[index++] = iter.next();
            result = true;
        }

        count += size;

        // True only when c was non-empty.
        return result;
    }

    /**
     * For a <code>DArray</code>, append a specified Collection of objects to this
     * <code>DArray</code>. For a <code>Bag</code>, add the contents of a Collection to
     * this <code>Bag</code>.
     *
     * @exception NullPointerException
     *        c is null.
     * @return true if the DArray is modified by this operation.
     */
    public synchronized boolean addAll(Collection c) {
        // Grows once up front so the per-element add calls don't reallocate repeatedly.
        ensureCapacity(size() + c.size());

        boolean result = false;

        for (Iterator iter = c.iterator(); iter.hasNext(); ) {
            if (add(iter.next())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Return the allocated capacity of the <code>DArray</code>.
     *
     * @return the approximate allocated capacity of the <code>DArray</code>.
     */
    public synchronized int capacity() {
        preRead();
        return getCapacity();
    }

    private void checkIndex(int index) {
        if (index < 0)
            throw new IndexOutOfBoundsException(String.valueOf(index) + "<0");
        if (index >= count)
            throw new IndexOutOfBoundsException(String.valueOf(index) + ">=" + count);
    }

    /**
     * Turns the checked lookup failure into an Error so it can be raised from static initializers.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Remove all elements from the <code>DArray</code>. This resizes the existing
     * <code>DArray</code> to a size of 0.
     */
    public synchronized void clear() {
        preWrite();

        notifyModification();
        count = 0;
        // Drops the backing array instead of nulling slots, so capacity falls to 0 and the next
        // add allocates 8 slots.
        objects = emptyField;
    }

    /**
     * Clones the <code>DArray</code>. The result is a shallow copy based on the
     * <code>DArray</code> implementation.
     *
     * @return A shallow copy of the <code>DArray</code>.
     */
    public synchronized Object clone() {
        preRead();

        ArrayOfObject result = new ArrayOfObject();
        // Capacity is set before the copy so the target is large enough. Tracking starts only once
        // the contents are in place.
        result.ensureCapacity(count);
        System.arraycopy(objects, 0, result.objects, 0, count);
        result.count = count;

        result.initModificationTracking();

        return result;
    }

    public boolean contains(Object o) {
        return indexOf(o) != -1;
    }

    public synchronized boolean containsAll(Collection c) {
        Iterator iter = c.iterator();

        while (iter.hasNext())
            if (!contains(iter.next()))
                return false;

        return true;
    }

    public static void copy(ArrayOfObject source, int sourceIndex, ArrayOfObject dest, int destIndex, int len) {
        // Takes the source lock, then the dest lock. Both may be the same instance, since monitors
        // are reentrant and arraycopy handles overlap. Both ranges must already lie within current
        // sizes, because dest never grows.
        synchronized (source) {
            synchronized (dest) {
                source.preRead();
                source.checkIndex(sourceIndex);
                source.checkIndex(sourceIndex + len - 1);

                dest.preWrite();
                dest.notifyModification();
                // Checking the first and last index covers the whole range. For example, destIndex
                // 2 with len 3 needs a dest size of at least 5.
                dest.checkIndex(destIndex);
                dest.checkIndex(destIndex + len - 1);

                System.arraycopy(source.objects, sourceIndex, dest.objects, destIndex, len);
            }
        }
    }

    /**
     * Copy all elements from the <code>DArray</code> into an array of
     * <code>Object</code>s.
     *
     * @param anArray
     *        an array of <code>Objects</code> into which all entries of the
     *        <code>DArray</code> will be copied.
     * @exception IndexOutOfBoundsException
     *        anArray is not large enough to hold all elements in the
     *        <code>DArray</code>.
     */
    public synchronized void copyInto(Object[] anArray) {
        preRead();

        if (anArray.length < count)
            throw new IndexOutOfBoundsException("size of target to small");

        System.arraycopy(objects, 0, anArray, 0, count);
    }

    /**
     * Only grows. A smaller request still notifies a modification.
     */
    public synchronized void ensureCapacity(int s) {
        preRead();
        _ensureCapacity(s);
    }

    /**
     * Compare two DArrays for equality.
     * Return <code>true</code> if the two arrays are of the same length, and each
     * element of the first array is equal to the corresponding element of the
     * second. Note: it is implementation defined whether two arrays of different
     * types can be compared; for example, whether an array list and a vector can be
     * compared, and whether sparse and dense arrays can be compared.
     */
    public boolean equals(Object obj) {
        // Any List holding equal elements in the same order compares equal, whatever its class.
        if (obj == null)
            return false;
        if (obj == this)
            return true;

        if (!(obj instanceof List))
            return false;

        List arr = (List) obj;
        if (this.size() != arr.size())
            return false;

        Iterator iter = iterator();
        Iterator iter2 = arr.iterator();

        while (iter.hasNext())
            if (!TrackedCollection.equal(iter.next(), iter2.next()))
                return false;

        return true;
    }

    /**
     * Return an element of the <code>DArray</code>.
     *
     * @return the element at the specified index.
     * @exception IndexOutOfBoundsException
     *        index is less than 0 or not less than the size of the
     *        <code>DArray</code>.
     */
    public synchronized Object get(int index) {
        preRead();
        checkIndex(index);
        return objects[index];
    }

    private int getCapacity() {
        return objects.length;
    }

    public int hashCode() {
        // A constant hash stays consistent with equals however the contents change.
        return 0;
    }

    public synchronized int indexOf(Object o) {
        preRead();
        return _indexOf(o, 0);
    }

    public synchronized int indexOf(Object o, int index) {
        preRead();
        // The start index must be below count, so an empty array throws here instead of returning
        // -1.
        checkIndex(index);
        return _indexOf(o, index);
    }

    public synchronized boolean isEmpty() {
        preRead();
        return count == 0;
    }

    /**
     * Return an iterator over all the elements in the <code>DArray</code>.
     *
     * @return an iterator over all the elements in the <code>DArray</code>.
     */
    public Iterator iterator() {
        return listIterator();
    }

    public PersistenceCapable jdoNewInstance(StateManager sm) {
        ArrayOfObject result = new ArrayOfObject();
        result.jdoStateManager = sm;
        result.jdoFlags = 1;
        return result;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        throw ((LocalPersistenceManager) sm.getPersistenceManager(null)).bindingSupport().notImplemented("").Throw();
    }

    public void jdoProvideField(int ordinal) {
        switch (ordinal) {
            case 0 :
                jdoStateManager.providedIntField(this, 0, count);
            break;

            case 1 :
                // Hands over a copy trimmed to count, so spare slots and later changes never reach
                // the state manager.
                Object[] newObjects = new Object[count];
                System.arraycopy(objects, 0, newObjects, 0, count);
                jdoStateManager.providedObjectField(this, 1, newObjects);
            break;

            default :
                illArg(ordinal);
        }
    }

    public void jdoReplaceField(int ordinal) {
        switch (ordinal) {
            case 0 :
                count = jdoStateManager.replacingIntField(this, 0);
            break;

            case 1 :
                // The supplied array becomes the backing store itself, and its length becomes the
                // capacity.
                objects = (Object[]) jdoStateManager.replacingObjectField(this, 1);
            break;

            default :
                illArg(ordinal);
        }
    }

    public synchronized int lastIndexOf(Object o) {
        preRead();
        return _lastIndexOf(o, count - 1);
    }

    public synchronized int lastIndexOf(Object o, int index) {
        preRead();

        checkIndex(index);
        return _lastIndexOf(o, index);
    }

    public ListIterator listIterator() {
        return listIterator(0);
    }

    public ListIterator listIterator(int index) {
        // At the end of a non-empty array the iterator starts one back and steps forward through
        // next. This sets last to the final element and also runs the modification check.
        if (index == size() && size() != 0) {
            ListIterator result = new ArrayOfObjectIterator(index - 1);
            result.next(); // Ugh...  Can't we just set it without an exception??
            return result;
        } else {
            return new ArrayOfObjectIterator(index);
        }
    }

    /**
     * src and dest must hold the same elements in [low, high) on entry. Each recursion level swaps
     * their roles, and the sorted run ends in dest.
     */
    private static void mergeSort(Object[] src, Object[] dest, int low, int high, Comparator comp) {
        int length = high - low;

        // Insertion sort on smallest arrays
        if (length < 7) {
            // Ranges of fewer than 7 elements are insertion-sorted in place in dest.
            for (int i = low; i < high; i++)
                for (int j = i; j > low && comp.compare(dest[j - 1], dest[j]) > 0; j--)
                    swap(dest, j, j - 1);
            return;
        }

        // Recursively sort halves of dest into src
        int mid = (low + high) / 2;
        mergeSort(dest, src, low, mid, comp);
        mergeSort(dest, src, mid, high, comp);

        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.

        if (comp.compare(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, low, dest, low, length);
            return;
        }

        // Merge sorted halves (now in src) into dest
        for (int i = low, p = low, q = mid; i < high; i++) {
            // Takes from the left half when the right half is used up or on a tie, so equal
            // elements keep their order.
            if (q >= high || p < mid && comp.compare(src[p], src[q]) <= 0)
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
        }
    }

    /**
     * For a <code>DArray</code>, remove all of the entries from the <code>Array</code>
     * that are null and reduce the size of the sparse <code>Array</code> to only
     * contain non-null elements.
     */
    public synchronized void pack() {
        preWrite();

        // Compacts non-null elements in order. For example, [a, null, b, null] becomes [a, b] with
        // count 2.
        notifyModification();
        int readIndex = 0;
        int writeIndex = 0;

        while (readIndex < count) {
            if (objects[readIndex] != null) {
                if (readIndex != writeIndex)
                    objects[writeIndex] = objects[readIndex];
                writeIndex++;
            }
            readIndex++;
        }

        // Count and capacity change only when at least one null was dropped.
        if (readIndex != writeIndex) {
            int newSize = count - (readIndex - writeIndex);
            _trimCapacity(newSize, false);
            count = newSize;
        }

    }

    public synchronized Object pick() {
        preRead();
        for (int i = 0; i < size(); i++)
            if (objects[i] != null)
                return objects[i];
        return null;
    }

    private void readObject(ObjectInputStream in) throws IOException {}

    /**
     * Remove the object at a specified index from the <code>DArray</code>.
     *
     * @exception IndexOutOfBoundsException
     *         <code>index</code> is less than 0 or not less than the size of the
     *        <code>DArray</code>.
     * @return The removed <code>Object</code>.
     */
    public synchronized Object remove(int index) {
        preWrite(); // Before any check...

        checkIndex(index);
        return _removeElementAt(index);
    }

    /**
     * Remove a specified object from the <code>DArray</code>.
     *
     * @return true if this collection has changed.
     */
    public synchronized boolean remove(Object o) {
        preWrite();
        int i = _indexOf(o, 0);
        if (i == -1) {
            return false;
        } else {
            _removeElementAt(i);
            return true;
        }
    }

    /**
     * Each appearance in c removes one stored occurrence. An element listed once in c but stored
     * twice keeps one copy.
     */
    public synchronized boolean removeAll(Collection c) {
        boolean result = false;
        for (Iterator iter = c.iterator(); iter.hasNext(); ) {
            if (remove(iter.next())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Remove a range elements from the <code>DArray</code>.
     *
     * @exception IndexOutOfBoundsException
     *        fromIndex or toIndex is not within the range of indices of the
     *        <code>DArray</code> or toIndex is less than fromIndex.
     */
    public synchronized void removeRange(int fromIndex, int toIndex) {
        preWrite();
        checkIndex(fromIndex);
        checkIndex(toIndex - 1);
        // toIndex is exclusive and must exceed fromIndex, so an empty range throws. removeRange(1,
        // 3) removes indices 1 and 2.
        if (toIndex <= fromIndex)
            throw new IndexOutOfBoundsException("toIndex <= fromIndex");

        _removeElementsAt(fromIndex, toIndex - fromIndex);
    }

    public synchronized void resize(int size) {
        preWrite();
        _resize(size);
    }

    /**
     * Remove all elements from the <code>DArray</code> that are not in a specified
     * collection.
     *
     * @return true if this collection changed as a result of the call.
     */
    public synchronized boolean retainAll(Collection c) {
        Iterator iter = iterator();
        boolean result = false;
        while (iter.hasNext()) {
            if (!c.contains(iter.next())) {
                iter.remove();
                result = true;
            }
        }

        return result;
    }

    /**
     * Smallest power of two not below n, but never less than 4. Inputs 1 to 4 give 4, 5 gives 8
     * and 9 gives 16. Zero or a negative n also gives 4.
     */
    private static int roundUp(int n) {
        int log = 0;
        n--;

        while ((n >>= 1) > 1)
            log++;

        return 4 << log;
    }

    /**
     * Replace the object at the specified location in the <code>DArray</code> with
     * a specified object.
     *
     * @exception IndexOutOfBoundsException
     *        <code>index</code> is less than 0 or not less than the size of the
     *        <code>DArray</code>.
     * @return The object previously at that location.
     */
    public synchronized Object set(int index, Object element) {
        preWrite(); // before any check.

        checkIndex(index);
        notifyModification();

        Object result = objects[index];

        objects[index] = element;

        return result;
    }

    public synchronized int size() {
        preRead();

        return count;
    }

    public void sort(Comparator comparator) {
        // The clone supplies the matching src array mergeSort requires, and the sorted result
        // lands in objects.
        synchronized (this) {
            preWrite();
            notifyModification();
            Object[] clone = objects.clone();
            mergeSort(clone, objects, 0, count, comparator);
        }
    }

    /**
     * Return a range of elements from the <code>DArray</code> as a List object.
     */
    public List subList(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException("Method subList() is not supported, yet, for ODMG DArray:  " + this + ".");
    }

    private static void swap(Object[] s, int a, int b) {
        Object t = s[a];
        s[a] = s[b];
        s[b] = t;
    }

    public synchronized Object[] toArray() {
        int size = size();
        Object[] result = new Object[size];
        System.arraycopy(objects, 0, result, 0, size);

        return result;
    }

    public synchronized Object[] toArray(Object[] a) {
        int size = size();

        // An array that is too small is replaced by a new one of the same component type. A larger
        // one gets null right after the last element.
        if (a.length < size)
            a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);

        System.arraycopy(objects, 0, a, 0, size);

        if (size < a.length)
            a[size] = null;

        return a;
    }

    public String toString() {
        preRead();

        StringBuffer result = new StringBuffer();

        result.append("ArrayOfObject (");
        result.append(super.toString());
        result.append(")");

        return result.toString();
    }

    /**
     * For a <code>DArray</code>, this method ensures that the instance occupies the
     * minimum amount of memory. THe capacity of the <code>DArray</code> is reduced
     * to the current size.
     */
    public synchronized void trimToSize() {
        preRead(); // [works before write lock...]

        // Capacity becomes roundUp(count), not count itself. For example, count 5 with capacity 32
        // leaves 8 slots.
        _trimCapacity(count, true);
    }

    public void unwrap(Object wrapped, LocalPersistenceManager lsm) {
        // The argument is cloned first, so unwrapped references replace entries in the copy and
        // the argument stays unchanged. Capacity then equals count.
        Object[] objects = (Object[]) wrapped;
        count = objects.length;
        this.objects = objects.clone();

        for (int i = 0; i < count; i++)
            this.objects[i] = unwrapRef(objects[i], lsm);

        initModificationTracking();
    }

    public Object wrap() {
        // Only live elements are wrapped, so spare capacity is dropped.
        Object[] array = new Object[count];
        for (int i = 0; i < count; i++)
            array[i] = wrapRef(objects[i]);
        return array;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {}

    /**
     * index is the position next() reads. last is the position returned by the latest next() or
     * previous(). mayModify allows remove or set after such a call, and add or remove clear it.
     */
    final class ArrayOfObjectIterator implements ListIterator {
        private int last;
        private int index;
        boolean mayModify = false;
        /**
         * Snapshot of the modification count, checked on each element access.
         */
        private int expectedModCount = getModificationCount();

        ArrayOfObjectIterator(int index) {
            this.last = -1;
            this.index = index;
        }

        ArrayOfObjectIterator(int index, int last) {
            this.index = index;
            this.last = last;
        }

        public void add(Object obj) {
            ArrayOfObject.this.add(index, obj);
            index++;
            mayModify = false;

            int last = getModificationCount();
            // The outer add must have raised the count by exactly one. Once that is checked, the
            // current count becomes the new expectation.
            checkForModification(expectedModCount + 1);
            expectedModCount = last;
        }

        private void advance() {
            index = getCurrentIndex(0) + 1;
        }

        private void backwards() {
            index = getCurrentIndex(1) - 1;
        }

        public Object clone() {
            return new ArrayOfObjectIterator(index, last);
        }

        private Object current() {
            checkForModification(expectedModCount);
            return ArrayOfObject.this.get(getCurrentIndex(0));
        }

        private int getCurrentIndex(int add) {
            if (hasCurrent(add))
                return index;
            else
                throw new NoSuchElementException();
        }

        private boolean hasCurrent(int add) {
            // With add 0 this tests for a next element (0 <= index < size). With add 1 it tests
            // for a previous one (1 <= index <= size).
            return index >= add && index < ArrayOfObject.this.size() + add;
        }

        public boolean hasNext() {
            return hasCurrent(0);
        }

        public boolean hasPrevious() {
            return hasCurrent(1);
        }

        public Object next() {
            Object result = current();
            last = index;
            advance();
            mayModify = true;

            return result;
        }

        public int nextIndex() {
            return index;
        }

        public Object previous() {
            backwards();
            last = index;
            mayModify = true;
            return current();
        }

        public int previousIndex() {
            return index - 1;
        }

        public void remove() {
            if (mayModify && last >= 0 && last < ArrayOfObject.this.size()) {
                ArrayOfObject.this.remove(last);
                // After next() this moves the cursor back over the removed slot. After previous(),
                // index already equals last.
                index = last;
                mayModify = false;

                int newModCount = getModificationCount();
                checkForModification(expectedModCount + 1);
                expectedModCount = newModCount;
            } else
                throw new IllegalStateException("ArrayOfObject iterator");
        }

        public void set(Object obj) {
            if (mayModify && last >= 0 && last < ArrayOfObject.this.size()) {
                ArrayOfObject.this.set(last, obj);
                // Maybe we should check that the return from set is not null?

                int newModCount = getModificationCount();
                checkForModification(expectedModCount + 1);
                expectedModCount = newModCount;
            } else
                throw new IllegalStateException("ArrayOfObject iterator");
        }
    }
}
