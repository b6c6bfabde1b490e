/*
 * Pairs a Spliterator with the tracked object that produced it. It forwards characteristics, size
 * estimates, tryAdvance and trySplit straight to the wrapped spliterator and returns their results
 * unchanged.
 */
package com.midaza.rt.db.tracked.jdk18;

import com.midaza.rt.db.TrackedObject;

import java.util.Spliterator;
import java.util.function.Consumer;

public class TrackedSpliterator implements Spliterator
{
	public TrackedSpliterator(TrackedObject wrapper, Spliterator wrapped)
	{
		this.wrapped = wrapped;
		this.wrapper = wrapper;
	}

	TrackedObject wrapper;
	Spliterator wrapped;

	public int characteristics()
	{
		return wrapped.characteristics();
	}

	public long estimateSize()
	{
		return wrapped.estimateSize();
	}

	public boolean tryAdvance(Consumer consumer)
	{
		return wrapped.tryAdvance( consumer );
	}

	public Spliterator trySplit()
	{
		return wrapped.trySplit();
	}
}
