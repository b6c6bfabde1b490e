/*
 * Fixes the settings of an abstract product family by overriding Product queries with constant
 * answers, so a subclass such as T7Product inherits them unless it overrides one.
 */
package com.midaza.product.x7;

import com.midaza.product.Deployable;
import com.midaza.product.Product;
import com.midaza.product.component.common.CoreX7;

public abstract class X7Product extends Product
{
	public boolean hasUnlimitedIndexSignificance()
	{
		return false;
	}
	public boolean hasDictionary()
	{
		return true;
	}
	public boolean hasLockModes()
	{
		return true;
	}
	public boolean canHaveMultifileDatabases()
	{
		return true;
	}
	public boolean deploymentTools()
	{
		return false;
	}
	/**
	 * Builds a new one-element array on each call, so a caller that changes it leaves later
	 * results unaffected.
	 */
	public String[] getDatabaseExtensions()
	{
		return new String[]{"dat"};
	}
	public boolean hasBlocksAndCache()
	{
		return false;
	}
	public boolean nullArraysAsNull()
	{
		return false;
	}
	public boolean hasXMLMetaData()
	{
		return false;
	}
	public String getDefaultQuery()
	{
		return "POETOQLQuery";
	}
	public boolean isObfuscated()
	{
		return false;
	}
	public boolean hasNamedObjects()
	{
		return true;
	}
	public boolean isOssPostInstall()
	{
		return true;
	}

	/**
	 * Returns a fresh CoreX7 each time; nothing is cached here.
	 */
	protected Deployable createDBCore()
	{
		return new CoreX7();
	}

	public String getInternalName()
	{
		return "poet";
	}
}
