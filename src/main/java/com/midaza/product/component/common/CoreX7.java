package com.midaza.product.component.common;

import com.midaza.product.Deployable;
import com.midaza.product.Product;

/**
 * The database core of the x7 product line: the runtime and its native engine. Every product
 * needs it, so it is always registered first.
 */
public class CoreX7 implements Deployable
{
	public String getName()
	{
		return Product.CORE;
	}

	public String getSwitch()
	{
		return "core";
	}

	public String getShortDescription()
	{
		return "Database core: runtime and native engine";
	}

	public String toString()
	{
		return getName();
	}

	/**
	 * The core runs in the application's own process.
	 */
	public boolean isRemote()
	{
		return false;
	}

	public String getComponentClassName()
	{
		return "CoreX7";
	}
}
