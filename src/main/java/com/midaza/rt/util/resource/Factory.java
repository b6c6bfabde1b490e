package com.midaza.rt.util.resource;

/**
 *	satisfies an object factory
 **/
public interface Factory
{
	/**
	 * Pool calls this only when it holds no reusable object.
	 */
	public abstract Object create();
}
