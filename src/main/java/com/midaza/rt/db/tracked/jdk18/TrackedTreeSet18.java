/*
 * Adds a spliterator to TrackedTreeSet16 that wraps the set's own spliterator in a
 * TrackedSpliterator owned by this set.
 */
package com.midaza.rt.db.tracked.jdk18;

import com.midaza.rt.db.tracked.jdk16.TrackedTreeSet16;

import java.util.Spliterator;

public class TrackedTreeSet18<E> extends TrackedTreeSet16<E>
{
	private static final long serialVersionUID = 7509113923727655661L;

	@Override public Spliterator spliterator()
	{
		return new TrackedSpliterator( this, super.spliterator() );
	}
}
