/*
 * Adds a spliterator that runs preRead, then wraps the list's own spliterator in a
 * TrackedSpliterator owned by this list.
 */
package com.midaza.rt.db.tracked.jdk18;

import com.midaza.rt.db.tracked.TrackedArrayList;

import java.util.Spliterator;

public class TrackedArrayList18<E> extends TrackedArrayList
{
	private static final long serialVersionUID = -2081584647261234792L;

	@Override
	public Spliterator spliterator()
	{
		preRead();
		return new TrackedSpliterator( this, super.spliterator() );
	}
}
