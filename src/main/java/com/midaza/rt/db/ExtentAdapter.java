package com.midaza.rt.db;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A cursor over the stored instances of one class. It is ordered by an optional index and narrowed
 * by an optional filter, and both keep a stack whose top entry setIndex and setFilter may replace.
 * The cursor moves with advance, previous and reset. The search and range calls answer separate
 * collections, iterators or lists. lookup takes one count per key, so keysFrom and countTo go
 * together entry by entry. After finish the resources behind the extent are released.
 */
public interface ExtentAdapter {

	/**
	 * @return classname which managed by this extent
	 */
	String getClassName();

	/**
	 * @return current index, empty for no adjustment 
	 */
	String getIndex();

	/**
	 * see getIndex
	 * @param index the new index, empty for no adjustment
	 * @param replaceTopStack false only when current index is empty
	 */
	void setIndex(String index, boolean replaceTopStack);

	/**
	 * @return the filter of this extent 
	 */
	String getFilter();

	/**
	 * see getFilter
	 * @param filter the new filter
	 * @param replaceTopStack false only when current filter is empty
	 */
	void setFilter(String filter, boolean replaceTopStack);

	/**
	 * @return the size of the extent
	 */
	int size();

	//
	// iterator

	/**
	 * @return true if after first/current object exists another one
	 */
	boolean hasNext();

	/**
	 * @return object under cursor
	 */
	Object current();

	//
	// adjustments

	/**
	 * @param n positive for move forward, negative for move backward
	 */
	void advance(int n);

	/**
	 * @param n positive for move forward, negative for move backward
	 */
	void previous(int n);

	/**
	 * The iterator will start from first object next time.
	 */
	void reset();

	/**
	 * close the extent, free the resources behind.
	 */
	void finish();

	//
	// search

	/**
	 * @return true if the object is found
	 */
	boolean findKey(Object values);

	/**
	 * @return true if the object is found
	 */
	boolean findObject(Object object);

	/**
	 * Execute generic jdoql query on this extent.   
	 * @param filter the filter
	 * @return the result extent
	 */
	Collection query(String filter);

	/**
	 * @param from the start boundary
	 * @param to the end boundary
	 * @param fromInclusive include the start key in the expression   
	 * @param toInclusive include the end key in the expression
	 * @param ascending true in ascending order, false in descending
	 * @return the iterator for the range
	 */
	Iterator selectRange(Object from, Object to, boolean fromInclusive, boolean toInclusive, boolean ascending);

	/**
	 * @param keysFrom the keys to look up
	 * @param countTo the counts per key
	 * @return the found objects
	 */
	List lookup(Object keysFrom[], int[] countTo);

	/**
	 * @param key the key  
	 * @param ascending true in ascending order, false in descending
	 * @return the iterator for the key
	 */
	Iterator selectKey(Object key, boolean ascending);

	//
	// extras

	/**
	 * give some size to read ahead items
	 * @param n the count
	 */
	void setReadAhead(int n);

	/**
	 * @param name the index name
	 * @return the previous name
	 */
	Object setUniqueIndex(String name);

	/**
	 * @return true if ascending order used, false otherwise
	 */
	boolean isAscending();

}
