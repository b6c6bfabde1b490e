/*
 * Abstract base whose constructors hand a JDO StateManager to TrackedCollection; the no-argument
 * constructor passes null.
 */
package com.midaza.rt.db.tracked.jdk18;

import com.midaza.rt.db.tracked.TrackedCollection;

import javax.jdo.spi.StateManager;

public abstract class TrackedCollection18<E> extends TrackedCollection
{
	protected TrackedCollection18()
	{
		this(null);
	}

	public TrackedCollection18(StateManager sm)
	{
		super(sm);
	}
}
