/*
 * Reuses all X7Product behaviour, overriding only the short name, "t7".
 */
package com.midaza.product.t7;

import com.midaza.product.x7.X7Product;

public class T7Product extends X7Product
{
	public String getShortName()
	{
		return "t7";
	}

	public T7Product()
	{
	}
}
