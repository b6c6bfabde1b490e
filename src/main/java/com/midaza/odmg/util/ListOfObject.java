/*
 * Keeps an ordered sequence of objects as a doubly linked chain of Node objects that serves as
 * both an ODMG DList and a java.util.List, held between the first and last fields and the
 * inherited count. Reads call preRead and changes call preWrite then notifyModification before
 * touching links, and ListOfObjectIterator compares a saved modification count on each step. For
 * JDO the whole chain is one persistent field: jdoProvideField flattens it into an array and
 * jdoReplaceField rebuilds it. wrap and unwrap convert the elements the same way through wrapRef
 * and unwrapRef.
 */
package com.midaza.odmg.util;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.odmg.DList;
import org.odmg.ODMGRuntimeException;

/**
 * <p>
 * ListOfObject is a DList.
 * <p>
 * ListOfObjectIterator implements ListIterator.
 */
public final class ListOfObject extends CollectionOfObject implements DList,
		Cloneable {

	// JDO metadata for the single persistent field "objects"
	private static final int jdoInheritedFieldCount = 0;
	/**
	 * Index 0 of these metadata arrays is the "objects" field, which is the only case handled in
	 * jdoProvideField and jdoReplaceField.
	 */
	private static final String[] jdoFieldNames = {"objects"};
	private static final Class[] jdoFieldTypes = {Object[].class};
	private static final byte[] jdoFieldFlags = {5};
	private static final Class jdoPersistenceCapableSuperclass = CollectionOfObject.class;

	/** @serial */
	private Node first;

	/** @serial */
	private Node last;

	static {
		// When the class loads, its field metadata and a prototype instance are registered with
		// the JDO helper.
		JDOImplHelper.registerClass(ListOfObject.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags,
				jdoPersistenceCapableSuperclass, new ListOfObject());
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
	}

	private void readObject(ObjectInputStream s) throws IOException {
	}

	/**
	 * constructor for ListOfObject
	 */
	public ListOfObject() {
		super();
	}

	/**
	 * Elements are appended in array order. A null array gives an empty list and, in that case
	 * only, skips initModificationTracking.
	 */
	public ListOfObject(Object[] elements) {
		super();
		if (elements != null) {
			for (int i = 0; i < elements.length; i++) {
				add(elements[i]);
			}
			initModificationTracking();
		}
	}

	/**
	 * addAll calls coll.iterator(), so a null collection throws NullPointerException here.
	 */
	public ListOfObject(Collection coll) {
		super();
    	addAll(coll);
    	initModificationTracking();
	}

	// Methods required by the PersistenceCapable interface

	public void jdoProvideField(int fieldNum) {
        // Field 0 is given to the state manager as a new array, built by walking the chain from
        // the head into an array of count slots.
        switch (fieldNum) {
            case 0:
                jdoStateManager.providedObjectField(this, fieldNum,
                		new ListOfObjectIterator().toObjectArray(count));
                break;
            default:
                illArg(fieldNum);
        }
	}
    
	public void jdoReplaceField(int fieldNum) {
        Object[] os;
        switch (fieldNum) {
            case 0:
                // The chain is cleared first so that the replacing array does not append to old
                // nodes. For [a, b, c], each Node links after the previous last, giving first = a,
                // last = c, count = 3. A null array leaves the list empty.
                initialize();
                os = (Object[]) jdoStateManager.replacingObjectField(this, fieldNum);
                if (os != null) {
                	count = os.length;
                	for(int k = 0;k < count; k++) {
                		last = new Node(os[k], last, null);
                		if (first == null) first  = last;
                	}
                }
                break;
            default:
                illArg(fieldNum);
        }
	}
	
    /**
     * The new instance is bound to the given state manager and flagged LOAD_REQUIRED before it is
     * returned.
     */
    public PersistenceCapable jdoNewInstance(StateManager jdoStateManager) {
        ListOfObject co = new ListOfObject();
        co.jdoStateManager = jdoStateManager;
        co.jdoFlags = LOAD_REQUIRED;
        return co;
    }
    
    public PersistenceCapable jdoNewInstance(StateManager jdoStateManager, Object oid) {
    	
    	// Creating an instance from an object id is not supported; the persistence manager's
    	// binding support builds the exception that is thrown.
    	throw ((LocalPersistenceManager) jdoStateManager.getPersistenceManager(null)).bindingSupport().notImplemented("").Throw();
    }
    
    // original methods of java.util.List
    
	public Iterator iterator() {
		return listIterator();
	}

	public boolean isEmpty() {
		preRead();
		return (first == null);
	}

	public int size() {
		preRead();
		return count;
	}
	
	/**
	 * Reads count without preRead; the iterator's bounds checks and wrap use it.
	 */
	final int _size() {
		return count;
	}

	public List subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException("Method subList() is not supported, yet, for ODMG DList:  " + this + ".");
	}

	public synchronized void clear() {
		preWrite();
		// The change is announced before the chain is dropped.
		notifyModification();
		initialize();
	}
	
	/**
	 * Only resets head, tail and count, without any notification; clear, jdoReplaceField and
	 * unwrap all use it.
	 */
	private void initialize() {
		last = first = null;
		count = 0;
	}
	
	Node _getFirst() {
		preRead();
		return first;
	}
	
	Node _getLast() {
		preRead();
		return last;
	}

	// original methods of org.odmg.DList
	
	/**
	 * method for getFirst
	 * @see org.odmg.DList#getFirst()
	 */
	public synchronized Object getFirst() {
		preRead();
		// An empty list throws here, whereas removeFirst returns null instead.
		if (first == null) throw new ArrayIndexOutOfBoundsException("list is empty");
		return first.getObject();
	}

	/**
	 * method for getLast
	 * @see org.odmg.DList#getLast()
	 */
	public synchronized Object getLast() {
		preRead();
		if (last == null) throw new ArrayIndexOutOfBoundsException("list is empty");
		return last.getObject();
	}

	/*
	 * insert the object o before the list node node. If node is null then the object is appended.
	 */
	synchronized boolean insertBeforeNode(Node node, Object o) {
		preWrite();
		notifyModification();
		// The Node constructor splices the new node between its prev and next. Inserting x before
		// the head a makes Node(x, null, a), and first moves to x.
		Node n;
		if (node == null) {
			n = new Node(o, last, null);
			last = n;
		}
		else {
			n = new Node(o, node.getPrev(), node);
		}
		// Also covers appending to an empty list, because node and first are then both null.
		if (node == first)
			first = n;
		count++;
		return true;
	}

	/**
	 * method for add
	 * @see java.util.Collection#add(java.lang.Object)
	 */
	public boolean add(Object o) {
		return insertBeforeNode(null, o);
	}

	/**
	 * method for remove
	 * @see java.util.Collection#remove(java.lang.Object)
	 */
	public boolean remove(Object o) {
		// Only the first equal element, found from the head, is removed. If none matches,
		// removeNode(null) returns at once without any notification, and the result is false.
		preRead();
		Node n = findNext(first, o);
		removeNode(n);
		return n != null;
	}

	/**
	 * method for removeFirst
	 * @see org.odmg.DList#removeFirst()
	 */
	public synchronized Object removeFirst() {
		preRead();
		return (first == null) ? null : removeNode(first).getObject();
	}

	/**
	 * method for removeLast
	 * @see org.odmg.DList#removeLast()
	 */
	public synchronized Object removeLast() {
		preRead();
		return (last == null) ? null : removeNode(last).getObject();
	}

	/**
	 * Head and tail are moved before unlinking. The removed node keeps its own prev and next
	 * links, which pack and the iterator's remove read afterwards.
	 */
	synchronized Node removeNode(Node node) {
		if (node == null)
			return null;
		preWrite();
		notifyModification();
		if (node == first)
			first = node.getNext();
		if (node == last)
			last = node.getPrev();
		count--;
		return node.remove();
	}
	
	/**
	 * Walks forward from node, inclusive, and returns the first node whose element the equal
	 * comparison matches, or null.
	 */
	synchronized Node findNext(Node node, Object o) {
			for (Node n = node; n != null; n = n.getNext()) {
			if (equal(o, n.getObject())) {
				return n;
			}
		}
		return null;
	}
	
	synchronized Node findPrev(Node node, Object o) {
			for (Node n = node; n != null; n = n.getPrev()) {
			if (equal(o, n.getObject())) {
				return n;
			}
		}
		return null;
	}

	/**
	 * method for pick
	 * @see org.odmg.DList#pick()
	 */
	public synchronized Object pick() {

		// Returns the first non-null element, and null when the list is empty or holds only nulls.
		if (size() == 0)
			return null;

		for (Node n = first; n != null; n = n.getNext()) {
			if (n.getObject() != null)
				return n.getObject();
		}
		return null;
	}

	/**
	 * method for find
	 * @see org.odmg.DList#find(java.lang.Object)
	 */
	public synchronized int find(Object o) {

		// Returns the zero-based position of the first equal element, or -1.
		int i = 0;
		preRead();
		for (Node n = first; n != null; n = n.getNext()) {
			if (equal(o, n.getObject()))
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * Index must be in [0, size). The walk starts from the nearer end: with size 10, index 3 takes
	 * 3 steps from first, and index 7 takes 2 steps back from last. A broken link shows up as
	 * NullPointerException and is reported as IndexOutOfBoundsException.
	 */
	Node getNode(int index) {
		int size = size();
		if (index < 0)
			throw new IndexOutOfBoundsException("index < 0");
		if (index >= size)
			throw new IndexOutOfBoundsException("index too large");
		preRead();
		Node n = null;
		try {
			if (index < size / 2) {
				n = first;
				for (int i = 0; i < index; i++)
					n = n.getNext();
			}
			else {
				n = last;
				for (int i = size - 1; i > index; i--)
					n = n.getPrev();
			}
		}
		catch (NullPointerException e) {
			throw new IndexOutOfBoundsException(
				"data structure corrupted");
		}
		return n;
	}

	/**
	 * set Method
	 * @see org.odmg.DList#set(int, java.lang.Object)
	 */
	public synchronized Object set(int index, Object element) {

		preWrite();
		notifyModification();
		// The change is announced before the old value is read and replaced, and the old value is
		// returned.
		Object old = getNode(index).getObject();
		getNode(index).setObject(element);
		return old;
	}

	/**
	 * remove method: Remove the element at the specified index from this list.
	 * @see org.odmg.DList#remove(int)
	 */
	public synchronized Object remove(int index) {

		// getNode throws for an out-of-range index, so n is a real node here.
		Node n = getNode(index);
		Object o = n.getObject();
		removeNode(n);
		return n == null ? null : o;
	}

	/**
	 * getMethod
	 * @see org.odmg.DList#get(int)
	 */
	public synchronized Object get(int index) {
		return getNode(index).getObject();
	}

	/**
	 * method for addAfter
	 * @see org.odmg.DList#addAfter(int, java.lang.Object)
	 */
	public void addAfter(int index, Object element) {
		// addAfter(i) inserts at i + 1, so addAfter(size - 1) appends.
		add(index + 1, element);
	}
	
	/**
	 * add Method
	 * @see java.util.List#add(int, java.lang.Object)
	 */
	public synchronized void add(int index, Object element) {
		// An index equal to size appends. Any other index goes through getNode, which throws for
		// negative indexes or ones above size.
		if (index == size()) {
			insertBeforeNode(null, element);
		} else {
			insertBeforeNode(getNode(index), element);
		}
	}

	/**
	 * method for addFirst
	 * @see org.odmg.DList#addFirst(java.lang.Object)
	 */
	public void addFirst(Object element) {
		add(0, element);
	}

	/**
	 * method for addLast
	 * @see org.odmg.DList#addLast(java.lang.Object)
	 */
	public void addLast(Object element) {
		add(size(), element);
	}

	/**
	 * method for contains
	 * @see java.util.Collection#contains(java.lang.Object)
	 */
	public boolean contains(Object o) {
		preRead();
		return findNext(first, o) != null;
	}

	/**
	 * method for clone
	 * @see org.odmg.DList#clone()
	 */
	public Object clone() {
		// Returns a new list with new nodes that refer to the same element objects; concat's
		// append(null) returns at once.
		return concat(null);
	}

	/**
	 * method for append
	 * @see org.odmg.DList#append(org.odmg.DList)
	 */
	public void append(List other) {

		if (other == null)
			return;

		// Appending a list to itself copies it first: [a, b] becomes [a, b, a, b].
		if (other == this) {
			//safety copy for the "writing iterator"
			other = (DList) clone();
		}

		// Any other List implementation is rejected with ODMGRuntimeException.
		if (!(other instanceof ListOfObject)) {
			throw new ODMGRuntimeException(
				"incompatible types in list");
		}

		ListOfObject l = (ListOfObject) other;
		// The other list's elements are copied under its own lock before this list is locked,
		// and the count is added only after all its elements are linked.
		Object[] os = l.toArray();
		synchronized (this) {
			preWrite();
			notifyModification();
			// With this = [a] and os = [b, c], b is linked after a and c after b, then last = c
			// and count = 1 + 2 = 3. On an empty list, first becomes the first new node.
			Node n = last;
			for (int k = 0; k < os.length; k++) {
				n = new Node(os[k], n, null);
				if (first == null)
					first = n;
			}
			last = n;
			count += os.length;
		}
	}

	/**
	 * method for concat
	 * @see org.odmg.DList#concat(org.odmg.DList)
	 */
	public DList concat(DList other) {

		// Neither input is changed. Modification tracking on the result starts only after both
		// appends.
		ListOfObject l = new ListOfObject();
		l.append(this);
		l.append(other);
		l.initModificationTracking();
		return l;
	}

	/**
	 * method for copyInto
	 * @see org.odmg.DList#copyInto(java.lang.Object[])
	 */
	public synchronized void copyInto(Object[] elementArray) {

		int i = 0;
		preRead();
		// The target must hold count elements. Slots beyond count in a larger array are left
		// untouched.
		if (elementArray.length < count)
			throw new ArrayIndexOutOfBoundsException("size of target to small");

		for (Node n = first; n != null; n = n.getNext()) {
			elementArray[i++] = n.getObject();
		}
	}

	/**
	 * method for pack
	 * @see org.odmg.DList#pack()
	 */
	public synchronized void pack() {
		preRead();
		// Removing the current node does not stop the walk, because removeNode leaves that node's
		// next link in place.
		for (Node n = first; n != null; n = n.getNext()) {
			if (n.getObject() == null)
				removeNode(n);
		}
	}

	/**
	 * method for hashCode
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// The constant hash gives every pair of lists that equals accepts the same hash code.
		return 0;
	}

	/**
	 * method for equals
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public synchronized boolean equals(Object o) {

		// Equal to any List of the same size with pairwise equal elements in order. Sizes are
		// compared first, so i2.next() cannot run past the other list's end.
		if (o == null)
			return false;

		if (o == this)
			return true;

		if (!(o instanceof List)) {
			return false;
		}

		List l = (List) o;
		if (size() != l.size())
			return false;

		Iterator i1 = iterator();
		Iterator i2 = l.iterator();

		while (i1.hasNext()) {
			if (!equal(i1.next(), i2.next()))
				return false;
		}
		return true;
	}

	/**
	 * method for indexOf
	 * @see java.util.List#indexOf(java.lang.Object)
	 */
	public int indexOf(Object o) {
		return indexOf(o, 0);
	}

	/**
	 * method for indexOf, starting the search at the given index
	 */
	public synchronized int indexOf(Object o, int index) {
		preRead();
		try {
			// A start index outside [0, size) makes getNode throw, which is reported as -1. For
			// [a, b, a], indexOf(a, 1) returns 2.
			for (Node n = getNode(index); n != null; n = n.getNext()) {
				if (equal(o, n.getObject()))
					return index;
				index++;
			}
			return -1;
		}
		catch (IndexOutOfBoundsException e) {
			return -1;
		}

	}

	/**
	 * method for lastIndexOf
	 * @see java.util.List#lastIndexOf(java.lang.Object)
	 */
	public int lastIndexOf(Object o) {
		// On an empty list this searches from -1, and getNode's exception turns into -1.
		return lastIndexOf(o, size() - 1);
	}

	/**
	 * method for lastIndexOf, searching backwards from the given index
	 */
	public synchronized int lastIndexOf(Object o, int index) {
		preRead();
		try {
			for (Node n = getNode(index); n != null; n = n.getPrev()) {
				if (equal(o, n.getObject()))
					return index;
				index--;
			}
			return -1;
		}
		catch (IndexOutOfBoundsException e) {
			return -1;
		}

	}

	/**
	 * method for removeRange
	 */
	public synchronized void removeRange(int fromIndex, int toIndex) {
		// test integrity
		if (toIndex > size()) {
			// Removes the half-open range [fromIndex, toIndex). getNode is called before the loop,
			// so fromIndex must name an existing element even when the range is empty.
			throw new IndexOutOfBoundsException("index too large");
		}
		if (toIndex < fromIndex) {
			throw new IndexOutOfBoundsException("toIndex < fromIndex");
		}
	    Node n = getNode(fromIndex);
	    Node nn;
	    for(int i = fromIndex; i < toIndex; i++) {
	    	// The successor is read before its node is unlinked.
	    	nn = n.getNext();
	    	removeNode(n);
	    	n = nn;
	    }
	}

	/**
	 * method for addAll
	 * @see java.util.List#addAll(java.util.Collection)
	 */
	public synchronized boolean addAll(Collection coll) {
		// add always returns true, so the result is true exactly when coll is non-empty.
		boolean changed = false;
		for(Iterator i = coll.iterator(); i.hasNext(); ) {
			if (add(i.next())) changed = true;
		}
		return changed;
	}

	/**
	 * method for addAll
	 * @see java.util.List#addAll(int, java.util.Collection)
	 */
	public synchronized boolean addAll(int index, Collection coll) {
		// Each element is inserted before the same node n, so the elements keep their order:
		// addAll(1, [x, y]) on [a, b] gives [a, x, y, b]. getNode requires index < size.
		Node n = getNode(index); 
		boolean changed = false;
		for(Iterator i = coll.iterator(); i.hasNext(); ) {
			if(insertBeforeNode(n, i.next())) changed = true;
		}
		return changed;
	}

	/**
	 * method for listIterator
	 * @see java.util.List#listIterator()
	 */
	public ListIterator listIterator() {
		return listIterator(0);
	}

	/**
	 * method for listIterator
	 * @see java.util.List#listIterator(int)
	 */
	public ListIterator listIterator(int index) {
		// The index constructor cannot take index == size, so for a non-empty list it starts on
		// the last element and steps past it. With size 3 and index 3, the iterator starts at 2
		// and next() leaves it at index 3.
		if (index == size() && size() != 0) {
			ListIterator lli = new ListOfObjectIterator(index - 1);
			lli.next();
			return lli;
		}
		else {
			return new ListOfObjectIterator(index);
		}
	}

	/**
	 * method for toArray
	 * @see java.util.List#toArray()
	 */
	public synchronized Object[] toArray() {
		Object[] arr = new Object[size()];
		int index = 0;
		for(Iterator i = iterator(); i.hasNext(); ) {
			arr[index++] = i.next();
		}
		return arr;
	}

	/**
	 * method for toArray
	 * @see java.util.List#toArray(java.lang.Object[])
	 */
	public synchronized Object[] toArray(Object[] arr) {
		// A target that is too short is replaced by a new array of the same component type, made
		// through reflection. In a longer target, the slot after the last element is set to null.
		if (arr.length < size()) {
			Class t = arr.getClass().getComponentType();
			arr = (Object[]) Array.newInstance(t, size());
		}
		int index = 0;
		for(Iterator i = iterator(); i.hasNext(); ) {
			arr[index++] = i.next();
		}
		if (index < arr.length)
			arr[index++] = null;
		return arr;
	}
	
	/**
	 * max effectiveness O(size())^2/2  
	 */
	public synchronized boolean containsAll(Collection coll) {
		// Each element of coll is looked up with a linear contains, which gives the quadratic
		// cost.
		for(Iterator i = coll.iterator(); i.hasNext(); ) {
			if (!contains(i.next())) return false;
		}
		return true;
	}

	public synchronized boolean removeAll(Collection coll) {
		boolean changed = false;
		// When coll is this list, the list is cleared, which avoids iterating over the list while
		// removing from it. Otherwise each element of coll is passed to remove(Object).
		if (coll == this) {
			changed = (size() > 0);
			clear();
		} else {
			for (Iterator i = coll.iterator(); i.hasNext();) {
			if (remove(i.next())) changed = true;
			}
		}
		return changed;
	}

	public synchronized boolean retainAll(Collection coll) {
		// Removal goes through the iterator, so the iterator's saved modification count stays in
		// step.
		Iterator i = iterator();
		boolean changed = false;
		while (i.hasNext()) {
			if (!coll.contains(i.next())) {
				i.remove();
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * method for toString
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		preRead();
		return "ListOfObject (" + super.toString() + ")";
	}

	/**
	 * Used by the iterator's clone to copy a position.
	 */
	private ListOfObjectIterator createListOfObjectIterator(int index,
		int lastCall,
		Node last,
		Node next) {
		return new ListOfObjectIterator(
			index,
			lastCall,
			last,
			next);
	}

	/**
	 * Passes the state manager to the superclass constructor.
	 */
	private ListOfObject(LocalStateManager sm) {
        super(sm);
	}

	public Object wrap() {
		// Walks the chain with the String constructor, which uses _size and skips preRead, and
		// stores wrapRef of each element.
		Object[] os = new Object[count];
		int i = 0;
		for (Iterator j = new ListOfObjectIterator(null);j.hasNext();) {
			os[i++] = wrapRef(j.next());
		}
		return os;
	}
	
	public void unwrap(Object reps, LocalPersistenceManager pm) {
		// The list is emptied, refilled with unwrapRef of each entry in order, and tracking starts
		// after the rebuild.
		Object[] os = (Object[]) reps;
		initialize();
		for(int i = 0; i < os.length; i ++) {
			add(unwrapRef(os[i], pm));
		}
		initModificationTracking();
	}
	
	final class ListOfObjectIterator implements ListIterator {

		/**
		 * current_ is the node at index, the next one next() returns, or null at the end. lastNode
		 * and lastIndex record the element last returned. mayModify allows remove after next or
		 * previous.
		 */
		private Node current_;

		private Node lastNode;

		boolean mayModify = false;

		int lastIndex;

		int index;

		int expectedModCount;

		// ---------------------------------------
		// constructors for ListIterator
		// ---------------------------------------

		ListOfObjectIterator(String invalid) {
			// The argument is ignored. _size avoids the preRead that the other constructors make.
			current_ = _size() > 0 ? first : null;
			lastNode = null;
			index = 0;
			lastIndex = -1;
			expectedModCount = getModificationCount();
		}
		
	 	ListOfObjectIterator() {
			current_ = size() > 0 ? first : null;
			lastNode = null;
			index = 0;
			lastIndex = -1;
			expectedModCount = getModificationCount();
		}

		ListOfObjectIterator(int index) {
			// Positions on the node at index. An empty list gives a null current node.
			current_ = size() > 0 ? getNode(index) : null;
			lastNode = null;
			this.index = index;
			lastIndex = -1;
			expectedModCount = getModificationCount();
		}

		ListOfObjectIterator(
			int index,
			int lastIndex,
			Node last,
			Node next) {
			preRead();
			current_ = next;
			lastNode = last;
			this.index = index;
			this.lastIndex = lastIndex;
			expectedModCount = getModificationCount();
		}

		/**
		 * With inc 0 index must be in [0, size); with inc 1 it must be in [1, size].
		 */
		private Node getCurrentNode(int inc) {
			checkForModification(expectedModCount);
			if (!hasCurrent(inc)) throw new NoSuchElementException();
			return current_;
		}
		
		private Object current() {
			checkForModification(expectedModCount);
			return getCurrentNode(0).getObject();
		}
		
		private boolean hasCurrent(int inc) {
			// With size 3, hasCurrent(0) holds for indexes 0 to 2 and hasCurrent(1) for indexes 1
			// to 3.
			return index >= inc && index < _size() + inc;
		}
		
		private void advance() {
			current_ = getCurrentNode(0).getNext();
			index ++;
		}

		private void backwards() {
			Node c = getCurrentNode(1);
			// At the end current_ is null, so stepping back lands on the tail.
			current_ = c == null ? _getLast() : c.getPrev();
			index --;
		}
		
		public Object previous() {
			backwards();
			// After the step back, current_ is the returned node, so remove and set act on it.
			lastNode = current_;
			lastIndex = index;
			mayModify = true;
			return current();
		}

		public boolean hasNext() {
			return hasCurrent(0);
		}

		public Object next() {
			Object n = current();
			// The node is recorded before advance moves current_ past it.
			lastNode = current_;
			lastIndex = index;
			advance();
			mayModify = true;
			return n;
		}

		public int nextIndex() {
			return index;
		}

		public boolean hasPrevious() {
			return hasCurrent(1);
		}

		public int previousIndex() {
			return index - 1;
		}

		public void remove() {
			if (mayModify
				&& lastIndex >= 0
				&& lastIndex < size()) {

				// After next() from index 0, index was 1 and becomes lastIndex 0, while current_
				// already points at the former index 1. After previous(), current_ is the removed
				// node, so it moves to that node's retained next link.
				removeNode(lastNode);
				index = lastIndex;
				if (current_ == lastNode) current_ = lastNode.getNext();
			
				lastNode = lastNode.getPrev();
				mayModify = false;
				int count = getModificationCount();
				// The check is made against expectedModCount + 1, the single change this call
				// made, and then the current count is adopted.
				checkForModification(expectedModCount + 1);
				expectedModCount = count;
			}
			else {
				throw new IllegalStateException("ListOfObject iterator");
			}
		}

		public void add(Object element) {
			boolean insert_before_current = lastIndex <= 0;
			Node next = current_;
			if ((next == null) && insert_before_current) {
				next = _getFirst();
				if (next != null) next = next.getNext();
			}
			insertBeforeNode(next, element);
			// current_ stays on the element after the inserted node, and index moves past the
			// inserted node.
			index ++;
			mayModify = false;
			// Adopts the new modification count after checking that only this insertion changed
			// it.
			int count = getModificationCount();
			checkForModification(expectedModCount + 1);
			expectedModCount = count;
		}

		public void set(Object element) {
			// mayModify is not cleared, so set may be called again on the same element.
			if (lastNode != null && mayModify) {
				preWrite();
				notifyModification();
				lastNode.setObject(element);
				int count = getModificationCount();
				checkForModification(expectedModCount + 1);
				expectedModCount = count;
			}
			else {
				throw new IllegalStateException("ListOfObject iterator");
			}
		}

		/**
		 * creates an iterator with the same position
		 */
		public Object clone() {
			return createListOfObjectIterator(
				index,
				lastIndex,
				lastNode,
				current_);
		}
		
		/**
		 * Fills from the current position onward; size is the caller's count.
		 */
		Object[] toObjectArray(int size) {
			Object[] os = new Object[size];
			int i = 0;
			while (hasNext()) {
				os[i ++] = next();
			}
			return os; 
		}
	}
	
	

	//-------------------------------------------------------
	// Node-------------------------------------------------
	//-------------------------------------------------------

	static final class Node {

		/**
		 * prev and next are null at the chain's ends.
		 */
		private Node prev;

		private Node next;

		private Object obj;

		Node getPrev() {
			return prev;
		}

		Node getNext() {
			return next;
		}

		Object getObject() {
			return obj;
		}

		void setObject(Object obj) {
			this.obj = obj;
		}

		/**
		 * Also rewires the neighbours, so creating a node splices it into the chain.
		 */
		Node(Object object, Node prev, Node next) {
			this.obj = object;
			this.prev = prev;
			this.next = next;
			if (prev != null)
				prev.next = this;
			if (next != null)
				next.prev = this;
		}

		/**
		 * Bridges the neighbours but keeps this node's own links, so callers can still step from
		 * it.
		 */
		Node remove() {
			if (prev != null) {
				prev.next = next;
			}	
			if (next != null) {
				next.prev = prev;
			}
			return this;
		}

	}
}
