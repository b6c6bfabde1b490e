/*
 * Adds the NavigableSet operations to TrackedTreeSet: each method runs the inherited preRead hook,
 * or preWrite for the two poll methods that remove an element, then delegates to the superclass.
 * Elements are returned with an unchecked cast. The descending set, the descending iterator and
 * the range views come back wrapped in TrackedNavigableSet or TrackedIterator with this set as
 * owner.
 */
package com.midaza.rt.db.tracked.jdk16;

import com.midaza.rt.db.tracked.TrackedIterator;
import com.midaza.rt.db.tracked.TrackedTreeSet;

import java.util.Iterator;
import java.util.NavigableSet;

public class TrackedTreeSet16<E> extends TrackedTreeSet implements NavigableSet
{
	private static final long serialVersionUID = 7509113923727655661L;

	public E lower(Object o) 
	{
		preRead();
		return (E)super.lower(o);
	}

	public E floor(Object o)
	{
		preRead();
		return (E)super.floor(o);
	}


	public E ceiling(Object o)
	{
		preRead();
		return (E)super.ceiling(o);
	}


	public E higher(Object o)
	{
		preRead();
		return (E)super.higher(o);
	}

	public E pollFirst()
	{
		preWrite();
		return (E)super.pollFirst();
	}

	public E pollLast()
	{
		preWrite();
		return (E)super.pollLast();
	}

	@Override
	public NavigableSet<E> descendingSet()
	{
		preRead();
		return (NavigableSet<E>)new TrackedNavigableSet(this, super.descendingSet());
	}

	/**
	 * Wrapped in a TrackedIterator with this set as owner, unlike lower or floor, whose results
	 * are returned bare.
	 */
	@Override
	public Iterator<E> descendingIterator()
	{
		preRead();
		return new TrackedIterator(this, super.descendingIterator());
	}

	@Override
	public NavigableSet<E> subSet(Object fromElement, boolean fromInclusive, Object toElement, boolean toInclusive)
	{
		preRead();
		return (NavigableSet<E>)new TrackedNavigableSet(this, super.subSet(fromElement, fromInclusive, toElement, toInclusive));
	}

	@Override
	public NavigableSet<E> headSet(Object toElement, boolean inclusive)
	{
		preRead();
		return (NavigableSet<E>)new TrackedNavigableSet(this, super.headSet(toElement, inclusive));
	}

	@Override
	public NavigableSet<E> tailSet(Object fromElement, boolean inclusive)
	{
		preRead();
		return (NavigableSet<E>)new TrackedNavigableSet(this, super.tailSet(fromElement, inclusive));
	}

}
