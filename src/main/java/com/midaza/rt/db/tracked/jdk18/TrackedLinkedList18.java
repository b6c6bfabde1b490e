/*
 * Adds a spliterator to TrackedLinkedList16 that runs preRead, then wraps the list's own
 * spliterator in a TrackedSpliterator owned by this list.
 */
package com.midaza.rt.db.tracked.jdk18;

import com.midaza.rt.db.tracked.jdk16.TrackedLinkedList16;

import java.util.Spliterator;

public class TrackedLinkedList18<E> extends TrackedLinkedList16<E>
{
	private static final long serialVersionUID = -2081584647261234792L;

	@Override
	public Spliterator spliterator()
	{
		preRead();
		return new TrackedSpliterator( this, super.spliterator() );
	}
}
