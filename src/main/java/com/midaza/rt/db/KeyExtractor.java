package com.midaza.rt.db;

/**
 *	The KeyExtractor interface
 */

public
interface KeyExtractor
{
	/**
	**	the keyextractor extractor does whatever it wants on the object represented by the
	**	specified state manager to calculate a key.
	**
	**	@param	sm the objects state manager
	**	@return	the key. <B>NULL</B> is allowed.
	**/
	public Object extract(ExtendedStateManager sm);
}
